/*
 * Tests three rules of the starter inside the test JVM. It checks which files
 * LanladexClassLoader.initClassPath returns, that ThreadKiller.killAllThreads ends a thread that
 * swallows interrupts, and that ApplicationWrapper calls main on a class that has no launch method
 * and then reports no restart.
 */
package com.lanladex.starter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StarterRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void classPathIsTheFoldersJarsLessExcludedOrTheOneJar() throws Exception {
		// "LanladexUpdater.jar" and "icons.jar" are passed as exclusions and notes.txt is not a
		// jar, so only a.jar, b.jar and Icons.jar are expected; the last shows the test expects
		// the exclusion to match case-sensitively.
		for (String name : new String[] { "a.jar", "b.jar", "LanladexUpdater.jar", "icons.jar", "notes.txt", "Icons.jar" }) {
			tmp.newFile(name);
		}
		HashSet<URL> expected = new HashSet<URL>();
		for (String name : new String[] { "a.jar", "b.jar", "Icons.jar" }) {
			expected.add(new File(tmp.getRoot(), name).toURI().toURL());
		}
		// Compared as sets, so the order of the returned URLs does not affect the assertion.
		assertEquals(expected, new HashSet<URL>(Arrays.asList(
				LanladexClassLoader.initClassPath(tmp.getRoot().getPath(), "LanladexUpdater.jar", "icons.jar"))));
		// A path that names a jar instead of a folder gives a one-element array with that jar's
		// URL, although the file does not exist.
		File jar = new File(tmp.getRoot(), "missing.jar");
		assertArrayEquals(new URL[] { jar.toURI().toURL() }, LanladexClassLoader.initClassPath(jar.getPath()));
	}

	@Test(timeout = 30000)
	public void threadKillerStopsAThreadThatIgnoresInterrupts() throws Exception {
		final boolean[] alive = new boolean[1];
		// The stubborn thread is created inside this thread, so it joins the "Our threads" group,
		// and the killer is also called from inside that group.
		Thread starter = new Thread(new ThreadGroup("Our threads"), () -> {
			// Swallows each InterruptedException and loops again, so an interrupt alone cannot end
			// this thread.
			Thread stubborn = new Thread(() -> {
				for (;;) {
					try {
						Thread.sleep(10);
					}
					catch (InterruptedException e) {
					}
				}
			});
			stubborn.start();
			try {
				new ThreadKiller(100, 200, 60000).killAllThreads();
			}
			catch (InterruptedException e) {
			}
			alive[0] = stubborn.isAlive();
		});
		starter.start();
		starter.join();
		assertFalse(alive[0]);
	}

	/**
	 * Has only a static main and no launch method; it keeps its arguments in a static field so the
	 * test can read them.
	 */
	public static class MainOnly {
		static String[] args;

		public static void main(String[] args) {
			MainOnly.args = args;
		}
	}

	@Test
	public void applicationWithoutLaunchGetsMainAndNoRestart() throws Throwable {
		ApplicationWrapper application = new ApplicationWrapper(new MainOnly());
		String[] args = { "-class", MainOnly.class.getName() };
		application.launch(args, new byte[0]);
		assertArrayEquals(args, MainOnly.args);
		assertFalse(application.isRestart());
	}
}
