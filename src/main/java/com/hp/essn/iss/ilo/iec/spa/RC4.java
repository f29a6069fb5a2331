/*
 * Implements ARCFOUR as a JCE cipher engine. engineInit runs the key schedule into the permutation
 * s and resets both indexes. Each update then steps the generator once per byte and XORs its
 * output in. Encrypting and decrypting are the same operation, so opmode, IV and parameters are
 * ignored, and the stream carries on across update and final calls.
 */
package com.hp.essn.iss.ilo.iec.spa;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

/**
 * ARCFOUR stream cipher with a raw key, registered by ApplicationCipherProvider.
 */
public class RC4 extends CipherSpi {
	/**
	 * A permutation of 0..255 whose state carries over from each update to the next after init.
	 */
	private final int[] s = new int[256];
	private int i, j;

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// Any mode or padding named in the transformation is refused, so only the bare algorithm
		// name works.
		throw new NoSuchAlgorithmException("ARCFOUR has no modes");
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		throw new NoSuchPaddingException("ARCFOUR has no padding");
	}

	@Override
	protected int engineGetBlockSize() {
		return 0;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		return inputLen;
	}

	@Override
	protected byte[] engineGetIV() {
		return null;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		byte[] k = key.getEncoded();
		if (k == null || k.length == 0)
			throw new InvalidKeyException("RC4 needs a raw key");
		for (i = 0; i < 256; i++)
			s[i] = i;
		for (i = 0, j = 0; i < 256; i++) {
			// Key bytes are signed, but masking after the add keeps j mod 256: a key byte of 0x80
			// adds -128, which equals +128 mod 256.
			j = (j + s[i] + k[i % k.length]) & 0xFF;
			int t = s[i]; s[i] = s[j]; s[j] = t;
		}
		// i and j served as loop counters above, so both are zeroed before the output stage.
		i = j = 0;
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
		engineInit(opmode, key, random);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
		engineInit(opmode, key, random);
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		byte[] out = new byte[inputLen];
		engineUpdate(input, inputOffset, inputLen, out, 0);
		return out;
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		for (int n = 0; n < inputLen; n++) {
			i = (i + 1) & 0xFF;
			j = (j + s[i]) & 0xFF;
			int t = s[i]; s[i] = s[j]; s[j] = t;
			output[outputOffset + n] = (byte) (input[inputOffset + n] ^ s[(s[i] + s[j]) & 0xFF]);
		}
		return inputLen;
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
		return engineUpdate(input, inputOffset, inputLen);
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		return engineUpdate(input, inputOffset, inputLen, output, outputOffset);
	}
}
