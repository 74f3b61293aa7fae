package de.pridanex.cobolserver;

import com.acucorp.acucobolgt.CALL_OPTIONS;
import com.acucorp.acucobolgt.CVM;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * RMI - Stub mit Referenz auf die Cobol-Runtime
 */
public class CobolServerImpl extends UnicastRemoteObject implements CobolServer{
	
	private static final long serialVersionUID = -5846267201962301730L;

	/**
	 * Name der ausführbaren ".cob"-Datei
	 */
	public static final String PROGRAM_CUSTOMER_DATA = "001KUND.cob";
	
	public static final String PROGRAM_TEST = "001TEST6.cob";
	
	/**
	 * Pfad der Runtime im Filesystem, gesetzt über die Systemeigenschaft "runtime.path".
	 */
	public static String getCobolRuntimePath() {
		return COBOL_RUNTIME_PATH;
	}

	private static String COBOL_RUNTIME_PATH = System.getProperty("runtime.path");
	
	/**
	 * Referenz auf Cobol-Runtime
	 */
	private CVM cvm;
	
	/**
	 * Cobol-Aufruf-Optionen
	 */
	private CALL_OPTIONS co;
	
	private int registryPort;
	private String registryHost;
	
	/**
	 * Standardkonstruktor zur Initialisierung des Servers. Der Pfad aus "runtime.path" muss auf
	 * Cobol-Runtime und ermittelte Programme zeigen
	 * 
	 * @throws RemoteException
	 */
	public CobolServerImpl() throws RemoteException{
		cvm = CVM.GET_INSTANCE();
		cvm.setErrorsOut(COBOL_RUNTIME_PATH + File.separatorChar + "java.err");
		cvm.setConfigFile(COBOL_RUNTIME_PATH + File.separatorChar + "cblconfi");
		co = new CALL_OPTIONS();
		
		// Schalte Debugging ein, falls Applikationsarguement gesetzt
		if(Boolean.parseBoolean(System.getProperty("debug"))){
			System.out.println("Cobol Debugging aktiviert");
			// Defaulteinstellung für c-debugger
			co.setOption("debug_method", "1");
		}
		
		// initialisiere Cobolumgebung
		cvm.initialize();
	}
	
	public CobolServerImpl(String registryHost, int registryPort) throws RemoteException{
		this.registryHost = registryHost;
		this.registryPort = registryPort;
		cvm = CVM.GET_INSTANCE();
		cvm.setErrorsOut(COBOL_RUNTIME_PATH + File.separatorChar + "java.err");
		cvm.setConfigFile(COBOL_RUNTIME_PATH + File.separatorChar + "cblconfi");
		co = new CALL_OPTIONS();
		
		// Schalte Debugging ein, falls Applikationsarguement gesetzt
		if(Boolean.parseBoolean(System.getProperty("debug"))){
			System.out.println("Cobol Debugging aktiviert");
			// Defaulteinstellung für c-debugger
			co.setOption("debug_method", "1");
		}
		
		// initialisiere Cobolumgebung
		cvm.initialize();
		
	}

