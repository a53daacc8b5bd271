package com.zebra.command;

/**
 * Makes the {@link MetadataResponse} of a "Command:" reply with more than two comma fields.
 */
class MetadataResponseFactory {

    static Response create(String commandName, String message) {
        return new MetadataResponse(commandName, ArgumentHelper.getFields(message));
    }

}
