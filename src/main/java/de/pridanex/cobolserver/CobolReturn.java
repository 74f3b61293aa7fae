/*
 * Serializable result of a Cobol call that carries the returned parameter array and the status
 * text through two plain getter and setter pairs, with no checks or copying.
 */
package de.pridanex.cobolserver;

import java.io.Serializable;

/**
 * Ergebnis eines Cobol-Aufrufs: die zurückgegebenen Parameter und der Text des Statusfeldes
 */
public class CobolReturn implements Serializable{
	
	private static final long serialVersionUID = 4127590314236675410L;

	private Object[] params;
	
	private String returnString;

	public Object[] getParams() {
		return params;
	}

	public void setParams(Object[] params) {
		this.params = params;
	}

	public String getReturnString() {
		return returnString;
	}

	public void setReturnString(String returnString) {
		this.returnString = returnString;
	}
}
