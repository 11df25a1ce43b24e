/*
 * Runs one update. It copies the graphic libraries into the updater folder and adds that folder to
 * the class loader, then reads the version root from the server, checks the password and, if local
 * versions are behind, brings the file list up to date. With a GUI, the download runs on its own
 * thread while the calling thread drives the progress window; without one, it runs inline and
 * prints progress. Failures only clear the online flag, which getUpdaterInfo reports.
 */
package com.lanladex.updater;

import com.lanladex.updater.gui.ProgressFacade;
import com.lanladex.updater.gui.ProgressIndicator;
import com.lanladex.updater.util.UpdaterInfo;
import com.lanladex.updater.util.Util;
import com.lanladex.updater.version.LocalVersionStorage;
import com.lanladex.updater.version.RootElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.swt.widgets.Display;

public class Updater {

	public static final String UPDATER_JAR = "LanladexUpdater.jar";

	private ProjectInfo info;

	ProgressFacade progressFacade;

	LocalVersionStorage localVersionStorage = new LocalVersionStorage();

	/**
	 * Cleared on any failure in update, including an IOException on the updater thread, and read
	 * back by getUpdaterInfo.
	 */
	boolean online = true;

	public void launch(String[] args) {
		// Requires -project followed by a name and a password.
		String[] project = getArg(args, "-project", 2);
		// The -silent flag takes no values and turns the GUI off.
		boolean showGui = getArg(args, "-silent", 0) == null;
		update(project[0], project[1], showGui);
	}

	public void secondaryLaunch(String[] args) {
		// Only has an effect once update has created the facade.
		if (this.progressFacade != null) {
			this.progressFacade.enableGui();
		}
	}

	/** Deletes the file list & version storage */
	public void repair() {
		getFile(UpdaterSettings.FILELIST_ELEM).delete();
		getFile(UpdaterSettings.LOCAL_STAMPS).delete();
	}

	/**
	 * Returns the num arguments after the first match of arg, an empty array when num is 0 and the
	 * flag is present, or null when the flag is absent or too few values follow. Example:
	 * {"-project","A","pw"} with num 2 gives {"A","pw"}.
	 */
	private String[] getArg(String[] args, String arg, int num) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals(arg)) {
				if (i + num < args.length) {
					String[] params = new String[num];
					System.arraycopy(args, i + 1, params, 0, num);
					return params;
				}
				else
					return null;
			}
		}
		return null;

	}

	public void update(final String project, String pw, boolean showGui) {
		try {
			this.info = new ProjectInfo(project, pw);
			// On Mac OS X nothing is copied or loaded. Any grab failure switches the GUI off for
			// the rest of the run, including the final display disposal.
			if (!System.getProperty("os.name").startsWith("Mac OS X") && showGui){
				for (String fileName : this.info.getGraphicLibraryNames()) {
					try {
						grab(fileName);
					}
					catch (IOException e) {
						e.printStackTrace();
						showGui = false;
					}
				}
				if (showGui) // keep this after grab
					loadGraphicLibs();
			}

			// check if we need to update

			final RootElement rootElem = RootElement.readFromServer();
			UpdaterSettings.setVersion(rootElem.getVersion());
			rootElem.checkPassword(this.info.getPassword());

			if (!rootElem.isUpToDate(this.localVersionStorage)) {
				if (showGui){ // gui
					final ProgressIndicator indicator = new ProgressIndicator();
					this.progressFacade = new ProgressFacade(indicator, showGui);
					indicator.setFacade(this.progressFacade);
					// Downloads run here so the calling thread is free to run the SWT event loop
					// in readAndDispatch. notifyFinished in finally closes the window, so that
					// loop ends even when the download fails.
					Thread updaterThread = new Thread("Updater") {
						@Override
						public void run() {
							try {
								rootElem.ensureFileListUptoDate(Updater.this.localVersionStorage, Updater.this.progressFacade);
								Updater.this.localVersionStorage.save();
							}
							catch (IOException e) {
								Updater.this.online = false;
							}
							catch (ClassNotFoundException e) {
								throw new RuntimeException(e);
							}
							catch (InterruptedException e) {
							}
							finally {
								Updater.this.progressFacade.notifyFinished();
							}
						}
					};
					updaterThread.start();
					indicator.readAndDispatch();
				}
				else { // command line
					this.progressFacade = new ProgressFacade(null, showGui);
					rootElem.ensureFileListUptoDate(this.localVersionStorage, this.progressFacade);
					this.localVersionStorage.save();
				}
			}

		}
		catch (IOException e) {
			this.online = false;
		}
		catch (Throwable t) {
			this.online = false;
			t.printStackTrace();
		}
		finally {
			// Runs after readAndDispatch has returned on the GUI path, and also when no update was
			// needed.
			if (showGui){ // gui
				Display.getDefault().dispose();
			}
		}
	}

	public Object getUpdaterInfo() {
		// Serialises the local version, the online flag and the project name; info exists only
		// after update has run.
		return new UpdaterInfo(this.localVersionStorage.getLocalVersion(), this.online, this.info.getProject()).getBytes();
	}

	/**
	 * Calls addPath(String, String[]) by reflection on the loader that loaded this class, passing
	 * the updater folder and the updater jar name. Any reflective failure, including a loader
	 * without that method, becomes a RuntimeException.
	 */
	private void loadGraphicLibs() {
		try {
			Object[] params = { UpdaterSettings.getLocalDir() + UpdaterSettings.UPDATER_DIR,
					new String[] { UPDATER_JAR } };
			Object lanladexLoader = this.getClass().getClassLoader();
			Class c = lanladexLoader.getClass();
			Method method = c.getMethod("addPath", params[0].getClass(), params[1].getClass());
			method.invoke(lanladexLoader, params);
		}
		catch (SecurityException e) {
			throw new RuntimeException(e);
		}
		catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		}
		catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
		catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the local path from the subfolder the extension maps to, e.g. FileList.upd resolves
	 * to the base dir plus Updater/.
	 */
	private File getFile(String elem) {
		String path = UpdaterSettings.getLocalDir() + UpdaterSettings.getSubdirFor(elem) + elem;
		return new File(path);
	}

	/**
	 * Copies a file from Program/ to Updater/ only when the copy is missing or its length differs,
	 * and returns true only when it copied. A missing source throws IOException.
	 */
	public boolean grab(String name) throws IOException {
		File source = new File(UpdaterSettings.getLocalDir() + UpdaterSettings.PROGRAM_DIR + name);
		File dest = new File(UpdaterSettings.getLocalDir() + UpdaterSettings.UPDATER_DIR + name);
		if (source.exists()) {
			if (!dest.exists() || dest.length() != source.length()) {
				FileInputStream is = new FileInputStream(source);
				// The nested finally blocks close each stream even if opening the output or
				// copying fails.
				try {
					FileOutputStream os = new FileOutputStream(dest);
					try {
						Util.copy(is, os);
					}
					finally {
						os.close();
					}
				}
				finally {
					is.close();
				}
				return true;
			}
		}
		else {
			throw new IOException("SWT not found in Program dir");
		}
		return false;
	}

	public static void main(String[] args) {
		new Updater().launch(args);
	}

}
