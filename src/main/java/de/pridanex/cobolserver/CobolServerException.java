package de.pridanex.cobolserver;

/**
 * Fehler eines Cobol-Aufrufs. Technisch (Runtime, Kodierung, RMI) oder ein Status, den das
 * Cobol-Programm gemeldet hat.
 */
public class CobolServerException extends Exception{
	
	private static final long serialVersionUID = -3190583046326151807L;

	private boolean technical;
	
	/**
	 * Statuscode des Programms oder Fehlercode
	 */
	private int status;

	public CobolServerException(boolean technical, int status, String message) {
		super(message);
		this.technical = technical;
		this.status = status;
	}

	public CobolServerException(boolean technical, int status, Throwable cause) {
		super(cause);
		this.technical = technical;
		this.status = status;
	}

	public boolean isTechnical() {
		return technical;
	}

	public int getStatus() {
		return status;
	}
}
