package com.zebra.command;

import java.util.Map;

/**
 * A "Command:" reply with several "Key:Value" fields, for example
 * "Command:getversion,Model:X1,Firmware:2.1.4".
 */
public class MetadataResponse extends Response {

    private String commandName;
    private Map<String, String> fields;

    MetadataResponse(String commandName, Map<String, String> fields) {
        this.commandName = commandName;
        this.fields = fields;
    }

    /**
     * @return the name of the command answered
     */
    public String getCommandName() {
        return commandName;
    }

    /**
     * @param key field key, in any case
     * @return the field's value, or null if the reply has no such field
     */
    public String getValue(String key) {
        return fields.get(key);
    }

}
