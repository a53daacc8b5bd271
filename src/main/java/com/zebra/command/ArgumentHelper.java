package com.zebra.command;

import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the parameters of reader messages. A command's parameters are its dot-separated
 * segments, each a name followed by a space and a value, or a name alone (a flag); names match in
 * any case. The fields of a message are separated by commas, and after the header each is
 * "Key:Value".
 */
class ArgumentHelper {

    static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * @param segments the dot-separated segments of a command, for example of "setattr .attnum 3"
     * @param name parameter name
     * @return the trimmed text after the name, "" for a flag, or null if no segment has the name
     */
    static String getValue(String[] segments, String name) {
        for (String segment : segments) {
            String text = segment.trim();
            int space = text.indexOf(' ');
            String key = space == -1 ? text : text.substring(0, space);
            if (key.equalsIgnoreCase(name)) {
                return space == -1 ? "" : text.substring(space + 1).trim();
            }
        }
        return null;
    }

    /**
     * @return whether a segment has the name, with or without a value
     */
    static boolean hasFlag(String[] segments, String name) {
        return getValue(segments, name) != null;
    }

    /**
     * Converts a parameter value to the given type: a Short for "short", an Integer for "int".
     * 
     * @param value text of the value
     * @param type "short" or "int"
     * @param defaultValue text converted in place of an empty value
     * @return the converted value, or null for an empty text or another type
     */
    static Object convert(String value, String type, String defaultValue) {
        String text = isNullOrEmpty(value) ? defaultValue : value;
        if (isNullOrEmpty(text)) {
            return null;
        }
        if ("short".equals(type)) {
            return Short.valueOf(text);
        }
        if ("int".equals(type)) {
            return Integer.valueOf(text);
        }
        return null;
    }

    /**
     * @param message a message whose fields after the first (the header) are "Key:Value", for
     *        example "Notification:TriggerEvent,Trigger:pressed"
     * @return the values by key, keys in any case; a field without a colon gives its text as the
     *         key and "" as the value
     */
    static Map<String, String> getFields(String message) {
        Map<String, String> fields = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        String str[] = message.split(",");
        for (int i = 1; i < str.length; i++) {
            int colon = str[i].indexOf(':');
            if (colon == -1) {
                fields.put(str[i].trim(), "");
            } else {
                fields.put(str[i].substring(0, colon).trim(), str[i].substring(colon + 1).trim());
            }
        }
        return fields;
    }

}
