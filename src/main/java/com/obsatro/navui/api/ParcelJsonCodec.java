package com.obsatro.navui.api;

import android.os.Parcel;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obsatro.navui.api.logging.Logger;

/**
 * Utility class to encode and decode a {@code JSONObject} to a binary form in a Parcel. The codec takes care of
 * encoding and decoding of the multiple data types (value objects) that can appear in a JSON object.
 */
final class ParcelJsonCodec {

    /**
     * The data type identifier for {@code Integer}
     */
    private static final byte TYPE_INT     = (byte) 1;

    /**
     * The data type identifier for {@code Long}
     */
    private static final byte TYPE_LONG    = (byte) 2;

    /**
     * The data type identifier for {@code Short}
     */
    private static final byte TYPE_SHORT   = (byte) 3;

    /**
     * The data type identifier for {@code Float}
     */
    private static final byte TYPE_FLOAT   = (byte) 4;

    /**
     * The data type identifier for {@code Double}
     */
    private static final byte TYPE_DOUBLE  = (byte) 5;

    /**
     * The data type identifier for {@code Boolean}
     */
    private static final byte TYPE_BOOL    = (byte) 6;

    /**
     * The data type identifier for {@code Enum}
     */
    private static final byte TYPE_ENUM    = (byte) 7;

    /**
     * The data type identifier for {@code String}
     */
    private static final byte TYPE_STRING  = (byte) 8;

    /**
     * The data type identifier for {@code JSONObject}
     */
    private static final byte TYPE_JSON_OBJECT = (byte) 9;

    /**
     * The data type identifier for {@code JSONArray}
     */
    private static final byte TYPE_JSON_ARRAY  = (byte) 10;

    /**
     * Convenience wrapper for writing a {@code JSONObject} to a Parcel. Use this method if you want to perform your
     * own handling of {@code JSONException}s and any other exceptions that may arise during the read or write.
     *
     * @param out the {@code Parcel} to write to
     * @param json the JSON data to be written
     * @throws JSONException if an encoding exception occurs
     */
    static void writeJson(Parcel out, JSONObject json) throws JSONException  {
        if (out == null) {
            throw new NullPointerException("Output parcel cannot be null");
        }
        if (json == null) {
            throw new NullPointerException("JSONObject cannot be null");
        }
        // The output parcel need not be empty: the object is appended at the current position.
        writeObject(out, json);
        // Logger.verbose reports a failure when VERBOSE is disabled, so the flag is checked first.
        // dataSize covers the whole parcel, including the "@1" marker and anything written before.
        if (Logger.verboseEnabled) {
            Logger.verbose("BinaryProtocol", "Data written to output parcel (bytes): " + out.dataSize());
        }
    }

    /**
     * Convenience wrapper for reading a {@code JSONObject} from a Parcel. Use this method if you want to perform your
     * own handling of {@code JSONException}s and any other exceptions that may arise during the read or write.
     *
     * @param in the {@code Parcel} to read from
     * @return the new {@code JSONObject} that was read
     * @throws JSONException if an decoding exception occurs
     */
    static JSONObject readJson(Parcel in) throws JSONException  {
        if (in == null) {
            throw new NullPointerException("Input parcel cannot be null");
        }
        if (Logger.verboseEnabled) {
            Logger.verbose("BinaryProtocol", "Data available in input parcel (bytes): " + in.dataSize());
        }
        return readObject(in);
    }

    /**
     * Object layout: the TYPE_JSON_OBJECT tag, the entry count as int, then each key as a string
     * followed by its tagged value. readObject relies on the count matching the number of pairs
     * written.
     */
    private static void writeObject(Parcel out, JSONObject obj) throws JSONException {
        Iterator<String> itr = obj.keys();
        out.writeByte(TYPE_JSON_OBJECT);
        out.writeInt(obj.length());
        while (itr.hasNext()) {
            String key = itr.next();
            out.writeString(key);
            Object value = obj.get(key);
            writeValue(out, value);
        }
    }

