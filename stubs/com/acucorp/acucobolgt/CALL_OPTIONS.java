// Platzhalter (stand-in) für die Aufrufoptionen der Cobol-Runtime; keine echte Runtime.
package com.acucorp.acucobolgt;

public class CALL_OPTIONS {

	/**
	 * Der Platzhalter kennt keine Optionen (z. B. "debug_method"): nichts zu tun
	 */
	public void setOption(String name, String value) {
	}
}
