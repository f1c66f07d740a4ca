/*
 * Counts up from 1 in a static counter under the class lock, so calls from any thread get distinct
 * codes.
 */
package com.nordaria.realanimalsounds;

/**
 * Hands out PendingIntent request codes. Each call gives a new one, so two PendingIntents that
 * differ only in their extras never share a code.
 */
public class RequestCodes {

    private static int lastCode;

    public static synchronized int next() {
        return ++lastCode;
    }
}
