/*
 * Integration tests that run the built launcher JAR as a child JVM in a fresh temporary directory
 * and check its merged console output and exit code. Each test first copies target/launcher.jar
 * there. It may also build an app JAR with a bash script, then starts the launcher with the given
 * arguments and reads all of its output.
 */
package com.torrator.kkdystrack3.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KKDystrackLauncherIT {

	@TempDir
	Path dir;

	@BeforeEach
	void install() throws Exception {
		// Resolves symlinks, so the expected paths built from dir can match the real paths the
		// launched processes print.
		dir = dir.toRealPath();
		Files.copy(Paths.get("target/launcher.jar"), dir.resolve("launcher.jar"));
	}

	private void makeApp() throws Exception {
		// The build script must exit 0, or the test fails before launching.
		assertEquals(0, new ProcessBuilder("bash", "stubs/app.sh", dir + "/server.jar").inheritIO().start().waitFor());
	}

	private Process start(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("java", "-jar", dir + "/launcher.jar"));
		command.addAll(List.of(args));
		// Stderr is merged into stdout, so launcher error messages appear in the text the tests
		// read.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	private String finish(Process p, int exit) throws Exception {
		// Reads to end of stream before waitFor, so the child can never block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(exit, p.waitFor(), out);
		return out;
	}

	@Test
	void launchesAppWithItsProperties() throws Exception {
		makeApp();
		Files.writeString(dir.resolve("top.properties"), "top=1");
		Files.createDirectory(dir.resolve("conf"));
		Files.writeString(dir.resolve("conf/sub.properties"), "sub=2");
		String out = finish(start(), 0);
		assertTrue(out.contains("LAUNCHER COMMAND: \"java -Dspring.config.location=" + dir + "/conf/sub.properties," + dir + "/top.properties -jar server.jar\""), out);
		assertTrue(out.contains("dir: " + dir), out);
		assertTrue(out.contains(dir + "/conf/sub.properties: {sub=2}"), out);
		assertTrue(out.contains(dir + "/top.properties: {top=1}"), out);
	}

	@Test
	void debugLaunchWaitsForDebugger() throws Exception {
		makeApp();
		int port;
		// Binding port 0 picks a free port, which is released before the launcher claims it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Process p = start("-d", "" + port);
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String out = "";
		for (String line = ""; !line.contains("Listening for transport dt_socket at address: " + port); line = in.readLine()) {
			out += line + "\n";
		}
		assertTrue(out.contains("-agentlib:jdwp=transport=dt_socket,address=" + port + ",server=y,suspend=y"), out);
		try (Socket debugger = new Socket("localhost", port)) {
			// JDWP-Handshake is 14 bytes that the JVM echoes back. Completing it lets the
			// suspended app run and exit.
			debugger.getOutputStream().write("JDWP-Handshake".getBytes());
			assertEquals("JDWP-Handshake", new String(debugger.getInputStream().readNBytes(14)));
		}
		assertTrue(finish(p, 0).contains("app: server.jar"));
	}

	@Test
	void refusesMistakes() throws Exception {
		// No makeApp call here, so no app JAR exists.
		assertTrue(finish(start(), 1).contains("Launcher error: no app JAR files detected!"));
		assertTrue(finish(start("-d", "x"), 1).contains("USAGE: -d <port>"));
		assertTrue(finish(start("-D", "0"), 1).contains("Depug port must be positive integer"));
	}

}
