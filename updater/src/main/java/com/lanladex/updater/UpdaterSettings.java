/*
 * Holds the updater's global settings: the local base directory, the server address, and file and
 * folder names, plus the mutable project name and version folder from which server URLs are built.
 * setProject and setVersion must run before getCurrentVersionURL or getProjectVersionPath;
 * otherwise the path holds the default project or the text "null".
 */
package com.lanladex.updater;

import java.io.File;

public class UpdaterSettings {

	/**
	 * Taken from the lanladex.basedir property, or the working directory plus a slash when that
	 * property is unset or empty. A property value is used as given, so it must end in a separator
	 * for the concatenated paths to work.
	 */
	public static final String LOCAL_DIR = getBaseDir();

	public static final String BOOTSTRAPPING_ELEM = "Updater.root";
	public static final String LOCAL_STAMPS = "LocalVersions.upd";
	public static final String FILELIST_ELEM = "FileList.upd";

	public static final String HTTPSERVER = System.getProperty("lanladex.server", "http://downloads.example/");
	public static final String PROGRAM_DIR = "Program/";
	public static final String UPDATER_DIR = "Updater/";
	public static final String ENCRYPTED_EXTENSION = ".enc";
	public static final String LIBRARY_EXTENSION = ".jar";

	public static final int CONNECTION_TIME_OUT = 5000;

	public static String project = "LanladexGUI";
	public static String versionDir = null;

	/**
	 * Maps a file name to its local subfolder by extension, after dropping a trailing .enc. Names
	 * ending in .upd go to Updater/ and .root goes to the base dir; everything else, including
	 * names without a dot, goes to Program/. Example: FileList.upd.enc gives Updater/.
	 */
	public static String getSubdirFor(String filename) {
		if (filename.endsWith(UpdaterSettings.ENCRYPTED_EXTENSION))
			filename = filename.substring(0, filename.length() - UpdaterSettings.ENCRYPTED_EXTENSION.length());
		int dot = filename.lastIndexOf('.');
		if (dot == -1)
			dot = filename.length();
		String extension = filename.substring(dot);
		if (extension.equals(".dll") || extension.equals(".jnilib"))
			return PROGRAM_DIR;
		else
			if (extension.equals(LIBRARY_EXTENSION)) {
				return PROGRAM_DIR;
			}
			else
				if (extension.equals(".upd")) {
					return UPDATER_DIR;
				}
				else
					if (extension.equals(".root")) {
						return "";
					}
					else
						return PROGRAM_DIR;
	}

	public static String getLocalDir() {
		return UpdaterSettings.LOCAL_DIR;
	}

	private static String getBaseDir() {
		String baseDir = System.getProperty("lanladex.basedir");
		return (baseDir == null || baseDir.isEmpty()) ? (new File("")).getAbsolutePath() + "/" : baseDir;
	}

	public static void setVersion(int version) {
		UpdaterSettings.versionDir = "v" + version;
	}

	public static String getServerURL() {
		return UpdaterSettings.HTTPSERVER + UpdaterSettings.project + "/";
	}

	public static String getCurrentVersionURL() {
		return UpdaterSettings.HTTPSERVER + getProjectVersionPath();
	}

	public static String getProjectVersionPath() {
		return UpdaterSettings.project + "/" + UpdaterSettings.versionDir + "/";
	}

	public static void setProject(String project) {
		UpdaterSettings.project = project;
	}

	public static String getLibraryPath() {
		return getLocalDir() + PROGRAM_DIR;
	}

	public static String getObfuscatedName(String plain) {
		// Name derived from the hash of the plain name
		int num = plain.hashCode() % 1000000000;
		// The remainder lies within plus or minus 999999999, so negating it always yields a
		// non-negative number of at most nine digits.
		if (num < 0)
			num = -num;
		return "lib" + num + UpdaterSettings.LIBRARY_EXTENSION;
	}
}
