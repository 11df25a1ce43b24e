/*
 * Starts DownloadServer on a free port once for the class and points the updater at it and at an
 * install folder through system properties. Before each test, the install folder is emptied. Each
 * test publishes a project under its own name and password, runs Updater.launch in-process with
 * -silent, and checks the files in Program/ and Updater/, the stamps in LocalVersions.upd, and the
 * captured standard output.
 */
package com.lanladex.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanladex.stubs.DownloadServer;
import com.lanladex.updater.version.LocalVersionStorage;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The updater as the starter runs it, against the stand-in download server on 127.0.0.1. */
public class UpdaterTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static HttpServer server;
	static File base, served, files;

	@BeforeClass
	public static void startServer() throws Exception {
		served = tmp.newFolder("served");
		files = tmp.newFolder("files");
		base = tmp.newFolder("install");
		server = DownloadServer.serve(served, 0);
		// read once, when UpdaterSettings loads
		System.setProperty("lanladex.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		System.setProperty("lanladex.basedir", base.getPath() + "/");
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void emptyInstall() throws Exception {
		Files.walk(base.toPath()).sorted(Collections.reverseOrder()).map(p -> p.toFile()).filter(f -> !f.equals(base)).forEach(File::delete);
		new File(base, "Program").mkdirs();
		new File(base, "Updater").mkdirs();
	}

	static File file(String name, String content) throws Exception {
		File f = new File(files, name);
		Files.writeString(f.toPath(), content);
		return f;
	}

	static String read(String path) throws Exception {
		return Files.readString(new File(base, path).toPath());
	}

	/**
	 * Swaps System.out for an autoflushing buffer and restores it in finally, even when launch
	 * throws, so later tests print normally.
	 */
	static String update(String project, String pw) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			new Updater().launch(new String[] { "-project", project, pw, "-silent" });
		}
		finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	public void updateFetchesListedFilesAndRemovesUnlisted() throws Exception {
		File a = file("a.jar", "library a");
		File b = file("b.txt", "encrypted b");
		DownloadServer.publish(served, "Console", "secret", 4, Arrays.asList(a), Arrays.asList(b));
		// old.jar is not listed and is expected to be removed; LanladexStarter.jar is not listed
		// either, but is expected to survive.
		Files.writeString(new File(base, "Program/old.jar").toPath(), "old");
		Files.writeString(new File(base, "Program/LanladexStarter.jar").toPath(), "starter");

		String out = update("Console", "secret");
		assertTrue(out, out.contains("Updating items...") && out.contains("100% complete."));
		assertEquals("library a", read("Program/a.jar"));
		// b is published encrypted as b.txt.enc, but it must arrive decrypted under its plain
		// name.
		assertEquals("encrypted b", read("Program/b.txt"));
		assertFalse(new File(base, "Program/old.jar").exists());
		assertEquals("starter", read("Program/LanladexStarter.jar"));
		LocalVersionStorage stamps = new LocalVersionStorage(base + "/Updater/LocalVersions.upd");
		assertEquals(4, stamps.getLocalVersion());
		assertEquals(a.lastModified(), stamps.getStamp("a.jar"));
		assertEquals(b.lastModified(), stamps.getStamp("b.txt"));

		// nothing new published: nothing is fetched again
		Files.writeString(new File(base, "Program/a.jar").toPath(), "changed here");
		update("Console", "secret");
		assertEquals("changed here", read("Program/a.jar"));
	}

	@Test
	public void wrongPasswordFetchesNothing() throws Exception {
		DownloadServer.publish(served, "Closed", "secret", 1, Arrays.asList(file("c.jar", "c")), Collections.emptyList());
		// With the wrong password, Program stays empty and no file list is written.
		update("Closed", "guess");
		assertArrayEquals(new String[0], new File(base, "Program").list());
		assertFalse(new File(base, "Updater/FileList.upd").exists());
	}

	@Test
	public void repairDeletesFileListAndStamps() throws Exception {
		DownloadServer.publish(served, "Repair", "secret", 2, Arrays.asList(file("r.jar", "r")), Collections.emptyList());
		update("Repair", "secret");
		assertTrue(new File(base, "Updater/FileList.upd").exists());
		// repair removes the file list and the stamps but keeps the fetched program files.
		new Updater().repair();
		assertFalse(new File(base, "Updater/FileList.upd").exists());
		assertFalse(new File(base, "Updater/LocalVersions.upd").exists());
		assertTrue(new File(base, "Program/r.jar").exists());
	}
}
