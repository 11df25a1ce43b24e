/*
 * Holds the project name and password passed to the updater and chooses the graphic library files
 * that project needs. The constructor also stores the name in UpdaterSettings, which builds the
 * server paths from it.
 */
package com.lanladex.updater;

public class ProjectInfo {

	public static final String[] PC_GRAPHIC_LIBS = new String[] { "swt.jar", "swt-win32-3346.dll" };
	public static final String[] MAC_GRAPHIC_LIBS = new String[] { "swt.jar", "libIconLoader.jnilib",
			"libswt-agl-carbon-3333.jnilib", "libswt-carbon-3333.jnilib", "libswt-cocoa-carbon-3333.jnilib",
			"libswt-pi-carbon-3333.jnilib", "libswt-xpcominit-carbon-3333.jnilib",
			"libswt-xulrunner-carbon-3333.jnilib" };

	private String name;
	private String pw;

	public ProjectInfo(String name, String pw) {
		UpdaterSettings.setProject(name);
		this.name = name;
		this.pw = pw;
	}

	public String getProject() {
		return this.name;
	}

	public String getPassword() {
		return this.pw;
	}

	public String[] getGraphicLibraryNames() {
		// Any project name other than these two gets the Mac list.
		if (this.name.equals("LanladexPC") || this.name.equals("LanladexTestPC")){
			return PC_GRAPHIC_LIBS;
		}
		else{
			return MAC_GRAPHIC_LIBS;
		}
		
	}

}
