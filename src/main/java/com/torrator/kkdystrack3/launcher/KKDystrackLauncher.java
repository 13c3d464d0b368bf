package com.torrator.kkdystrack3.launcher;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/*
 * Launches either the client or the server, depending on what JAR is located in the directory
 */
public class KKDystrackLauncher {

	public static void main(String[] args) throws Exception {
		List<String> command = new ArrayList<>();
		
		// try to parse out a debug port
		int debugPort = -1;
		{
			int debugArgIdx;
			// Flag match ignores case, so "-D" also works; the port is the argument right after
			// the flag, and a missing or non-numeric one falls into the usage error.
			if ((debugArgIdx = Arrays.asList(args).stream().map(s -> s.toLowerCase()).collect(Collectors.toList()).indexOf("-d")) >= 0) {
				try {
					debugPort = Integer.parseInt(args[debugArgIdx + 1]);
					if (debugPort <= 0) {
						System.err.println("Depug port must be positive integer");
						System.exit(1);
					}
				}
				catch (Exception e) {
					System.err.println("USAGE: -d <port>");
					System.exit(1);
				}
			}
		}
		
		// detect what jar is available
		File instDir = new File(KKDystrackLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile().getAbsoluteFile();
		File appJar = null;
		try {
			// If both client.jar and server.jar are present, whichever listFiles returns first is
			// launched; listing order is not defined.
			appJar = instDir.listFiles(KKDystrackLauncher::isAppJar)[0];
		}
		catch (IndexOutOfBoundsException e) {
			System.err.println("Launcher error: no app JAR files detected! Are they named correctly?");
			System.exit(1);
		}
		
		// recursively find any .properties files and compose a comma-separated string of their paths
		List<File> propFiles = recursiveListFile(KKDystrackLauncher::isPropFile, instDir);
		String propFilePaths =
				propFiles.stream()
				.map(file -> file.getPath().replace('\\', '/'))
				.collect(Collectors.joining(","));
		
		// assemble command and execute launcher
		command.add("java");
		command.add(String.format("-Dspring.config.location=%s", propFilePaths));
		
		if (debugPort > 0) {
			// suspend=y makes the child JVM wait until a debugger attaches.
			String debugStr = "-agentlib:jdwp=transport=dt_socket,address=%d,server=y,suspend=y";
			command.add(String.format(debugStr, debugPort));
		}
		
		command.add("-jar");
		// Only the bare name is passed, which resolves because the child process runs with instDir
		// as its working directory.
		command.add(appJar.getName());
		System.out.println("LAUNCHER COMMAND: \"" + command.stream().collect(Collectors.joining(" ")) + "\"");
		ProcessBuilder pb = new ProcessBuilder(command).inheritIO().directory(instDir);
		Process p = pb.start();
		// Output is inherited, and the launcher stays alive until the app exits, then exits with its status.
		System.exit(p.waitFor());
		
	}
	
	private static boolean isAppJar(File f) {
		String name = f.getName().toLowerCase();
		if (f.isFile() && (name.equals("client.jar") || name.equals("server.jar"))) return true;
		return false;
	}
	
	private static boolean isPropFile(File f) {
		if (f.getName().matches(".*\\.properties") && f.isFile()) return true;
		return false;
	}
	
	/**
	 * Depth-first: files in subdirectories are listed before the root's own matches, so deeper
	 * properties files come earlier in the joined list. A root that is not a directory makes
	 * listFiles return null.
	 */
	private static List<File> recursiveListFile(FileFilter filter, File root) {
		List<File> ret = new LinkedList<>();
		if (root.isDirectory()) {
			for (File child : root.listFiles(File::isDirectory)) {
				ret.addAll(recursiveListFile(filter, child));
			}
		}
		ret.addAll(Arrays.asList(root.listFiles(filter)));
		
		return ret;
	}
	
}
