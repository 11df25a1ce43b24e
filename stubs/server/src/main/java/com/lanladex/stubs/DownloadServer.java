/*
 * Stand-in for the download server that the updater reads (UpdaterSettings.HTTPSERVER, set with
 * -Dlanladex.server). It publishes files as a version of a project, laid out as the updater asks
 * for them, and serves its folder over HTTP on 127.0.0.1. It is not part of the product.
 *
 *   publish <folder> <project> <password> <version> <file>... [-enc <file>...]
 *   serve <folder> <port>
 */
package com.lanladex.stubs;

import com.lanladex.updater.UpdaterSettings;
import com.lanladex.updater.crypto.SymmetricCrypto;
import com.lanladex.updater.util.Util;
import com.lanladex.updater.version.FileDescriptor;
import com.lanladex.updater.version.RootElement;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public class DownloadServer {

	/** Publishes the files as the given version of the project; the encrypted ones as <name>.enc. */
	public static void publish(File folder, String project, String password, int version, List<File> files,
			List<File> encrypted) throws IOException {
		SymmetricCrypto.getInstance().setPassword(password);
		File projectDir = new File(folder, project);
		File versionDir = new File(projectDir, "v" + version);
		List<FileDescriptor> list = new ArrayList<FileDescriptor>();
		for (File file : files) {
			list.add(put(versionDir, file, file.getName(), null));
		}
		for (File file : encrypted) {
			String name = file.getName() + UpdaterSettings.ENCRYPTED_EXTENSION;
			list.add(put(versionDir, file, name, SymmetricCrypto.getInstance().getCipher(Cipher.ENCRYPT_MODE)));
		}
		write(new File(versionDir, UpdaterSettings.UPDATER_DIR + UpdaterSettings.FILELIST_ELEM), list.toArray(new FileDescriptor[0]));
		write(new File(projectDir, UpdaterSettings.BOOTSTRAPPING_ELEM), new RootElement(version));
	}

	private static FileDescriptor put(File versionDir, File file, String name, Cipher cipher) throws IOException {
		File target = new File(versionDir, UpdaterSettings.getSubdirFor(name) + name);
		target.getParentFile().mkdirs();
		InputStream in = new FileInputStream(file);
		OutputStream out = new FileOutputStream(target);
		if (cipher != null) {
			out = new CipherOutputStream(out, cipher);
		}
		try {
			Util.copy(in, out);
		}
		finally {
			in.close();
			out.close();
		}
		return new FileDescriptor(name, file.lastModified());
	}

	private static void write(File target, Object element) throws IOException {
		target.getParentFile().mkdirs();
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(target));
		try {
			out.writeObject(element);
		}
		finally {
			out.close();
		}
	}

	/** Serves the folder on 127.0.0.1; port 0 takes a free one, which getAddress() tells. */
	public static HttpServer serve(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				exchange.sendResponseHeaders(200, file.length());
				Files.copy(file.toPath(), exchange.getResponseBody());
			}
			else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		if (args.length >= 5 && args[0].equals("publish")) {
			List<String> rest = Arrays.asList(args).subList(5, args.length);
			int enc = rest.contains("-enc") ? rest.indexOf("-enc") : rest.size();
			publish(new File(args[1]), args[2], args[3], Integer.parseInt(args[4]), files(rest.subList(0, enc)),
					files(rest.subList(Math.min(enc + 1, rest.size()), rest.size())));
			System.out.println("Published version " + args[4] + " of " + args[2] + " in " + args[1]);
		}
		else if (args.length == 3 && args[0].equals("serve")) {
			HttpServer server = serve(new File(args[1]), Integer.parseInt(args[2]));
			System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
		}
		else {
			System.out.println("publish <folder> <project> <password> <version> <file>... [-enc <file>...]");
			System.out.println("serve <folder> <port>");
		}
	}

	private static List<File> files(List<String> names) {
		List<File> files = new ArrayList<File>();
		for (String name : names) {
			files.add(new File(name));
		}
		return files;
	}
}
