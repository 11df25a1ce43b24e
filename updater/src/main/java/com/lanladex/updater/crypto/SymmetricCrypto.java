package com.lanladex.updater.crypto;

import com.lanladex.updater.version.FileDescriptor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SymmetricCrypto {

	private static final SymmetricCrypto INSTANCE = new SymmetricCrypto();

	private String password;

	public static SymmetricCrypto getInstance() {
		return INSTANCE;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** The short that RootElement.checkPassword compares with; 0 while no password is set. */
	public short getPasswordHash() {
		return this.password == null ? 0 : (short) this.password.hashCode();
	}

	/** A fresh cipher for each call, since downloads run in parallel; the key is the password's SHA-256, cut to 128 bits. */
	public Cipher getCipher(int mode) throws IOException {
		try {
			byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(this.password.getBytes(StandardCharsets.UTF_8)), 16);
			Cipher cipher = Cipher.getInstance(FileDescriptor.ALGORITHM);
			cipher.init(mode, new SecretKeySpec(key, FileDescriptor.ALGORITHM));
			return cipher;
		}
		catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
