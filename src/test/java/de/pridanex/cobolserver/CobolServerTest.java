/*
 * Integration tests that start the master server once inside this JVM, with runtime.path pointing
 * at a temporary directory, and then call it over RMI on localhost port 2080. Each test writes
 * program files with program(). The first line of such a file supplies the status field: two
 * digits of status code followed by the status text. Loaded programs stay cached, so a rewritten
 * file only takes effect after a cancel. The static fields and the debug and registry.host system
 * properties are shared by every test.
 */
package de.pridanex.cobolserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Prüft die Aufrufe über RMI gegen den Masterserver dieser JVM (Runtime-Platzhalter aus stubs/)
 */
class CobolServerTest {
	
	/**
	 * Set once in startMaster and read by all tests.
	 */
	static Path runtime;
	static Registry registry;
	static CobolServer server;

	@BeforeAll
	static void startMaster() throws Exception {
		runtime = Files.createTempDirectory("runtime");
		// Program files written by program() are placed next to this empty cblconfi.
		Files.writeString(runtime.resolve("cblconfi"), "");
		System.setProperty("runtime.path", runtime.toString());
		// Without arguments, Main starts the master; masterNeedsRuntimePath covers the case where
		// runtime.path is missing.
		Main.main(new String[0]);
		registry = LocateRegistry.getRegistry("localhost", 2080);
		server = (CobolServer) registry.lookup("CobolServer");
	}
	
	static void program(String name, String line) throws Exception {
		// Only the first line counts; for example, "23Kunde existiert bereits" yields status 23
		// and the text that follows.
		Files.writeString(runtime.resolve(name), line + "\n");
	}
	
	/**
	 * Liefert, was der Aufruf auf System.out (err=false) oder System.err schreibt
	 */
	static String output(boolean err, Executable call) throws Throwable {
		PrintStream old = err ? System.err : System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush makes sure that everything the call prints is already in the buffer when
		// toString runs.
		if(err) System.setErr(new PrintStream(buffer, true)); else System.setOut(new PrintStream(buffer, true));
		try {
			call.execute();
		} finally {
			// Restores the stream even if the call throws, so later tests print normally again.
			if(err) System.setErr(old); else System.setOut(old);
		}
		return buffer.toString();
	}

	@Test
	void callReturnsParamsAndStatusText() throws Throwable {
		program("ok.cob", "00Kunde angelegt");
		byte[] bytes = {84, 83, 84, 32};
		// The log names the string as "Parameter 1", its zero-based index in this array, and the
		// array comes back equal to what was sent.
		Object[] params = {7, "Müller Straße ", bytes};
		CobolReturn[] ret = new CobolReturn[1];
		System.setProperty("debug", "true");
		String log = output(false, () -> ret[0] = server.callProgram("ok.cob", params, "META", false));
		// Clearing the property keeps the debug logging out of the other tests.
		System.clearProperty("debug");
		assertTrue(log.contains("Parameter 1: Müller Straße "), log);
		assertArrayEquals(new Object[]{7, "Müller Straße ", bytes}, ret[0].getParams());
		assertEquals("Kunde angelegt", ret[0].getReturnString());
		
		program("leer.cob", "00");
		// A bare "00" gives a null return string, not an empty one, and null params and meta are
		// accepted.
		assertNull(server.callProgram("leer.cob", null, null, false).getReturnString());
	}

	@Test
	void statusAndRuntimeErrors() throws Exception {
		program("fehler.cob", "23Kunde existiert bereits");
		CobolServerException e = assertThrows(CobolServerException.class, () -> server.callProgram("fehler.cob", new Object[]{1}, null, false));
		assertFalse(e.isTechnical());
		assertEquals(23, e.getStatus());
		// trim() is needed because the status field is padded with spaces to its full length.
		assertEquals("Kunde existiert bereits", e.getMessage().trim());
		
		// A missing program file is a technical error, and its message names the program.
		e = assertThrows(CobolServerException.class, () -> server.callProgram("fehlt.cob", null, null, false));
		assertTrue(e.isTechnical());
		assertTrue(e.getMessage().contains("fehlt.cob"), e.getMessage());
	}

