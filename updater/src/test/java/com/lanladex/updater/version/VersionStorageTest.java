/*
 * Checks that LocalVersionStorage keeps stamps and the version across save and reload, that it
 * reads a file holding only a bare HashMap of stamps, and that UpdaterLatch.await rethrows a
 * download's failure.
 */
package com.lanladex.updater.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersionStorageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void stampsAndVersionSurviveSaveAndReload() throws Exception {
		String path = tmp.getRoot() + "/LocalVersions.upd";
		LocalVersionStorage storage = new LocalVersionStorage(path);
		storage.setStamp("a.jar", 42L);
		storage.setVersion(7);
		storage.save();
		LocalVersionStorage reloaded = new LocalVersionStorage(path);
		assertEquals(42L, reloaded.getStamp("a.jar"));
		// A name with no stamp reads as 0 and does not throw.
		assertEquals(0L, reloaded.getStamp("b.jar"));
		assertEquals(7, reloaded.getLocalVersion());
	}

	@Test
	public void storageWithoutVersionReadsAsVersionZeroWithStampsByFileName() throws Exception {
		File old = tmp.newFile("LocalVersions.upd");
		HashMap<String, Long> stamps = new HashMap<String, Long>();
		stamps.put("C:/Lanladex/Program/a.jar", 5L);
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(old));
		out.writeObject(stamps);
		out.close();
		LocalVersionStorage storage = new LocalVersionStorage(old.getPath());
		assertEquals(5L, storage.getStamp("a.jar"));
		assertEquals(0, storage.getLocalVersion());
	}

	@Test(timeout = 10000)
	public void latchAwaitThrowsTheFailureOfADownload() throws Exception {
		// Two tasks are counted: one completes and one fails, so await must not return normally.
		final UpdaterLatch latch = new UpdaterLatch(2);
		final IOException failure = new IOException("download failed");
		latch.pooledExecute(() -> latch.notifyCompleted());
		latch.pooledExecute(() -> latch.notifyFailed(failure));
		try {
			latch.await();
			fail("await returned after a failed download");
		}
		catch (IOException e) {
			// assertSame requires the very exception passed to notifyFailed, not a wrapper.
			assertSame(failure, e);
		}
	}
}
