// Platzhalter (stand-in) für die Cobol-Runtime; keine echte Runtime.
// Ein "Programm" ist die gleichnamige Datei im Runtime-Ordner (Ordner der Konfigurationsdatei).
// Seine erste Zeile wird, mit Leerzeichen auf die Feldlänge gebracht, in den ersten Parameter
// (Statusfeld) geschrieben; wie bei der Runtime nur in ein Byte-Feld, ein String bleibt unverändert.
// Ein aufgerufenes Programm bleibt geladen, bis cancelProgram es verwirft.
package com.acucorp.acucobolgt;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class CVM {

	private static final CVM INSTANCE = new CVM();

	private Path runtimeDir;

	private final Map<String, String> loadedPrograms = new HashMap<String, String>();

	private String lastErrorMsg;

	public static CVM GET_INSTANCE() {
		return INSTANCE;
	}

	public void setErrorsOut(String file) {
	}

	public void setConfigFile(String file) {
		runtimeDir = Paths.get(file).toAbsolutePath().getParent();
	}

	public void initialize() {
	}

	public synchronized int callProgram(String name, Object[] params, CALL_OPTIONS options) {
		String line = loadedPrograms.get(name);
		if (line == null) {
			try (BufferedReader reader = Files.newBufferedReader(runtimeDir.resolve(name))) {
				line = reader.readLine();
			} catch (NoSuchFileException e) {
				lastErrorMsg = "Programm " + name + " nicht gefunden in " + runtimeDir;
				return 1;
			} catch (IOException e) {
				lastErrorMsg = "Programm " + name + " nicht lesbar: " + e;
				return 1;
			}
			if (line == null) line = "";
			loadedPrograms.put(name, line);
		}
		if (params[0] instanceof byte[]) {
			byte[] field = (byte[]) params[0];
			String value = String.format("%-" + field.length + "." + field.length + "s", line);
			System.arraycopy(value.getBytes(StandardCharsets.ISO_8859_1), 0, field, 0, field.length);
		}
		return 0;
	}

	public synchronized void cancelProgram(String name) {
		loadedPrograms.remove(name);
	}

	public synchronized String getLastErrorMsg() {
		return lastErrorMsg;
	}
}
