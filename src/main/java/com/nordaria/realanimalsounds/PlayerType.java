/*
 * A one-constant enum, so a switch over it has only STREAM to handle.
 */
package com.nordaria.realanimalsounds;

/**
 * The kind of player a screen asks for. The screens only ever name STREAM.
 */
public enum PlayerType {
    STREAM
}
