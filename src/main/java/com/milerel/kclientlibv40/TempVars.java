/*
 * Scratch state: 100 string slots with parallel boolean flags, optional holders, a prefix, and
 * project arrays that start out null.
 */
package com.milerel.kclientlibv40;

public class TempVars {

	String[] m_variaveis = new String[100];
	boolean[] m_variaveisString = new boolean[100];

	TextOptions errorState = null;
	IntHolder recordCount = null;
	IntHolder popup = null;

	String subProjectPrefix = "";

	String[] variaveisProject = null;
	boolean[] variaveisStringProject = null;

}