    /**
     * Each value is a one-byte tag followed by its payload. Java null and JSONObject.NULL share
     * tag 0 and both read back as JSONObject.NULL. Any other type throws IllegalArgumentException,
     * which is not a JSONException.
     */
    private static void writeValue(Parcel out, Object value) throws JSONException {
        if ((value == null) || (value == JSONObject.NULL)) {
            out.writeByte((byte) 0);
        } else if (value instanceof Integer) {
            out.writeByte(TYPE_INT);
            out.writeInt(((Integer) value).intValue());
        } else if (value instanceof Long) {
            out.writeByte(TYPE_LONG);
            out.writeLong(((Long) value).longValue());
        } else if (value instanceof Short) {
            // Shorts travel as an int and are narrowed again when read.
            out.writeByte(TYPE_SHORT);
            out.writeInt(((Short) value).intValue());
        } else if (value instanceof Float) {
            out.writeByte(TYPE_FLOAT);
            out.writeFloat(((Float) value).floatValue());
        } else if (value instanceof Double) {
            out.writeByte(TYPE_DOUBLE);
            out.writeDouble(((Double) value).doubleValue());
        } else if (value instanceof Boolean) {
            out.writeByte(TYPE_BOOL);
            // Booleans are one byte; the reader treats only 1 as true.
            out.writeByte(((Boolean) value).booleanValue() ? (byte) 1 : (byte) 0);
        } else if (value instanceof Enum) {
            out.writeByte(TYPE_ENUM);
            // The enum's class name and toString text are both written. The reader resolves the
            // constant with Enum.valueOf, so toString must return the constant's name.
            out.writeString(((Enum<?>) value).getDeclaringClass().getName());
            out.writeString(value.toString());
        } else if (value instanceof String) {
            out.writeByte(TYPE_STRING);
            out.writeString((String) value);
        } else if (value instanceof JSONObject) {
            // A nested object carries the tag twice: once here and once from writeObject.
            // readValue and readObject each consume one.
            out.writeByte(TYPE_JSON_OBJECT);
            writeObject(out, (JSONObject) value);
        } else if (value instanceof JSONArray) {
            out.writeByte(TYPE_JSON_ARRAY);
            JSONArray arr = (JSONArray) value;
            int length = arr.length();
            // Arrays are the length followed by each element with its own tag, so nesting to any
            // depth recurses.
            out.writeInt(length);
            for (int i = 0; i < length; i++) {
                value = arr.get(i);
                writeValue(out, value);
            }
        } else {
            throw new IllegalArgumentException("Unsupported data type while writing to output stream: "
                    + value.getClass().getName());
        }
    }

    private static JSONObject readObject(Parcel in) throws JSONException {
        final JSONObject obj = new JSONObject();
        byte type = in.readByte();
        // Every object must start with its own tag; a misaligned stream fails here instead of
        // producing garbage keys.
        if (type != TYPE_JSON_OBJECT) {
            throw new IllegalStateException("Protocoll error while reading from input stream. "
                    + "Expected TYPE_JSON_OBJECT but found " + type);
        }

        final int size = in.readInt();
        // A zero or negative count yields an empty object. A repeated key overwrites the earlier
        // value.
        for (int i = 0; i < size; ++i) {
            final String key = in.readString();
            final Object value = readValue(in);
            obj.put(key, value);
        }
        return obj;
    }

    private static Object readValue(Parcel in) throws JSONException {
        Object value = null;
        final byte type = in.readByte();
        switch (type) {
            case TYPE_JSON_ARRAY: {
                final int length = in.readInt();
                JSONArray arr = new JSONArray();
                value = arr;
                for (int i = 0; i < length; i++) {
                    // Elements are placed at consecutive indices, so order matches the writer.
                    arr.put(i, readValue(in));
                }
                break;
            }
            case TYPE_JSON_OBJECT: {
                value = readObject(in);
                break;
            }
            case TYPE_BOOL: {
                final byte test = in.readByte();
                value = test == 1 ? Boolean.TRUE : Boolean.FALSE;
                break;
            }
            case TYPE_DOUBLE: {
                value = in.readDouble();
                break;
            }
            case TYPE_ENUM: {
                final String className = in.readString();
                try {
                    // The class is looked up without initialising it, through this codec's class
                    // loader, so the enum type must be visible there. An unknown constant name
                    // makes Enum.valueOf throw IllegalArgumentException.
                    final Class<?> clazz = Class.forName(className, false, ParcelJsonCodec.class.getClassLoader());
                    if (!clazz.isEnum()) {
                        throw new IllegalArgumentException("Not an Enum type while reading Enum data type: "
                                + className);
                    }
                    @SuppressWarnings({ "unchecked", "rawtypes" })
                    final Enum<?> enumValue = Enum.valueOf((Class) clazz, in.readString());
                    value = enumValue;
                    break;
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException("Class not found while reading Enum data type: " + className);
                }
            }
            case TYPE_FLOAT: {
                value = Float.valueOf(in.readFloat());
                break;
            }
            case TYPE_INT: {
                value = Integer.valueOf(in.readInt());
                break;
            }
            case TYPE_SHORT: {
                value = (short) in.readInt();
                break;
            }
            case TYPE_LONG: {
                value = Long.valueOf(in.readLong());
                break;
            }
            case TYPE_STRING: {
                final String stringValue = in.readString();
                value = stringValue;
                break;
            }
            // Tag 0 always comes back as JSONObject.NULL, never as Java null.
            case (byte) 0: { 
                value = JSONObject.NULL;
                break;
            }
            default:
                throw new IllegalArgumentException("Unsupported data type while reading from input stream: " + type);
        }
        return value;
    }
}
