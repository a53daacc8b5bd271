package com.zebra.command;

/**
 * Which settings a query built by {@link CommandCodec#buildPrefix} asks for.
 */
public enum CommandMode {
    /** The settings in force. */
    CURRENT,
    /** The factory defaults. */
    DEFAULT
}
