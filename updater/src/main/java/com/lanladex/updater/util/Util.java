package com.lanladex.updater.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {

	/** Copies all of in to out; closing both is the caller's. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] data = new byte[8000];
		int read;
		while ((read = in.read(data)) != -1) {
			out.write(data, 0, read);
		}
	}
}
