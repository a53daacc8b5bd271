package com.zebra.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The report settings of {@link ReportConfigCommand}: the parameters of a settings reply, names
 * and values as the reader gives them, re-sent in the same order.
 */
public class ReportConfig {

    private List<String> names = new ArrayList<String>();
    private List<String> values = new ArrayList<String>();

    /**
     * @return the parameters, each as " .name value" or, for a flag, " .name"; "" when there are
     *         none
     */
    public String encode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            sb.append(" ." + names.get(i).toLowerCase(Locale.ENGLISH));
            if (!ArgumentHelper.isNullOrEmpty(values.get(i))) {
                sb.append(" " + values.get(i));
            }
        }
        return sb.toString();
    }

    /**
     * Keeps the parameters of the first field of a settings reply, less the command name and the
     * query's own "noexec" and "defaults" flags.
     * 
     * @param message settings reply, for example
     *        "Command:setreportconfig .noexec .epc .rssi .antenna,Status:OK"
     */
    public void decode(String message) {
        String str[] = message.split(",");
        String[] strTemp = (str[0]).split("\\.");
        for (int i = 1; i < strTemp.length; i++) {
            String text = strTemp[i].trim();
            int space = text.indexOf(' ');
            String name = space == -1 ? text : text.substring(0, space);
            if (name.equalsIgnoreCase("noexec") || name.equalsIgnoreCase("defaults")) {
                continue;
            }
            names.add(name);
            values.add(space == -1 ? "" : text.substring(space + 1).trim());
        }
    }

}
