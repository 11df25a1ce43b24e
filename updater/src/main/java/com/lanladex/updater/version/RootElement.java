/*
 * Represents the top-level file-list entry on the server and drives a full update. readFromServer
 * loads a RootElement through a stream that accepts only the expected classes.
 * ensureFileListUptoDate then downloads the file list if its stamp changed, reads the
 * FileDescriptor array from it and sizes the progress work. It downloads stale files through a
 * pooled latch, waits for them, and prunes library files that are no longer listed. The stored
 * password hash gates checkPassword, which installs the password in the shared crypto instance.
 */
package com.lanladex.updater.version;

import com.lanladex.updater.UpdaterSettings;
import com.lanladex.updater.crypto.SymmetricCrypto;
import com.lanladex.updater.gui.ProgressFacade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;

public class RootElement extends VersionElement{
	private static final long serialVersionUID = 2;
	private short pwHash;
	private int version; 
	
	public RootElement(int version){
		super(UpdaterSettings.FILELIST_ELEM, System.currentTimeMillis());
		// Stores only a 16-bit hash of the current password, which checkPassword compares against.
		pwHash = SymmetricCrypto.getInstance().getPasswordHash();
		this.version = version;
	}
	
	public short getPasswordHash(){
		return pwHash;
	}

	public int getVersion(){
		return version;
	}
	
	public void ensureFileListUptoDate(LocalVersionStorage lvs, ProgressFacade monitor) throws IOException, ClassNotFoundException, InterruptedException{
		// The list itself is fetched synchronously with a null latch. When its stamp already
		// matches, nothing else runs, so individual files are rechecked only after the list
		// changes.
		if (super.ensureUptoDate(lvs, monitor, null)){
			monitor.initialize();
			lvs.setVersion(getVersion());
			UpdaterSettings.setVersion(version);
			URL localUrl = getLocal();
			File localFile = new File(localUrl.getAuthority()+localUrl.getPath());
			ObjectInputStream ois = openObjectStream(new FileInputStream(localFile),
					FileDescriptor[].class, FileDescriptor.class, VersionElement.class);
			try {
				FileDescriptor[] lanladexFiles = (FileDescriptor[]) ois.readObject();
				HashSet<String> allFiles = new HashSet<String>(lanladexFiles.length);
				// All estimates are announced before any download starts, so the monitor knows the
				// total work up front.
				for (FileDescriptor desc : lanladexFiles){
					desc.initUpload(lvs);
					monitor.announceWork(desc.getWorkEstimate());
				}
				
				UpdaterLatch latch = new UpdaterLatch(lanladexFiles.length);
				for (int i = 0; i < lanladexFiles.length; i++){
					FileDescriptor file = lanladexFiles[i];
					file.ensureUptoDate(lvs, monitor,latch);
					allFiles.add(file.getPlainName());
				}
				// Blocks until every descriptor has reported completion and rethrows a stored
				// download failure. Pruning happens only after success.
				latch.await();
				removeOldLibraries(allFiles);
			} finally {
				monitor.notifyFinished();
				ois.close();
			}
		}
		
	}

	
	/**
	 * Deletes each entry in the library directory whose name is not among the listed plain names,
	 * except the starter jar.
	 */
	private void removeOldLibraries(HashSet<String> allFiles) {
		File libDir = new File(UpdaterSettings.getLibraryPath());
		for (File file : libDir.listFiles()){
			if (!allFiles.contains(file.getName()) &&
				!file.getName().equals("LanladexStarter.jar"))
					file.delete();
		}
	}

	
	public void checkPassword(String pw){
		// Compares the low 16 bits of String.hashCode with the stored hash. On a match the
		// password goes to the shared crypto instance, which later decrypts encrypted files.
		if (pw == null || (short) pw.hashCode() != getPasswordHash()){
			throw new RuntimeException("Invalid Alpha Test Password");
		} else {
			SymmetricCrypto.getInstance().setPassword(pw);
		}
	}
	
	public static RootElement readFromServer() throws IOException{
		return readFromServer(UpdaterSettings.getServerURL());
	}


	public static RootElement readFromServer(String serverUrl) throws IOException{
		// A FileNotFoundException from the connection is treated as a first deployment and returns
		// a new element with version 1 instead of failing.
		try {
			URL url = new URL(new URL(serverUrl), UpdaterSettings.getSubdirFor(UpdaterSettings.BOOTSTRAPPING_ELEM)+UpdaterSettings.BOOTSTRAPPING_ELEM);
			URLConnection connection = url.openConnection();
			connection.setReadTimeout(UpdaterSettings.CONNECTION_TIME_OUT);
			ObjectInputStream is = openObjectStream(connection.getInputStream(),
					RootElement.class, VersionElement.class);
			try {
				return (RootElement) is.readObject();
			}finally{
				is.close();
			}
		} catch (FileNotFoundException e){
			//first time
			return new RootElement(1);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	
	
	/**
	 * Limits deserialization to the listed classes by exact name. Any other class, including
	 * proxies, raises InvalidClassException before it is loaded. Callers must also list array
	 * types, such as FileDescriptor[], because those classes are resolved as well.
	 */
	private static ObjectInputStream openObjectStream(InputStream in, final Class<?>... allowed) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				for (Class<?> c : allowed) {
					if (c.getName().equals(desc.getName())) {
						return super.resolveClass(desc);
					}
				}
				throw new InvalidClassException(desc.getName(), "Unexpected class in update data");
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Unexpected proxy class in update data");
			}
		};
	}
	
	public static void main(String[] args) throws IOException{
		RootElement re = readFromServer();
		System.out.println(re);
	}
	
}
