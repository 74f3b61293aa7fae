package de.pridanex.cobolserver;

/**
 * Alphanumerisches Cobol-Feld fester Länge: der Wert wird mit Leerzeichen aufgefüllt oder abgeschnitten
 */
public class CobolString {
	
	private String value;

	public CobolString(int length, String value) {
		this.value = String.format("%-" + length + "." + length + "s", value == null ? "" : value);
	}

	@Override
	public String toString() {
		return value;
	}
}
