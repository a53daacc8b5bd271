/*
 * Builds and parses the set-attribute command text, holding a number, a type string, a value and
 * an offset, each guarded by a presence flag. With no setters, only decode can mark a field
 * present, so encode echoes what a parsed reply contained, in the fixed order attnum, atttype,
 * attvalue, offset.
 */
package com.zebra.command;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AttributeCommand extends Command {

    /**
     * Each key is put false in the constructor, so the lookups in encode always find an entry.
     */
    private Map<String, Boolean> presence;
    private int attnum;
    private String atttype;
    private int attvalue;
    private int offset;

    @Override
    public CommandType commandType() {
        return CommandType.COMMAND_SETATTR;
    }

    public AttributeCommand() {
        presence = new HashMap<String, Boolean>();
        presence.put("attnum", Boolean.valueOf(false));
        presence.put("atttype", Boolean.valueOf(false));
        presence.put("attvalue", Boolean.valueOf(false));
        presence.put("offset", Boolean.valueOf(false));
    }

    @Override
    public String encode() {
        StringBuilder sb = new StringBuilder();
        // Example: after decoding attnum 3 and offset 2, the result is "setattr .attnum 3 .offset
        // 2"; absent fields are skipped.
        sb.append("SetAttr".toLowerCase(Locale.ENGLISH));
        if (presence.get("attnum").booleanValue()) {
            sb.append(" " + ".attnum".toLowerCase(Locale.ENGLISH) + " ");
            sb.append(attnum);
        }
        if (presence.get("atttype").booleanValue()) {
            sb.append(" " + ".atttype".toLowerCase(Locale.ENGLISH) + " ");
            sb.append(atttype);
        }
        if (presence.get("attvalue").booleanValue()) {
            sb.append(" " + ".attvalue".toLowerCase(Locale.ENGLISH) + " ");
            sb.append(attvalue);
        }
        if (presence.get("offset").booleanValue()) {
            sb.append(" " + ".offset".toLowerCase(Locale.ENGLISH) + " ");
            sb.append(offset);
        }

        return sb.toString();
    }

    @Override
    public void decode(String message) {
        String str[] = message.split(",");
        String[] strTemp = (str[0]).split("\\.");

        String attnumValue = ArgumentHelper.getValue(strTemp, "attnum");
        if (!ArgumentHelper.isNullOrEmpty(attnumValue)) {
            // The Integer returned by convert is unboxed into the int field, so convert must
            // return an Integer for the "int" type name.
            attnum = (Integer) ArgumentHelper.convert(attnumValue, "int", "");
            presence.put("attnum", Boolean.valueOf(true));
        }

        String atttypeValue = ArgumentHelper.getValue(strTemp, "atttype");
        if (!ArgumentHelper.isNullOrEmpty(atttypeValue)) {
            // The type is kept as the raw text, with no conversion.
            atttype = atttypeValue;
            presence.put("atttype", Boolean.valueOf(true));
        }

        String attvalueValue = ArgumentHelper.getValue(strTemp, "attvalue");
        if (!ArgumentHelper.isNullOrEmpty(attvalueValue)) {
            attvalue = (Integer) ArgumentHelper.convert(attvalueValue, "int", "");
            presence.put("attvalue", Boolean.valueOf(true));
        }
        String offsetValue = ArgumentHelper.getValue(strTemp, "offset");
        if (!ArgumentHelper.isNullOrEmpty(offsetValue)) {
            offset = (Integer) ArgumentHelper.convert(offsetValue, "int", "");
            presence.put("offset", Boolean.valueOf(true));
        }

    }

}
