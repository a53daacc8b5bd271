package com.zebra.command;

/**
 * The inventory session of an inventory round (Gen2 Query Session).
 */
public enum QuerySession {
    S0("s0"),
    S1("s1"),
    S2("s2"),
    S3("s3");

    private final String value;

    private QuerySession(String value) {
        this.value = value;
    }

    /**
     * @return the value as written in the command
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the value as the reader writes it, in any case
     * @return the constant with that value, or null if none has it
     */
    public static QuerySession fromString(String value) {
        for (QuerySession item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }

}
