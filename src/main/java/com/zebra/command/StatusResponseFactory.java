package com.zebra.command;

/**
 * Makes the {@link StatusResponse} of a "Command:" reply with at most one field after the header.
 */
class StatusResponseFactory {

    /**
     * @param message status reply, for example "Command:setattr,Status:OK"
     */
    static Response create(String message) {
        String commandName = message.split(",")[0].split(":")[1];
        return new StatusResponse(commandName, ArgumentHelper.getFields(message).get("Status"));
    }

}
