/*
 * Holds an index, a label and TempVars; copy returns a new snapshot that shares the same TempVars
 * object.
 */
package com.milerel.kclientlibv40;

public class StateSnapshot
{
    int index;
    String label;
    TempVars vars;

    StateSnapshot copy()
    {
        StateSnapshot ss = new StateSnapshot();
        ss.index = index;
        ss.label = label;
        ss.vars = vars;
        return ss;
    }
}