	/* (non-Javadoc)
	 * @see de.pridanex.cobolserver.CobolServer#callProgram(java.lang.String, java.lang.Object[], java.lang.String, boolean)
	 * 
	 * Standardeinstieg für das Ausführen von Programmen in der Runtime. Caller stellt sicher, dass
	 * Parameter korrekt übergeben werden
	 */
	@Override
	public CobolReturn callProgram(String program, Object[] params, String metaString, boolean autoCancel) throws CobolServerException{
		CobolReturn cobolReturn = new CobolReturn();
		
		if(params == null) params = new Object[0];
		
		
		System.out.println("Aufruf von " + program + " mit " + params.length + "parametern");
		
		// Ausgabe aller Parameter auf der Konsole
		if(Boolean.parseBoolean(System.getProperty("debug"))){
			System.out.println("Ausgabe der Parameter: ");
			for (int i = 0; i < params.length; i++) {
				System.out.println("Parameter " + i + ": " + params[i]);
			}
		}
		
		Object[] _params = new Object[params.length + 1];
		_params[0] = new CobolString(100, metaString).toString().getBytes(StandardCharsets.ISO_8859_1);
		int status = 0;
		
		try {
			// generiere Parameterliste aus den gelieferten Objekten
			for (int i = 0; i < params.length; i++) {
				if(params[i] instanceof String){
					String str = (String)params[i];
					_params[i + 1] = str.getBytes("ISO8859-1");
				}else{
					_params[i + 1] = params[i];
				}
			}
			// versuche das gewünschte Programm auszuführen
			status = cvm.callProgram(program, _params, co);
			
			if(autoCancel){
				cancelProgram(program);
			}
			
			System.out.println("Aufruf abgeschlossen. Returncode: '" + status + "' Cobol-Meldung: '" + new String((byte[])_params[0], StandardCharsets.ISO_8859_1) + "'");
			
			// kopiere alle geänderten Parameter zurück in die übergebene Liste
			for (int i = 0; i < params.length; i++) {
				if(params[i] instanceof String){
					params[i] = new String((byte[])_params[i + 1], "ISO8859-1").replaceAll("\u0000+$", "");
				}else{
					params[i] = _params[i + 1];
				}
			}
			
			
		} catch (UnsupportedEncodingException e) {
			throw new CobolServerException(true, -2, "UnsupportedEncodingException: " + e.getLocalizedMessage());
		} catch (RemoteException e) {
			throw new CobolServerException(true, -3, e);
		}

		
		cobolReturn.setParams(params);
		if(status == 0){
			String cobolRet = new String((byte[])_params[0], StandardCharsets.ISO_8859_1);
			
			// Parse den übergebenen Statusstring
			if(cobolRet.length() < 2){
				throw new CobolServerException(true, -1, "Das DMS lieferte keinen Statuscode zurück");
			}
			// Hier endet der technische Teil. Alle relevanten Informationen, die über ein Statuscode hinausgehen, müssen
			// über '_params' weitergeleitet werden
			status = Integer.parseInt(cobolRet.substring(0, 2));
			if(status == 0){
				String returnString = cobolRet.substring(2).trim();
				if("".equals(returnString)){
					returnString = null;
				}
				cobolReturn.setReturnString(returnString);
				return cobolReturn;
			}else{
				throw new CobolServerException(false, status, cobolRet.substring(2));
			}
			
		}else{
			throw new CobolServerException(true, status, cvm.getLastErrorMsg());
		}
	}
	
	/* (non-Javadoc)
	 * @see de.pridanex.cobolserver.CobolServer#cancelProgram(java.lang.String)
	 */
	@Override
	public void cancelProgram(String program) throws RemoteException, CobolServerException {
		System.out.println("Aufruf von CANCEL für " + program);
		cvm.cancelProgram(program);
	}
	
	@Override
	public void startNewServer(String serverName, String recallHost, int recallPort) throws RemoteException, CobolServerException{
		if(registryHost == null) throw new CobolServerException(false, -1, "Dies ist keine Masterinstanz und kann daher keine neuen externen Instanzen erzeugen");
		
		// Erzeuge neue Instanz des CobolServers
		System.out.println("Ein neuer externe CobolServer '" + serverName +"' wird erzeugt");
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separatorChar + "bin" + File.separatorChar + "java");
		cmd.add("-Druntime.path=" + CobolServerImpl.getCobolRuntimePath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("de.pridanex.cobolserver.Main");
		cmd.add("--registryPort");
		cmd.add(registryPort + "");
		cmd.add("--registryHost");
		cmd.add(this.registryHost);
		cmd.add("--bindingName");
		cmd.add(serverName);
		cmd.add("--recallHost");
		cmd.add(recallHost);
		cmd.add("--recallPort");
		cmd.add(recallPort+"");
		
		
		System.out.println(MessageFormat.format("Ein neuer Prozess wird gestartet. registryHost: {0}, registryPort: {1}, bindingName: {2}, recallHost: {3}, recallPort: {4}", this.registryHost, registryPort+"", serverName, recallHost, recallPort+""));
		
		ProcessBuilder processBuilder = new ProcessBuilder(cmd);
		processBuilder.redirectError(new File("externelCobolRuntime.err"));
		processBuilder.redirectOutput(new File("externelCobolRuntime.log"));
		
		try {
			processBuilder.start();
		} catch (IOException e) {
			e.printStackTrace();
			throw new CobolServerException(false, -1, e.getMessage());
		}
		
	}


	@Override
	public void shutdown() throws RemoteException {
		System.out.println("Server wird in 10 Sekunden herunter gefahren...");
		new Thread(){
			@Override
			public void run() {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					return;
				} finally{
					System.exit(0);
				}
			};
		}.start();
	}
}
