/*
 * Stand-in for the application com.lanladex.platform.Lanladex that the download server delivers
 * into Program/ and the starter runs (WinLanladexStarter.CLASS). It is not part of this code: it
 * prints what it is given, runs until a line arrives on standard input (or the input ends), and
 * asks for a restart when that line is "restart".
 */
package com.lanladex.platform;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class Lanladex {
	private boolean restart;

	public void launch(String[] args, Object info) throws IOException {
		System.out.println("Lanladex launched with " + Arrays.toString(args));
		if (info == null) {
			System.out.println("Lanladex info: none");
		}
		else {
			// the updater's info: format, local version, online (1) or offline (2), project
			ByteBuffer bytes = ByteBuffer.wrap((byte[]) info);
			int format = bytes.get();
			int version = bytes.getInt();
			boolean online = bytes.get() == 1;
			char[] project = new char[Math.max(0, bytes.getInt())];
			for (int i = 0; i < project.length; i++) {
				project[i] = bytes.getChar();
			}
			System.out.println("Lanladex info: format " + format + ", version " + version + ", online " + online
					+ ", project " + new String(project));
		}
		// byte by byte, so that the next run's instance gets the next line
		StringBuilder line = new StringBuilder();
		for (int c = System.in.read(); c != -1 && c != '\n'; c = System.in.read()) {
			line.append((char) c);
		}
		this.restart = line.toString().trim().equals("restart");
	}

	public boolean isRestart() {
		return this.restart;
	}

	public void secondaryLaunch(String[] args) {
		System.out.println("Lanladex secondaryLaunch " + Arrays.toString(args));
	}
}
