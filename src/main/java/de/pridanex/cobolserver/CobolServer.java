/*
 * Remote RMI contract for running COBOL programs in a runtime, cancelling them, spawning further
 * server instances and shutting down.
 */
package de.pridanex.cobolserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface CobolServer extends Remote{
	
	/**
	 * The metaString goes to COBOL as the first parameter; autoCancel unloads the program
	 * afterwards.
	 */
	public CobolReturn callProgram(String program, Object[] params, String metaString, boolean autoCancel) throws RemoteException, CobolServerException;
	public void cancelProgram(String program) throws RemoteException, CobolServerException;
	public void startNewServer(String serverName, String recallHost, int recallPort) throws RemoteException, CobolServerException;
	public void shutdown() throws RemoteException;
}
