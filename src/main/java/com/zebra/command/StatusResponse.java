package com.zebra.command;

/**
 * The reader's answer to a command it ran, for example "Command:setattr,Status:OK". Any status
 * other than "OK" is the reader's error text.
 */
public class StatusResponse extends Response {

    private String commandName;
    private String status;

    StatusResponse(String commandName, String status) {
        this.commandName = commandName;
        this.status = status;
    }

    /**
     * @return the name of the command answered
     */
    public String getCommandName() {
        return commandName;
    }

    /**
     * @return the status text, or null when the reply has no "Status" field
     */
    public String getStatus() {
        return status;
    }

    /**
     * @return whether the status is "OK"
     */
    public boolean isSuccess() {
        return "OK".equalsIgnoreCase(status);
    }

}
