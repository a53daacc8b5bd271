/*
 * Builds and parses the set-regulatory command, carrying a region string, a channel list string
 * and two bare hopping flags. With no setters, region and the channels become present only through
 * decode, and the flags are emitted only when present and true.
 */
package com.zebra.command;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RegulatoryCommand extends Command {

    /**
     * Keys are all lower case, the same names used in the command text.
     */
    private Map<String, Boolean> presence = new HashMap<String, Boolean>();
    private String region;
    private boolean hoppingOn;
    private boolean hoppingOff;
    private String enabledChannels;

    @Override
    public CommandType commandType() {
        return CommandType.COMMAND_SETREGULATORY;
    }

    public RegulatoryCommand() {
        presence.put("region", Boolean.valueOf(false));
        presence.put("hoppingon", Boolean.valueOf(false));
        presence.put("hoppingoff", Boolean.valueOf(false));
        presence.put("enabledchannels", Boolean.valueOf(false));
    }

    /**
     * @return the region
     */
    public String getRegion() {
        return region;
    }

    /**
     * @return the enabledchannels
     */
    public String getEnabledChannels() {
        return enabledChannels;
    }

    @Override
    public String encode() {
        StringBuilder sb = new StringBuilder();
        // Example: after decoding region X and the hoppingon flag, encode yields "setregulatory
        // .region X .hoppingon"; channels follow last when present.
        sb.append("SetRegulatory".toLowerCase(Locale.ENGLISH));
        if (presence.get("region").booleanValue()) {
            sb.append(" " + ".region".toLowerCase(Locale.ENGLISH) + " ");
            sb.append(region);
        }
        if (presence.get("hoppingon").booleanValue() && hoppingOn) {
            sb.append(" " + ".hoppingon".toLowerCase(Locale.ENGLISH));
        }
        if (presence.get("hoppingoff").booleanValue() && hoppingOff) {
            sb.append(" " + ".hoppingoff".toLowerCase(Locale.ENGLISH));
        }
        if (presence.get("enabledchannels").booleanValue()) {
            sb.append(" " + ".enabledchannels".toLowerCase(Locale.ENGLISH) + " ");
            sb.append(enabledChannels);
        }
        return sb.toString();
    }

    @Override
    public void decode(String message) {
        String str[] = message.split(",");
        String[] strTemp = (str[0]).split("\\.");
        String regionValue = ArgumentHelper.getValue(strTemp, "region");
        if (!ArgumentHelper.isNullOrEmpty(regionValue)) {
            // Region and channel values are stored as the raw text, unconverted.
            region = regionValue;
            presence.put("region", Boolean.valueOf(true));
        }
        // A missing hopping flag sets its field false but leaves its presence entry as it was, so
        // after an earlier decode the key can stay marked yet emit nothing.
        if (ArgumentHelper.hasFlag(strTemp, "hoppingon")) {
            presence.put("hoppingon", Boolean.valueOf(true));
            hoppingOn = true;
        } else {
            hoppingOn = false;
        }

        if (ArgumentHelper.hasFlag(strTemp, "hoppingoff")) {
            presence.put("hoppingoff", Boolean.valueOf(true));
            hoppingOff = true;
        } else {
            hoppingOff = false;
        }

        String enabledChannelsValue = ArgumentHelper.getValue(strTemp, "enabledchannels");
        if (!ArgumentHelper.isNullOrEmpty(enabledChannelsValue)) {
            enabledChannels = enabledChannelsValue;
            presence.put("enabledchannels", Boolean.valueOf(true));
        }
    }

}
