/*
 * Keeps Aes's OFB and OFB8 keystream logic but swaps its key schedule and block step for the
 * platform's AES/ECB cipher, which is created anew for each key.
 */
package com.hp.essn.iss.ilo.iec.spa;

import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The OFB and OFB8 modes of Aes, with each feedback block encrypted by the platform's native
 * AES in a standard mode (ECB, which is CBC with a zero IV for a single block).
 */
public class NativeCBCtoOFB extends Aes {
	private Cipher block;

	@Override
	protected void setKey(byte[] key) throws InvalidKeyException {
		try {
			block = Cipher.getInstance("AES/ECB/NoPadding");
		} catch (Exception e) {
			throw new InvalidKeyException("no native AES", e);
		}
		block.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
	}

	@Override
	protected void encryptBlock(byte[] in, byte[] out) {
		try {
			block.doFinal(in, 0, 16, out, 0);
		} catch (Exception e) {
			// encryptBlock declares no checked exceptions, so cipher failures are rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}
}
