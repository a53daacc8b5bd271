package com.zebra.command;

import java.util.Map;

/**
 * An event the reader reports by itself, for example "Notification:TriggerEvent,Trigger:pressed".
 */
public class NotificationResponse extends Response {

    private String name;
    private Map<String, String> fields;

    NotificationResponse(String name, Map<String, String> fields) {
        this.name = name;
        this.fields = fields;
    }

    /**
     * @return the notification name, for example "TriggerEvent"
     */
    public String getName() {
        return name;
    }

    /**
     * @param key field key, in any case
     * @return the field's value, or null if the notification has no such field
     */
    public String getValue(String key) {
        return fields.get(key);
    }

}
