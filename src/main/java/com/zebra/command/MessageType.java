package com.zebra.command;

/**
 * The kinds of message the RFID Reader sends.
 */
enum MessageType {
    /** "Command:" reply to a ".noexec" query, carrying the current settings. */
    GET_SETTINGS,
    /** "Command:" reply with more than two comma fields, "Key:Value" after the header. */
    METADATA,
    /** Comma-separated values without a header, for example a tag read. */
    DATA,
    /** Any other "Command:" reply, for example "Command:setattr,Status:OK". */
    STATUS,
    /** "Notification:" message. */
    NOTIFY,
    /** Any other text. */
    UNKNOWN
}
