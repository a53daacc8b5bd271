/*
 * Builds and parses the reader's set-antenna-configuration command text. Each optional setting has
 * a field plus an entry in the presence map. A setter or decode marks the entry true, and encode
 * emits only settings whose entry is true, so an unset option is left out rather than sent as
 * zero.
 */
package com.zebra.command;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AntennaConfigCommand extends Command {

    /**
     * Keyed by the option names used in encode and decode; every key is put in the constructor, so
     * the get() calls in encode always find an entry.
     */
    private Map<String, Boolean> presence = new HashMap<String, Boolean>();
    private short power;
    private short linkProfileIndex;
    private int tari;
    private boolean doSelect;
    private boolean noSelect;

    @Override
    public CommandType commandType() {
        return CommandType.COMMAND_SETANTENNACONFIGURATION;
    }

    public AntennaConfigCommand() {
        presence.put("Power", Boolean.valueOf(false));
        presence.put("LinkProfileIndex", Boolean.valueOf(false));
        presence.put("Tari", Boolean.valueOf(false));
        presence.put("DoSelect", Boolean.valueOf(false));
        presence.put("NoSelect", Boolean.valueOf(false));
    }

    /**
     * @return the power
     */
    public short getPower() {
        return power;
    }

    /**
     * @param power the power to set
     */
    public void setPower(short power) {
        // Marking presence is what makes encode emit the value; assigning the field alone would
        // not.
        presence.put("Power", Boolean.valueOf(true));
        this.power = power;
    }

    /**
     * @return the LinkProfileIndex
     */
    public short getLinkProfileIndex() {
        return linkProfileIndex;
    }

    /**
     * @param linkProfileIndex the LinkProfileIndex to set
     */
    public void setLinkProfileIndex(short linkProfileIndex) {
        presence.put("LinkProfileIndex", Boolean.valueOf(true));
        this.linkProfileIndex = linkProfileIndex;
    }

    /**
     * @return the Tari
     */
    public int getTari() {
        return tari;
    }

    /**
     * @param tari the Tari to set
     */
    public void setTari(int tari) {
        presence.put("Tari", Boolean.valueOf(true));
        this.tari = tari;
    }

    @Override
    public String encode() {
        StringBuilder sb = new StringBuilder();
        // Example: with only power set to 300 and tari to 6250, the result is
        // "setantennaconfiguration .power 300 .tari 6250", since each present value adds a space,
        // the lower-cased key, a space and the number.
        sb.append("SetAntennaConfiguration".toLowerCase(Locale.ENGLISH));
        if (presence.get("Power").booleanValue()) {
            sb.append(" " + ".Power".toLowerCase(Locale.ENGLISH) + " ");
            sb.append(power);
        }
        if (presence.get("LinkProfileIndex").booleanValue()) {
            sb.append(" " + ".LinkProfileIndex".toLowerCase(Locale.ENGLISH) + " ");
            sb.append(linkProfileIndex);
        }

        if (presence.get("Tari").booleanValue()) {
            sb.append(" " + ".Tari".toLowerCase(Locale.ENGLISH) + " ");
            sb.append(tari);
        }
        // DoSelect and NoSelect are bare flags: they are written without a value, and only when
        // both marked present and true.
        if (presence.get("DoSelect").booleanValue() && doSelect) {
            sb.append(" " + ".DoSelect".toLowerCase(Locale.ENGLISH));
        }
        if (presence.get("NoSelect").booleanValue() && noSelect) {
            sb.append(" " + ".NoSelect".toLowerCase(Locale.ENGLISH));
        }
        return sb.toString();
    }

    @Override
    public void decode(String message) {
        // Only the part before the first comma is read, and it is cut at each literal dot, giving
        // one piece per option that ArgumentHelper searches by name.
        String str[] = message.split(",");
        String[] strTemp = (str[0]).split("\\.");
        String powerValue = ArgumentHelper.getValue(strTemp, "Power");
        if (!ArgumentHelper.isNullOrEmpty(powerValue)) {
            // The result of convert is cast to Short, so convert must return a Short for the
            // "short" type name.
            power = ((Short) ArgumentHelper.convert(powerValue, "short", "")).shortValue();
            presence.put("Power", Boolean.valueOf(true));
        }
        String linkProfileIndexValue = ArgumentHelper.getValue(strTemp, "LinkProfileIndex");
        if (!ArgumentHelper.isNullOrEmpty(linkProfileIndexValue)) {
            linkProfileIndex = ((Short) ArgumentHelper.convert(linkProfileIndexValue, "short", "")).shortValue();
            presence.put("LinkProfileIndex", Boolean.valueOf(true));
        }
        String tariValue = ArgumentHelper.getValue(strTemp, "Tari");
        if (!ArgumentHelper.isNullOrEmpty(tariValue)) {
            tari = ((Integer) ArgumentHelper.convert(tariValue, "int", "")).intValue();
            presence.put("Tari", Boolean.valueOf(true));
        }

        // A missing flag sets the field false but leaves its presence entry as it was; a missing
        // valued option keeps both its old value and its presence.
        if (ArgumentHelper.hasFlag(strTemp, "DoSelect")) {
            presence.put("DoSelect", Boolean.valueOf(true));
            doSelect = true;
        } else {
            doSelect = false;
        }

        if (ArgumentHelper.hasFlag(strTemp, "NoSelect")) {
            presence.put("NoSelect", Boolean.valueOf(true));
            noSelect = true;
        } else {
            noSelect = false;
        }

    }

}
