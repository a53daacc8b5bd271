/*
 * Builds and parses the set-query-params command, whose select, session and target settings are
 * enum values and whose population is an int. Setters and decode mark each setting present in the
 * map, and encode writes only present settings. encode turns each enum into text through its
 * getValue(), while decode turns the text back through fromString(), so a round trip needs those
 * two to agree.
 */
package com.zebra.command;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class QueryParamsCommand extends Command {

    /**
     * Every key is added in the constructor, so the get() calls in encode always find an entry.
     */
    private Map<String, Boolean> presence = new HashMap<String, Boolean>();
    private QuerySelect querySelect;
    private QuerySession querySession;
    private QueryTarget queryTarget;
    private int population;

    @Override
    public CommandType commandType() {
        return CommandType.COMMAND_SETQUERYPARAMS;
    }

    public QueryParamsCommand() {
        presence.put("QuerySelect", Boolean.valueOf(false));
        presence.put("QuerySession", Boolean.valueOf(false));
        presence.put("QueryTarget", Boolean.valueOf(false));
        presence.put("Population", Boolean.valueOf(false));
    }

    /**
     * @return the querySelect
     */
    public QuerySelect getQuerySelect() {
        return querySelect;
    }

    /**
     * @param querySelect the querySelect to set
     */
    public void setQuerySelect(QuerySelect querySelect) {
        presence.put("QuerySelect", Boolean.valueOf(true));
        this.querySelect = querySelect;
    }

    /**
     * @return the querySession
     */
    public QuerySession getQuerySession() {
        return querySession;
    }

    /**
     * @param querySession the querySession to set
     */
    public void setQuerySession(QuerySession querySession) {
        presence.put("QuerySession", Boolean.valueOf(true));
        this.querySession = querySession;
    }

    /**
     * @return the queryTarget
     */
    public QueryTarget getQueryTarget() {
        return queryTarget;
    }

    /**
     * @param queryTarget the queryTarget to set
     */
    public void setQueryTarget(QueryTarget queryTarget) {
        presence.put("QueryTarget", Boolean.valueOf(true));
        this.queryTarget = queryTarget;
    }

    /**
     * @return the population
     */
    public int getPopulation() {
        return population;
    }

    /**
     * @param population the population to set
     */
    public void setPopulation(int population) {
        presence.put("Population", Boolean.valueOf(true));
        this.population = population;
    }

    @Override
    public String encode() {
        StringBuilder sb = new StringBuilder();
        // Example: with only session and population 16 set, the result is "setqueryparams
        // .querysession " followed by the session's getValue() text, then " .population 16".
        sb.append("SetQueryParams".toLowerCase(Locale.ENGLISH));
        if (presence.get("QuerySelect").booleanValue()) {
            sb.append(" " + ".QuerySelect".toLowerCase(Locale.ENGLISH) + " ");
            // Enums are sent as their getValue() text, not their Java constant name.
            sb.append(querySelect.getValue());
        }
        if (presence.get("QuerySession").booleanValue()) {
            sb.append(" " + ".QuerySession".toLowerCase(Locale.ENGLISH) + " ");
            sb.append(querySession.getValue());
        }
        if (presence.get("QueryTarget").booleanValue()) {
            sb.append(" " + ".QueryTarget".toLowerCase(Locale.ENGLISH) + " ");
            sb.append(queryTarget.getValue());
        }
        if (presence.get("Population").booleanValue()) {
            sb.append(" " + ".Population".toLowerCase(Locale.ENGLISH) + " ");
            sb.append(population);
        }

        return sb.toString();
    }

    @Override
    public void decode(String message) {
        String str[] = message.split(",");
        // Only the text before the first comma is examined. It is cut at each literal dot, since
        // the escape keeps the regex from matching any character, giving one piece per option.
        String[] strTemp = (str[0]).split("\\.");
        String querySelectValue = ArgumentHelper.getValue(strTemp, "QuerySelect");
        if (!ArgumentHelper.isNullOrEmpty(querySelectValue)) {
            // fromString maps the reply text back to an enum constant; what it yields for text it
            // does not know is up to that enum.
            querySelect = QuerySelect.fromString(querySelectValue);
            presence.put("QuerySelect", Boolean.valueOf(true));
        }
        String querySessionValue = ArgumentHelper.getValue(strTemp, "QuerySession");
        if (!ArgumentHelper.isNullOrEmpty(querySessionValue)) {
            querySession = QuerySession.fromString(querySessionValue);
            // The bare true is autoboxed, equivalent to the Boolean.valueOf(true) used elsewhere.
            presence.put("QuerySession", true);
        }

        String targetValue = ArgumentHelper.getValue(strTemp, "QueryTarget");
        if (!ArgumentHelper.isNullOrEmpty(targetValue)) {
            queryTarget = QueryTarget.fromString(targetValue);
            presence.put("QueryTarget", true);
        }

        String populationValue = ArgumentHelper.getValue(strTemp, "Population");
        if (!ArgumentHelper.isNullOrEmpty(populationValue)) {
            // An option absent from the message leaves both its field and its presence entry as
            // they were before the call.
            population = (Integer) ArgumentHelper.convert(populationValue, "int", "");
            presence.put("Population", Boolean.valueOf(true));
        }

    }

}
