/*
 * Builds and parses the set-dynamic-power command, which carries two bare flags rather than
 * values. encode writes a flag only when it is both marked present and true, so setEnable(false)
 * marks it present yet still emits nothing.
 */
package com.zebra.command;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DynamicPowerCommand extends Command {

    private Map<String, Boolean> presence = new HashMap<String, Boolean>();
    private boolean enable;
    private boolean disable;

    @Override
    public CommandType commandType() {
        return CommandType.COMMAND_SETDYNAMICPOWER;
    }

    public DynamicPowerCommand() {
        presence.put("Enable", Boolean.valueOf(false));
        presence.put("Disable", Boolean.valueOf(false));
    }

    /**
     * @return the enable
     */
    public boolean isEnable() {
        return enable;
    }

    /**
     * @param enable the enable to set
     */
    public void setEnable(boolean enable) {
        presence.put("Enable", Boolean.valueOf(true));
        this.enable = enable;
    }

    /**
     * @return the disable
     */
    public boolean isDisable() {
        return disable;
    }

    /**
     * @param disable the disable to set
     */
    public void setDisable(boolean disable) {
        presence.put("Disable", Boolean.valueOf(true));
        this.disable = disable;
    }

    @Override
    public String encode() {
        StringBuilder sb = new StringBuilder();
        // Example: after setEnable(true) alone, the result is "setdynamicpower .enable"; with
        // neither flag set it is just "setdynamicpower".
        sb.append("SetDynamicPower".toLowerCase(Locale.ENGLISH));
        if (presence.get("Enable").booleanValue() && enable) {
            sb.append(" " + ".Enable".toLowerCase(Locale.ENGLISH));
        }
        if (presence.get("Disable").booleanValue() && disable) {
            sb.append(" " + ".Disable".toLowerCase(Locale.ENGLISH));
        }

        return sb.toString();
    }

    @Override
    public void decode(String message) {
        String str[] = message.split(",");
        String[] strTemp = (str[0]).split("\\.");

        // Flags are looked up in the dot-separated pieces of the text before the first comma; a
        // missing flag sets the field false but does not clear its presence entry.
        if (ArgumentHelper.hasFlag(strTemp, "Enable")) {
            presence.put("Enable", Boolean.valueOf(true));
            enable = true;
        } else {
            enable = false;
        }

        if (ArgumentHelper.hasFlag(strTemp, "Disable")) {
            presence.put("Disable", Boolean.valueOf(true));
            disable = true;
        } else {
            disable = false;
        }

    }

}
