/*
 * Checks the folder prefix that getSubdirFor gives a name: .upd names, also with .enc added, go to
 * Updater/, Updater.root goes to the base folder, and any other name, with or without an
 * extension, goes to Program/.
 */
package com.lanladex.updater;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UpdaterSettingsTest {

	@Test
	public void subdirFollowsExtensionOfPlainName() {
		assertEquals("Program/", UpdaterSettings.getSubdirFor("a.jar"));
		assertEquals("Program/", UpdaterSettings.getSubdirFor("swt-win32-3346.dll"));
		assertEquals("Program/", UpdaterSettings.getSubdirFor("README"));
		assertEquals("Updater/", UpdaterSettings.getSubdirFor("FileList.upd"));
		assertEquals("Updater/", UpdaterSettings.getSubdirFor("FileList.upd.enc"));
		assertEquals("", UpdaterSettings.getSubdirFor("Updater.root"));
	}
}