	@Test
	void cancelReloadsProgram() throws Exception {
		program("cancel.cob", "00Eins");
		assertEquals("Eins", server.callProgram("cancel.cob", null, null, false).getReturnString());
		program("cancel.cob", "00Zwei");
		// Still "Eins", because the cached program is used and the rewritten file is ignored.
		assertEquals("Eins", server.callProgram("cancel.cob", null, null, false).getReturnString());
		server.cancelProgram("cancel.cob");
		// With true as the last argument, the program is dropped after the call, which is why
		// "Drei" is read without a further cancel.
		assertEquals("Zwei", server.callProgram("cancel.cob", null, null, true).getReturnString());
		program("cancel.cob", "00Drei");
		assertEquals("Drei", server.callProgram("cancel.cob", null, null, false).getReturnString());
	}

	@Test
	void masterNeedsRuntimePath() throws Exception {
		// Runs in a separate JVM without runtime.path, because the master exits with code 1 in
		// that case.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "de.pridanex.cobolserver.Main").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(1, p.waitFor());
		assertTrue(out.contains("runtime.path nicht angegeben. Aufruf abgebrochen!"), out);
	}

	@Test
	void parallelServerRecallsAndShutsDown() throws Throwable {
		program("ok.cob", "00Parallel");
		// The recall socket uses a free loopback port with a backlog of 1, and accept waits at
		// most 60 seconds.
		try(ServerSocket recall = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())){
			recall.setSoTimeout(60000);
			server.startNewServer("Parallel1", "127.0.0.1", recall.getLocalPort());
			try(Socket s = recall.accept()){
				// The new instance reports back only after it receives this "OK".
				s.getOutputStream().write("OK\r\n".getBytes());
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				assertEquals("enter CobolRuntime", in.readLine());
				assertEquals("CobolServer recall Parallel1", in.readLine());
			}
		}
		CobolServer parallel = (CobolServer) registry.lookup("Parallel1");
		assertEquals("Parallel", parallel.callProgram("ok.cob", null, null, false).getReturnString());
		// Only the master may start further instances.
		CobolServerException e = assertThrows(CobolServerException.class, () -> parallel.startNewServer("Parallel2", "127.0.0.1", 1));
		assertTrue(e.getMessage().startsWith("Dies ist keine Masterinstanz"));
		parallel.shutdown();
		// The test waits 11.5 seconds before the instance stops answering and the call fails with
		// a RemoteException.
		Thread.sleep(11500);
		assertThrows(RemoteException.class, () -> parallel.callProgram("ok.cob", null, null, false));
	}

	@Test
	void parallelServerArgumentErrors() throws Throwable {
		// The first array lacks bindingName, the second lacks recallPort, and the third has a
		// non-numeric registryPort.
		String[][] calls = {
				{"--registryPort", "2080", "--recallPort", "4000"},
				{"--registryPort", "2080", "--bindingName", "Fehler1"},
				{"--registryPort", "abc", "--bindingName", "Fehler2", "--recallPort", "4000"}};
		for (String[] args : calls) {
			// Main runs in this JVM, so each of these errors goes to System.err while the process
			// keeps running.
			String err = output(true, () -> Main.main(args));
			assertTrue(err.contains("Fehler bei der Argumentenübergabe: "), err);
		}
		// None of the rejected names may end up bound in the registry.
		List<String> bound = Arrays.asList(registry.list());
		assertFalse(bound.contains("Fehler1"));
		assertFalse(bound.contains("Fehler2"));
	}

	@Test
	void testClientCallsCreateCustomer() throws Throwable {
		System.setProperty("registry.host", "localhost");
		program("createCustomer.cob", "00Kunde angelegt");
		assertFalse(output(true, () -> TestCobolServer.main(new String[0])).contains("CobolServerException"));
		Files.delete(runtime.resolve("createCustomer.cob"));
		// Once the program file is deleted, the same client reports a CobolServerException.
		assertTrue(output(true, () -> TestCobolServer.main(new String[0])).contains("CobolServerException"));
	}
}
