/*
 * Runs the SWT window on the test thread through readAndDispatch while a worker thread drives the
 * facade. The worker reads the window's title, bar and label through Display.syncExec and calls
 * notifyFinished in finally, so the dispatch loop ends and the shell is disposed even when the
 * worker is interrupted.
 */
package com.lanladex.updater.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.junit.Test;

/** Needs an X display (xvfb-run in CI). */
public class ProgressIndicatorTest {

	@Test(timeout = 60000)
	public void windowFollowsFacadeAndClosesWhenFinished() throws Exception {
		final ProgressIndicator indicator = new ProgressIndicator();
		final ProgressFacade facade = new ProgressFacade(indicator, true);
		indicator.setFacade(facade);
		final String[] seen = new String[3];
		Thread work = new Thread(() -> {
			try {
				facade.announceWork(200);
				facade.initialize();
				// The shell is created on the window thread after initialize, so the worker waits
				// for it before reading.
				while (indicator.shell == null) {
					Thread.sleep(10);
				}
				// 50 of the 200 announced units gives the expected 25 on the bar and in the label.
				facade.worked(50);
				Display.getDefault().syncExec(() -> {
					Control[] children = indicator.shell.getChildren();
					seen[0] = indicator.shell.getText();
					// Picks the controls by position, so the test depends on the order in which
					// the indicator adds its children.
					seen[1] = String.valueOf(((ProgressBar) children[2]).getSelection());
					seen[2] = ((Label) children[3]).getText();
				});
			}
			catch (InterruptedException e) {
			}
			finally {
				facade.notifyFinished();
			}
		});
		work.start();
		// Blocks until notifyFinished ends the window; the join that follows then makes seen safe
		// to read.
		indicator.readAndDispatch();
		work.join();
		assertEquals("Lanladex Updater", seen[0]);
		assertEquals("25", seen[1]);
		assertEquals("25% complete.", seen[2]);
		assertTrue(indicator.shell.isDisposed());
	}
}
