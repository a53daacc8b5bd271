package com.zebra.command;

/**
 * A message decoded from the RFID Reader by {@link CommandCodec#parseMessage}: a settings reply
 * (the {@link Command} it describes), a status, metadata, data or notification response.
 */
public abstract class Response {
}
