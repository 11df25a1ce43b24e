/*
 * Serializes an updater's version number, online flag and project name into one byte array: a
 * format byte, a four-byte int, a one-byte flag, then the length-prefixed project string.
 */
package com.lanladex.updater.util;

import java.nio.ByteBuffer;

public class UpdaterInfo {
	private static final byte VERSION = 2;
	private int version;
	private boolean online;
	private String project;
	
	
	public UpdaterInfo(int version, boolean online, String project) {
		super();
		this.version = version;
		this.online = online;
		this.project = project;
	}

	public byte[] getBytes(){
		ByteBuffer buffer = ByteBuffer.allocate(
			1 + // version
			4 + // int version
			1 + // online 
			getEncodedLength(project)
			);
		buffer.put(VERSION);
		buffer.putInt(version);
		// Offline is written as 2 rather than 0.
		buffer.put(online ? (byte) 0x1 : (byte) 0x2);
		toBytes(project, buffer);
		return buffer.array();
	}

	
	public static void toBytes(String s, ByteBuffer marshallData) {
		if (s != null) {
			char[] ca = s.toCharArray();
			marshallData.putInt(ca.length);
          
			for (int i = 0; i < ca.length; i++) {
				marshallData.putChar(ca[i]);
			}
		} else {
			marshallData.putInt(-1);
		}
	}
	
	public static int getEncodedLength(String s){
		// Matches toBytes: a four-byte length (-1 for null) plus two bytes per UTF-16 char. For
		// "ab" that is 4 + 4 = 8, so getBytes allocates 1 + 4 + 1 + 8 = 14 bytes.
		return 4 + (s == null ? 0 : s.length() * 2);
	}
	
}
