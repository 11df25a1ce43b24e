/*
 * Publishes two project versions with DownloadServer once for the whole class. Each test builds a
 * fresh install folder that holds only Updater/LanladexUpdater.jar, runs the starter in a child
 * java process pointed at the server by -Dlanladex.server, and asserts on the merged output and on
 * the files left behind. The text written to standard input decides how many runs happen: the
 * launched Lanladex reads one line per run and asks for a restart when that line is "restart".
 */
package com.lanladex.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.install4j.api.launcher.StartupNotification;
import com.lanladex.platform.Lanladex;
import com.lanladex.stubs.DownloadServer;
import com.lanladex.updater.Updater;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Runs the starter as a user does: a java process with only the starter's classes on its class
 * path, in an install folder, against the stand-in download server on 127.0.0.1.
 */
public class StarterTest {
	/**
	 * Shared by all tests; each call to install() makes a new subfolder, so tests do not see each
	 * other's files.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Each test gets 120 seconds; run reads until the child's output ends, so a child that never
	 * exits would otherwise hang the test.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);
	static final String APP = "com.lanladex.platform.Lanladex";
	static HttpServer server;
	static File swt, dll;

	@BeforeClass
	public static void publish() throws Exception {
		File served = tmp.newFolder("served");
		File graphics = tmp.newFolder("graphics");
		swt = new File(graphics, "swt.jar");
		// Copies the jar or class folder that SWT was loaded from.
		Files.copy(jarOf(SWT.class).toPath(), swt.toPath());
		dll = new File(graphics, "swt-win32-3346.dll");
		// The dll holds plain text; the tests only check that it is fetched and moved, never that
		// it loads.
		Files.writeString(dll.toPath(), "graphic library");
		List<File> none = Collections.emptyList();
		// LanladexPC version 3 holds only the application; LanladexTestPC version 4 adds swt.jar
		// and the dll. Both use the password "pw" and publish no encrypted files.
		DownloadServer.publish(served, "LanladexPC", "pw", 3, Arrays.asList(jarOf(Lanladex.class)), none);
		DownloadServer.publish(served, "LanladexTestPC", "pw", 4, Arrays.asList(jarOf(Lanladex.class), swt, dll), none);
		// Port 0 takes a free port, which run reads back through getAddress().getPort().
		server = DownloadServer.serve(served, 0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	static File jarOf(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	static File install() throws Exception {
		// Program stays empty, so the starter must fetch the application itself unless a test puts
		// files there.
		File dir = tmp.newFolder();
		new File(dir, "Program").mkdir();
		new File(dir, "Updater").mkdir();
		Files.copy(jarOf(Updater.class).toPath(), new File(dir, "Updater/LanladexUpdater.jar").toPath());
		return dir;
	}

	/** Runs java in dir; input goes to its standard input once a line holds waitFor (at once where null). */
	static String run(File dir, String waitFor, String input, String... args) throws Exception {
		// Uses the java binary of the running JVM, so the child runs on the same runtime.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Dlanladex.server=http://127.0.0.1:" + server.getAddress().getPort() + "/"));
		command.addAll(Arrays.asList(args));
		// Standard error is merged into the output, so stack traces such as ClassNotFoundException
		// appear in the returned text.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		try {
			StringBuilder out = new StringBuilder();
			BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()));
			OutputStream in = process.getOutputStream();
			// Starts with an empty line so that, when waitFor is null, the input is written before
			// the first read; this also gives the returned text a leading newline.
			for (String line = ""; line != null; line = lines.readLine()) {
				out.append(line).append('\n');
				if (in != null && (waitFor == null || line.contains(waitFor))) {
					in.write(input.getBytes());
					// Closing standard input makes the application see the end of input after the
					// given lines; setting in to null ensures the input is sent only once.
					in.close();
					in = null;
				}
			}
			process.waitFor();
			return out.toString();
		}
		finally {
			// Runs even when reading fails, so a child process never outlives its test.
			process.destroyForcibly();
		}
	}

	static String start(File dir, String input, String... args) throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList("-cp", jarOf(LanladexStarter.class).getPath(), LanladexStarter.class.getName()));
		all.addAll(Arrays.asList(args));
		return run(dir, null, input, all.toArray(new String[0]));
	}

	static int count(String text, String part) {
		// A limit of -1 keeps trailing empty parts, so n matches give n+1 parts; for example,
		// "xAyA" split on "A" gives ["x", "y", ""], which counts as 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void startFetchesAndStartsTheApplication() throws Exception {
		File dir = install();
		// The single "\n" ends the application after one run.
		String out = start(dir, "\n", "-class", APP, "-project", "LanladexPC", "pw", "-silent");
		assertTrue(out, out.contains("Lanladex info: format 2, version 3, online true, project LanladexPC"));
		assertTrue(new File(dir, "Program/Lanladex.jar").exists());
	}

	@Test
	public void skipUpdateStartsWithNoInfoAndFetchesNothing() throws Exception {
		File dir = install();
		Files.copy(jarOf(Lanladex.class).toPath(), new File(dir, "Program/Lanladex.jar").toPath());
		// With -skipUpdate, the application gets null info and no LocalVersions.upd is written, so
		// nothing was fetched.
		String out = start(dir, "\n", "-class", APP, "-project", "LanladexPC", "pw", "-silent", "-skipUpdate");
		assertTrue(out, out.contains("Lanladex info: none"));
		assertFalse(new File(dir, "Updater/LocalVersions.upd").exists());
	}

	@Test
	public void restartUpdatesAndStartsAgain() throws Exception {
		// The first run reads "restart" and the second reads the empty line, giving two runs that
		// each open the stamp storage and print the info, with one restart message between them.
		String out = start(install(), "restart\n\n", "-class", APP, "-project", "LanladexPC", "pw", "-silent");
		assertEquals(out, 2, count(out, "Opening local stamp storage"));
		assertEquals(out, 2, count(out, "Lanladex info: format 2, version 3, online true"));
		assertEquals(out, 1, count(out, "Restarting..."));
	}

	@Test
	public void updaterJarInProgramReplacesTheInstalledOne() throws Exception {
		File dir = install();
		File installed = new File(dir, "Updater/LanladexUpdater.jar");
		Files.copy(installed.toPath(), new File(dir, "Program/LanladexUpdater.jar").toPath());
		// The installed updater is made unusable. The test expects the starter to move the copy
		// from Program over it, leaving the full jar's length and no copy in Program.
		Files.writeString(installed.toPath(), "not a jar");
		String out = start(dir, "\n", "-class", APP, "-project", "LanladexPC", "pw", "-silent");
		assertTrue(out, out.contains("online true"));
		assertFalse(new File(dir, "Program/LanladexUpdater.jar").exists());
		assertEquals(jarOf(Updater.class).length(), installed.length());
	}

	@Test
	public void missingClassRepairsAndNoClassFails() throws Exception {
		File dir = install();
		// With an unknown class, the output shows ClassNotFoundException, the application is still
		// fetched, and both FileList.upd and LocalVersions.upd are gone afterwards.
		String out = start(dir, "\n", "-class", "com.lanladex.platform.Missing", "-project", "LanladexPC", "pw", "-silent");
		assertTrue(out, out.contains("ClassNotFoundException: com.lanladex.platform.Missing"));
		assertTrue(new File(dir, "Program/Lanladex.jar").exists());
		assertFalse(new File(dir, "Updater/FileList.upd").exists());
		assertFalse(new File(dir, "Updater/LocalVersions.upd").exists());

		// The same folder without -class stops with "No starting class specified".
		out = start(dir, "\n", "-project", "LanladexPC", "pw", "-silent");
		assertTrue(out, out.contains("No starting class specified"));
	}

	/** Needs an X display (xvfb-run in CI). */
	@Test
	public void graphicLibrariesInProgramTurnTheWindowOn() throws Exception {
		File dir = install();
		Files.copy(swt.toPath(), new File(dir, "Program/swt.jar").toPath());
		Files.copy(dll.toPath(), new File(dir, "Program/swt-win32-3346.dll").toPath());
		// Runs without -silent; with the graphic files placed in Program, the test expects them
		// moved to Updater and no "Updating items..." line printed.
		String out = start(dir, "\n", "-class", APP, "-project", "LanladexTestPC", "pw");
		assertTrue(new File(dir, "Updater/swt.jar").exists() && new File(dir, "Updater/swt-win32-3346.dll").exists());
		assertFalse(out, out.contains("Updating items..."));
		assertTrue(out, out.contains("Lanladex info: format 2, version 4, online true, project LanladexTestPC"));
	}

	@Test
	public void winStarterStartsTheApplicationAndPassesASecondStart() throws Exception {
		File dir = install();
		// Puts the starter, the StartupNotification class and the test classes for SecondStart on
		// the class path.
		String classPath = jarOf(LanladexStarter.class) + File.pathSeparator + jarOf(StartupNotification.class)
				+ File.pathSeparator + jarOf(SecondStart.class);
		// Standard input stays open until the second start is printed, so the application is still
		// inside launch when SecondStart hands "a b" to the listener; the "\n" then ends it.
		String out = run(dir, "Lanladex secondaryLaunch", "\n", "-Dlanladex.basedir=" + dir + "/", "-cp", classPath,
				SecondStart.class.getName(), "-project", "LanladexPC", "pw", "-silent");
		assertTrue(out, out.contains("Lanladex info: format 2, version 3, online true, project LanladexPC"));
		// The command line "a b" arrives split into two arguments.
		assertTrue(out, out.contains("Lanladex secondaryLaunch [a, b]"));
	}
}
