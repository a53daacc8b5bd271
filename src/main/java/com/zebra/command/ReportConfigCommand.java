/*
 * Wraps a ReportConfig as the set-report-config command: encode appends that object's own encoding
 * right after the command name with no separator, or emits just the name when it is null.
 */
package com.zebra.command;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ReportConfigCommand extends Command {

    private Map<String, Boolean> presence = new HashMap<String, Boolean>();
    public ReportConfig reportConfig;

    @Override
    public CommandType commandType() {
        return CommandType.COMMAND_SETREPORTCONFIG;
    }

    @Override
    public String encode() {
        StringBuilder sb = new StringBuilder();
        sb.append("SetReportConfig".toLowerCase(Locale.ENGLISH));
        if (reportConfig != null)
            sb.append(reportConfig.encode());
        return sb.toString();
    }

    @Override
    public void decode(String message) {
        String str[] = message.split(",");
        String[] strTemp = (str[0]).split("\\.");
        // Any previous config is replaced, and the whole message, not the split pieces, goes to
        // ReportConfig.decode.
        reportConfig = new ReportConfig();
        reportConfig.decode(message);

    }

}
