/*
 * Describes one downloadable file from the server's file list and adds decryption of encrypted
 * entries to the generic VersionElement download path.
 */
package com.lanladex.updater.version;

import com.lanladex.updater.UpdaterSettings;
import com.lanladex.updater.crypto.SymmetricCrypto;
import com.lanladex.updater.gui.ProgressFacade;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class FileDescriptor extends VersionElement {
	private static final long serialVersionUID = 1L;
	
	public FileDescriptor(String name, long lastModified) {
		super(name, lastModified);
	}
	
	public String getRelativePath() {
		return UpdaterSettings.getSubdirFor(getName());
	}

	/**
	 * Widens the inherited protected method to public without changing its behavior.
	 */
	@Override
	public boolean ensureUptoDate(LocalVersionStorage versions,
			ProgressFacade monitor, UpdaterLatch latch) throws IOException {
		return super.ensureUptoDate(versions, monitor, latch);
	}
	
	protected InputStream createInputStream(URLConnection remoteConnection)
			throws IOException {
		// Names ending in the encrypted extension are decrypted while they stream in, using the
		// shared cipher in decrypt mode. The bytes saved locally are therefore plaintext, while
		// the remote name keeps its extension.
		if (getName().endsWith(UpdaterSettings.ENCRYPTED_EXTENSION)){
			Cipher cipher = SymmetricCrypto.getInstance().getCipher(Cipher.DECRYPT_MODE);
			return new CipherInputStream(remoteConnection.getInputStream(), cipher);
			
		} else {
			return remoteConnection.getInputStream();
		}
	}
	
	public static final String ALGORITHM = "AES";
	
}
