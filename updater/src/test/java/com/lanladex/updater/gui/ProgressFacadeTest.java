/*
 * With no indicator, 100 of 400 announced units give 25%; after 1000 more units, or 1100 of 400,
 * the test expects the percent held at 100 instead of 275.
 */
package com.lanladex.updater.gui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressFacadeTest {

	@Test
	public void percentIsCompletedOverAnnouncedWorkWithinZeroToHundred() {
		ProgressFacade facade = new ProgressFacade(null, false);
		assertEquals(0, facade.getProgressPercent());
		facade.announceWork(400);
		facade.worked(100);
		assertEquals("25% complete.", facade.getStatusText());
		facade.notifyDownloadCompleted("a.jar");
		facade.worked(1000);
		assertEquals(100, facade.getProgressPercent());
	}
}
