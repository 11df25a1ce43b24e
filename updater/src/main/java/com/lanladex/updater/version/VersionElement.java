/*
 * Represents one versioned server resource with a name and last-modified stamp, and downloads it
 * when the local stamp differs. initUpload sizes the expected work first. ensureUptoDate decides
 * whether to download and either does it inline or queues it on an UpdaterLatch. doDownload reads
 * the whole remote body into memory, writes it to the local path and records the new stamp. Local
 * paths and stamps use the plain name without the encrypted extension, while the remote URL keeps
 * the full name.
 */
package com.lanladex.updater.version;

import com.lanladex.updater.UpdaterSettings;
import com.lanladex.updater.gui.ProgressFacade;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class VersionElement implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private String name;
	private  long lastModified;
	
	/**
	 * Both transient fields are set per run by initUpload and are not serialized with the file
	 * list.
	 */
	private transient long localVersion;
	private transient long workEstimate;
	
	public VersionElement(String name, long lastModified){
		this.name = name;
		this.lastModified = lastModified;
	}
	
	public String getName() {
		return name;
	}
	
	public String getRelativePath(){
		return UpdaterSettings.getSubdirFor(getName());
	}
	
	protected URL getLocal() throws MalformedURLException{
		return new URL(new URL("file://"+UpdaterSettings.getLocalDir()), 
					getRelativePath()+getPlainName());
	}
	
	public String getPlainName(){
		return name.endsWith(UpdaterSettings.ENCRYPTED_EXTENSION) ? name.substring(0, name.length() - UpdaterSettings.ENCRYPTED_EXTENSION.length()) : name;
	}
	
	protected URL getRemote() throws MalformedURLException{
		return new URL(new URL(UpdaterSettings.getCurrentVersionURL()), getRelativePath()+name);
	}

	public long getLastModified() {
		return lastModified;
	}
	
	public boolean isUpToDate(LocalVersionStorage lvs){
		long localVersion = lvs.getStamp(getPlainName());
		long updateVersion = getLastModified();
		if (localVersion == updateVersion) {
			return true;
		}
		return false;
	}

	private static final long ESTIMATED_PROGRESS = 1000000;
	
	public long getWorkEstimate(){
		return workEstimate;
	}
	
	/**
	 * An up-to-date file counts as no work. Otherwise the size of the existing local file is the
	 * estimate, or a fixed one million when no local copy exists.
	 */
	public void initUpload(LocalVersionStorage lvs){
		try {
			localVersion = lvs.getStamp(getPlainName());
			long updateVersion = getLastModified();
			if (localVersion == updateVersion) {
				workEstimate = 0;
			} else {
				URL localUrl = getLocal();
				File localFile = new File(localUrl.getAuthority()+localUrl.getPath());
				workEstimate = localFile.exists() ? localFile.length() : ESTIMATED_PROGRESS;		   
			 }
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	protected boolean ensureUptoDate(final LocalVersionStorage versions, final ProgressFacade monitor, final UpdaterLatch latch)
			throws IOException {
		 System.out.print("Checking "+getName());
		 final long localVersion = versions.getStamp(getPlainName());
		 final long updateVersion = getLastModified();
		 // Equal stamps mean no download, but the latch is still notified so its count of pending
		 // files reaches zero.
		 if (localVersion == updateVersion) {
	   		 monitor.notifyAlreadyDownloaded(getName());
	   		 if (latch != null) latch.notifyCompleted();
	   		 return false;
		 }
		 URL localUrl = getLocal();
		 final File localFile = new File(localUrl.getAuthority()+localUrl.getPath());
	   		monitor.notifyDownloading(getName());
	   		
	   		if (!localFile.exists()){
	   			localFile.getParentFile().mkdirs();
	   		}

	   		// Without a latch, the download runs on the calling thread and failures propagate.
	   		// With one, it is queued and a failure is stored on the latch for await.
	   		if (latch == null){
	   			doDownload(versions, localFile, updateVersion, monitor);
		   		if (latch != null) latch.notifyCompleted();
	   		} else {
	   			latch.pooledExecute(new Runnable(){
	   				public void run() {
	   					try {
							doDownload(versions, localFile, updateVersion, monitor);
							latch.notifyCompleted();
						} catch (IOException e) {
							latch.notifyFailed(e);
						}
	   				}
	   			});
	   		}
	   		return true;
	 }
	
	 void doDownload(LocalVersionStorage versions, File localFile, long updateVersion, ProgressFacade monitor) throws IOException{
		 byte[] data = readData(monitor);
		 saveData(localFile, data);
   		 // The stamp is recorded only after the file is written, so an interrupted download still
   		 // counts as out of date next time.
   		 versions.setStamp(getPlainName(), updateVersion);
   		 monitor.notifyDownloadCompleted(getName());
	 }	
		
	 private void saveData(File localFile, byte[] data) throws IOException {
		ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
		
		FileOutputStream fos = new FileOutputStream(localFile);
		copy(bytesIn, fos, null);
	}

	private void copy(InputStream in, OutputStream out, ProgressFacade monitor) throws IOException {
		try {
			try {
				byte[] data = new byte[8000]; //buffer does not grow
				for(;;){
					int read = in.read(data);
					if (read == -1) {
						if (monitor != null && workEstimate > 0)
							monitor.worked(workEstimate);
						break;
					}
					out.write(data, 0, read);
					if (monitor != null){
						// Progress per chunk is clamped to the remaining estimate. For example, an
						// estimate of 10000 with two 8000-byte reads reports 8000 and then 2000.
						// At end of stream any leftover positive estimate is reported, so a
						// 300000-byte download estimated at 1000000 still totals 1000000.
						long delta = Math.max(0,Math.min(workEstimate, read));
						monitor.worked(delta);
						workEstimate -= read;
					}
				}
			}finally{
				in.close();
			}
		}finally{
			out.close();
		}
	}
	
	   private byte[] readData(ProgressFacade monitor) throws IOException, MalformedURLException {
		URLConnection remoteConnection = getRemote().openConnection();
		remoteConnection.setConnectTimeout(UpdaterSettings.CONNECTION_TIME_OUT);
		remoteConnection.setReadTimeout(UpdaterSettings.CONNECTION_TIME_OUT);
		InputStream is = createInputStream(remoteConnection);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(is, out, monitor);
		return out.toByteArray();
	}
	
	protected InputStream createInputStream(URLConnection remoteConnection)
			throws IOException {
		return remoteConnection.getInputStream();
	}
	
	
	
   
}
