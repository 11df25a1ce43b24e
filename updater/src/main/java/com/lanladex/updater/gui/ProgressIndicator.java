/*
 * Shows the SWT progress window and bridges the downloader thread with the thread that owns the
 * display. readAndDispatch blocks its caller until open or close is requested, then builds the
 * window and runs the event loop until the shell is disposed; open and close wake it through this
 * object's monitor. Updates and focus requests from other threads are posted with asyncExec, and
 * close uses syncExec once the shell exists.
 */
package com.lanladex.updater.gui;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class ProgressIndicator {

	private ProgressFacade facade;

	Shell shell;
	private Label label;
	private Label task;
	private ProgressBar bar;

	/**
	 * Set by open and by close; readAndDispatch waits while both are false.
	 */
	private boolean open = false;
	private boolean close = false;

	Image icon;

	public void readAndDispatch() throws InterruptedException {
		synchronized (this) {
			// The loop guards against spurious wake-ups. A close that arrives before open means
			// the window is never built and shell stays null.
			while (!this.open && !this.close) {
				wait();
			}
			if (!this.close) {
				init();
			}
		}
		if (this.shell == null){
			// opening of GUI aborted
			return;
		}
		while (!this.shell.isDisposed()) {
			if (!this.shell.getDisplay().readAndDispatch()){
				this.shell.getDisplay().sleep();
			}
		}
		Display.getDefault().dispose();
	}

	public synchronized void open() {
		this.open = true;
		notifyAll();
	}

	/**
	 * Before init has run, this only flags the request so that a waiting readAndDispatch returns.
	 * Afterwards it closes the shell on the display thread, which disposes it and ends the event
	 * loop.
	 */
	public synchronized void close() {
		if (this.shell == null)
		{		
			this.close = true;
			notifyAll();
		}
		else{
			if (!Display.getDefault().isDisposed()){
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						// check again as it may have been disposed in the meantime
						if (ProgressIndicator.this.shell != null && !ProgressIndicator.this.shell.isDisposed()){
							ProgressIndicator.this.shell.close();
						}
					}
				});
			}
		}
	}

	private void init() {
		this.shell = new Shell(SWT.NONE);
		this.shell.setText("Lanladex Updater");
		this.shell.setLayout(new GridLayout(2, false));
		// The icon is read from this class's package; the dispose listener frees it together with
		// the shell.
		try (InputStream iconStream = getClass().getResourceAsStream("la_red_64.png")) {
			this.icon = new Image(this.shell.getDisplay(), iconStream);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		this.shell.setImage(this.icon);
		this.shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				ProgressIndicator.this.icon.dispose();
			}
		});

		this.label = new Label(this.shell, SWT.NONE);
		this.label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		this.label.setText(this.facade.getTitle());
		((GridData) this.label.getLayoutData()).horizontalIndent = 3;
		
		// The label field is reused. The title label stays in the shell, and this second label
		// shows the icon in the second column, spanning three rows.
		this.label = new Label(this.shell, SWT.NONE);
		this.label.setImage(this.icon);
		this.label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 3));

		this.bar = new ProgressBar(this.shell, SWT.NONE);
		this.bar.setMaximum(100);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		data.widthHint = 320;
		this.bar.setLayoutData(data);

		this.task = new Label(this.shell, SWT.NONE);
		this.task.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		((GridData) this.task.getLayoutData()).horizontalIndent = 3;

		this.shell.pack();
		// Fills the status text and bar before the window is positioned and shown.
		update();
		// Center on screen; aspect ratio cannot be any wider than 4:3
		Rectangle bounds = Display.getDefault().getClientArea();
		Point size = this.shell.getSize();
		// Example: a 2560x1080 client area is treated as 1440 wide, so the window is centred
		// within the left 1440 pixels.
		bounds.width = Math.min(bounds.width, 4 * bounds.height / 3);
		int offsetY = bounds.y + (bounds.height - size.y) / 2;
		int offsetX = bounds.x + (bounds.width - size.x) / 2;
		this.shell.setLocation(offsetX, offsetY);
		this.shell.open();
		this.shell.setActive();
	}

	/** Grabs the focus from another thread. */
	public void grabFocus() {
		if (this.shell != null) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					ProgressIndicator.this.shell.setFocus();
				}
			});
		}
	}

	/** Must be called from display thread. Will otherwise throw exception. */
	private void update() {
		if (!this.shell.isDisposed()) {
			this.task.setText(this.facade.getStatusText());
			this.bar.setSelection(this.facade.getProgressPercent());
		}
	}

	/** Asynchronous update */
	public void notifyUpdate() {
		// Calls made before the shell exists are dropped. Off the display thread, the method
		// reposts itself with asyncExec so that update runs on the display thread.
		if (this.shell != null) {
			if (Thread.currentThread().equals(Display.getDefault().getThread())) {
				if (!this.shell.isDisposed()) {
					update();
				}
			}
			else {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						notifyUpdate();
					}
				});
			}
		}
	}

	public void setFacade(ProgressFacade facade) {
		this.facade = facade;
	}

	/**
	 * Shows the window on its own: setting open directly skips the wait, and with no work
	 * announced the bar stays at 0%.
	 */
	public static void main(String[] args) throws InterruptedException {
		ProgressIndicator indicator = new ProgressIndicator();
		indicator.setFacade(new ProgressFacade(indicator, true));
		indicator.open = true;
		indicator.readAndDispatch();
	}
}
