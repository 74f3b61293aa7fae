package de.pridanex.cobolserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Startet einen MasterCobolServer falls keine Parameter übergeben werden. Verbindet
 * sich mit dem Master und startet parallele Instanzen mit den gelieferten Parametern.
 * 
 * Benötigte Parameter: 
 * --registryPort {registryPort des Masters}
 * --registryHost {registryHost des Masters}
 * --bindingName {Objektname des Stubs im Registry}
 * --recallHost {Host, bei dem der OK an den Master gemeldet werden soll}
 * --recallPort {Port für Host um OK an Master zu melden}
 *
 */
public class Main {
	
	public static void main(String[] args) {
		if(System.getProperty("runtime.path") == null){
			System.out.println("runtime.path nicht angegeben. Aufruf abgebrochen!");
			System.exit(1);
		}
		if(args.length == 0){
			// starte Masterserver
			startMasterServer();
		}else{
			
			Properties prop = new Properties();
			for (int i = 0; i < args.length; i++) {
				if(i<args.length-1 && args[i].length() > 2 && args[i].startsWith("--") && !args[i].equals("")){
					String s = args[i].substring(2);
					prop.setProperty(s, args[++i]);
				}
			}
			
			try {
				int registryPort = Integer.parseInt(prop.getProperty("registryPort", "0"));
				int recallPort = Integer.parseInt(prop.getProperty("recallPort", "0"));
				String bindingName = prop.getProperty("bindingName", "");
				String recallHost = prop.getProperty("recallHost", "localhost");
				String registryHost = prop.getProperty("registryHost", "localhost");
				
				if(registryPort <= 0 || recallPort <= 0 || "".equals(bindingName)){
					System.err.println("Fehler bei der Argumentenübergabe: Einer der Parameter wurde nicht angegeben");
					return;
				}
				
				// Starte einen anderen Server. Masterinstanz muss schon laufen
				startParallelServer(registryHost, registryPort, bindingName, recallHost, recallPort);
				
			} catch (NumberFormatException e) {
				System.err.println("Fehler bei der Argumentenübergabe: " + e.getLocalizedMessage());
				return;
			}
		}
	}
	
	/**
	 * Registriere StubImplementierung im Masterregistry
	 */
	private static void startMasterServer(){
		try {
			Registry reg = LocateRegistry.createRegistry(2080);
			CobolServerImpl server = new CobolServerImpl("localhost", 2080);
			reg.bind("CobolServer", server);
			System.out.println("Masterserver wurde gestartet");
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (AlreadyBoundException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Registriert eine parallele Instanz im Registry des Masters und meldet dies an den recallHost.
	 * 
	 * @param registryHost
	 * @param registryPort
	 * @param bindingName
	 * @param recallHost
	 * @param recallPort
	 */
	private static void startParallelServer(String registryHost, int registryPort, String bindingName, String recallHost, int recallPort){
		try {
			System.out.println(MessageFormat.format("Ein neuer paralleler Server wird gestartet. registryHost: {0}, registryPort: {1}, bindingName: {2}, recallHost: {3}, recallPort: {4}", registryHost, registryPort+"", bindingName, recallHost, recallPort+""));
			Registry reg = LocateRegistry.getRegistry(registryHost, registryPort);
			CobolServerImpl server = new CobolServerImpl();
			reg.bind(bindingName, server);
			
			Socket s = new Socket(recallHost, recallPort);
			PrintWriter out = new PrintWriter(s.getOutputStream());
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			
			in.readLine(); // Okay von Server bekommen
			out.print("enter CobolRuntime\r\n");
			out.flush();
			
			out.print("CobolServer recall " + bindingName + "\r\n");
			out.flush();
			
			out.close();
			s.close();
		} catch (RemoteException e) {
			// Nicht mehr erreichbar, daher auch kein recall an Master
			e.printStackTrace();
			System.exit(1);
		} catch (AlreadyBoundException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
