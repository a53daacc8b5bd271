package com.zebra.command;

/**
 * A reader command in the Command String format. A command is also the response to a settings
 * query, which the reader answers with the command and its current values.
 */
public abstract class Command extends Response {

    /**
     * @return the type of the command
     */
    public abstract CommandType commandType();

    /**
     * @return the command name in lowercase followed by its parameters, each as " .name value"
     *         or, for a flag, " .name"; without a trailing newline
     */
    public abstract String encode();

    /**
     * Sets the parameters found in a settings reply of the reader.
     * 
     * @param message settings reply, for example "Command:setattr .noexec .attnum 3,Status:OK"
     */
    public abstract void decode(String message);

}
