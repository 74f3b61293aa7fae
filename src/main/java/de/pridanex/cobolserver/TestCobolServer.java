/*
 * Calls a COBOL program through the master server's RMI registry as a manual client check with a
 * fixed record.
 */
package de.pridanex.cobolserver;

import java.io.UnsupportedEncodingException;
import java.rmi.AccessException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class TestCobolServer {
	
	public static void main(String[] args) throws AccessException, RemoteException, NotBoundException, UnsupportedEncodingException {
		// Port 2080 and the name CobolServer match what the master binds at startup.
		Registry reg = LocateRegistry.getRegistry(System.getProperty("registry.host", "10.0.0.5"), 2080);
		CobolServer cobolServer = (CobolServer) reg.lookup("CobolServer");
		
		// Strings travel as ISO-8859-1 bytes, so their padded lengths set the field widths the
		// COBOL side sees.
		Object[] params = {
				 0,					// INT		0
				 0, 				// INT		4
				 "P",				// ALPHA(1)	8
				 1,					// INT		9
				 "TEST           ",	// ALPHA(15)13
				 "NAME1                                   ",	// ALPHA(40) 28
				 "NAME2                                   ", // 68
				 "STRASSE                                 ", // 108
				 "12345     ",		// 148
				 "ORT                                     ", // 158
				 "mööp ",
				 new byte[]{84, 83, 84, 32}
		};
		
		
		try {
			// Passing true unloads the program after the call.
			cobolServer.callProgram("createCustomer.cob", params, null, true);
		} catch (CobolServerException e) {
			e.printStackTrace();
		}
	}
}
