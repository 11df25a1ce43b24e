/*
 * Keeps the last-modified stamp of each installed file, keyed by plain file name, plus an overall
 * version number, and persists both with Java serialization. Entries are read once in the
 * constructor and updated through setStamp and setVersion while downloads run. They are written
 * back only when save is called.
 */
package com.lanladex.updater.version;

import com.lanladex.updater.ProjectInfo;
import com.lanladex.updater.Updater;
import com.lanladex.updater.UpdaterSettings;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LocalVersionStorage {
	private HashMap<String, Long> localVersions;
	private File file; 
	private int localVersion;
	
	public LocalVersionStorage(){
		this(UpdaterSettings.getLocalDir()+UpdaterSettings.getSubdirFor(UpdaterSettings.LOCAL_STAMPS)+UpdaterSettings.LOCAL_STAMPS);
	}
	
	/**
	 * A missing file, a read failure or an unknown class leaves an empty map and version 0, so
	 * every file then compares as out of date.
	 */
	public LocalVersionStorage(String storagePath) {
		init();
		file = new File(storagePath);
		System.out.println("Opening local stamp storage "+file.getAbsolutePath());
		
		if (file.exists()){
			try {
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
				try {
					@SuppressWarnings("unchecked")
					HashMap<String, Long> localVersions = (HashMap<String, Long>) ois.readObject();
					
					Iterator<Map.Entry<String, Long>> it = 
						localVersions.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, Long> entry =  it.next();
						// Keys are cut down to their last path segment, so stamps stored under
						// full paths still match the plain names used for lookup.
						String key = new File(entry.getKey()).getName();
						this.localVersions.put(key,entry.getValue());
					}

					// storages written without a version number end here
					try {
					      localVersion = ois.readInt();
					    }
					    catch (EOFException eof) {
					      localVersion = 0;
					    }
				
				} catch (ClassNotFoundException e) {
				} finally {
					ois.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
	private void init(){
		localVersions = new HashMap<String, Long>();
		localVersion = 0;
	}
	public void setVersion(int v){
	    localVersion = v;
	}

	public synchronized long getStamp(String fileName){
		Long res = localVersions.get(fileName);
		// A missing name yields 0, so an unknown file compares unequal to any nonzero remote
		// stamp.
		return res == null ? 0 : res;
	}
	
	public int getLocalVersion() {
		return localVersion;
	}
	
	
	public synchronized void setStamp(String fileName, long time){
		localVersions.put(fileName, time);
	}
	

	
	/**
	 * Writes the map before the int, in the same order the constructor reads them, and turns I/O
	 * errors into unchecked exceptions.
	 */
	public void save(){
		try {
			System.out.println("Saving stamps in " + file);
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
			try {
				oos.writeObject(localVersions);
				oos.writeInt(localVersion);
			} finally {
				oos.close();
			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
	}
	
	private static void include(LocalVersionStorage lv, LocalVersionStorage total,  String arg) {
		total.setStamp(arg, lv.getStamp(arg));
	}


	
	/**
	 * Builds a second stamp storage in a fixed target directory that holds only the graphic
	 * libraries and the updater jar, copied from the default storage. A name absent from the
	 * source gets stamp 0.
	 */
	public static void main(String[] args) {
		LocalVersionStorage lv = new LocalVersionStorage();
		
		String target = "C:/LanladexKit/Deploy/Installer/Tester/Fresh Install/All Users/Updater/";

		
		LocalVersionStorage total = new  LocalVersionStorage(target+UpdaterSettings.LOCAL_STAMPS);	

		for (String l : ProjectInfo.PC_GRAPHIC_LIBS){
			include(lv, total, l);
		}

		include(lv, total, Updater.UPDATER_JAR);
		
		total.save();
	}


	
}
