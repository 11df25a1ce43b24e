/*
 * Counts announced and completed work and reports each change to a progress window or, when there
 * is none, to standard output. The downloader announces work and then reports progress, and the
 * window reads the percentage and status text back from here.
 */
package com.lanladex.updater.gui;

public class ProgressFacade {

	private long work = 0L;

	private long completed = 0L;

	private boolean enableGui = false;

	private ProgressIndicator indicator;

	public ProgressFacade(ProgressIndicator indicator, boolean enableGui) {
		this.indicator = indicator;
		this.enableGui = enableGui;
	}

	public void initialize() {
		if (this.enableGui) {
			initBar();
		}
		else {
			System.out.println("Updating items...");
		}
	}

	private void initBar() {
		this.indicator.open();
	}

	/**
	 * With an indicator, this only requests focus; without one, it just sets the flag.
	 */
	public void enableGui() {
		if (this.indicator != null) {
			this.indicator.grabFocus();
		}
		else {
			this.enableGui = true;
		}
	}

	public void notifyAlreadyDownloaded(String name) {
		this.completed++;
		notifyBar();
	}

	public void notifyDownloading(String name) {
		notifyBar();
	}

	public synchronized void notifyDownloadCompleted(String name) {
		this.completed++;
		notifyBar();
	}

	/**
	 * Drops the indicator after closing it, so later notices print to the console instead.
	 */
	public void notifyFinished() {
		if (this.indicator != null) {
			this.indicator.close();
			this.indicator = null;
		}
	}

	public int getProgressPercent() {
		// The result is clamped to 0..100 and is 0 while no work has been announced. Example: 30
		// of 120 completed gives 25.
		return Math.min(100, Math.max(0, (int) (this.work == 0L ? 0L : (this.completed * 100L / this.work))));
	}

	public String getProgressPercentString() {
		return getProgressPercent() + "%";
	}

	private void notifyBar() {
		if (this.indicator != null) {
			this.indicator.notifyUpdate();
		}
		else {
			System.out.println(getStatusText());
		}
	}

	public String getStatusText() {
		return getProgressPercentString() + " complete.";
	}

	public String getTitle() {
		return "Updating Lanladex (Closed Alpha)...";
	}

	public synchronized void worked(long amount) {
		assert amount >= 0;
		this.completed += amount;
		// Keeps completed at or below the announced total. The per-file counters above do not cap
		// it, so the percentage clamp still matters.
		this.completed = Math.min(this.completed, this.work);
		if (this.indicator != null) {
			this.indicator.notifyUpdate();
		}
	}

	public void announceWork(long workEstimate) {
		this.work += workEstimate;
	}
}
