/*
 * Points the updater at a port that was just freed, so the server cannot be reached, and checks
 * the info bytes it produces.
 */
package com.lanladex.updater;

import static org.junit.Assert.assertArrayEquals;

import java.net.ServerSocket;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdaterOfflineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unreachableServerGivesOfflineInfo() throws Exception {
		// Binding port 0 and then closing the socket yields a port number that nothing is
		// listening on at that moment.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("lanladex.server", "http://127.0.0.1:" + closed.getLocalPort() + "/");
		System.setProperty("lanladex.basedir", tmp.getRoot().getPath() + "/");
		Updater updater = new Updater();
		updater.launch(new String[] { "-project", "P", "pw", "-silent" });

		// format 2, local version 0, offline (2), project "P"
		byte[] expected = ByteBuffer.allocate(12).put((byte) 2).putInt(0).put((byte) 2).putInt(1).putChar('P').array();
		// 1 + 4 + 1 + 4 + 2 bytes gives the 12 allocated: format byte, version int, offline byte,
		// name length int, and one char.
		assertArrayEquals(expected, (byte[]) updater.getUpdaterInfo());
	}
}
