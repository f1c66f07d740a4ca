package com.nordaria.realanimalsounds;

/**
 * The screens' timer for blinking the time label. Each screen builds one with the Runnable that
 * flips the label, but none ever starts it, so it keeps nothing and runs nothing.
 */
public class BlinkTimer {

    public BlinkTimer(Runnable task) {
    }
}
