package com.zebra.command;

/**
 * The kind of a reader message and, for command and notification messages, the name from its
 * header.
 */
class ParsedHeader {

    MessageType messageType;
    String commandName;

}
