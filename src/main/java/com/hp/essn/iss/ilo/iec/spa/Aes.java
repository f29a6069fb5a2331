/*
 * Implements AES as a JCE cipher engine that only runs forwards. setKey expands the key into
 * roundKeys. encryptBlock encrypts one block. engineUpdate encrypts the register to build an OFB
 * or OFB8 keystream and XORs it with the input. engineSetMode must choose the mode, and engineInit
 * with a 16-byte IvParameterSpec must run before any update. The key schedule, register and
 * scratch arrays are per-instance fields, so one instance serves one stream at a time, and opmode
 * is ignored.
 */
package com.hp.essn.iss.ilo.iec.spa;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * The application's own AES: the block cipher with 128- or 256-bit raw keys, used in OFB mode
 * (16-byte feedback) or OFB8 mode (8-bit feedback) without padding. Both modes only run the
 * cipher forwards, so encryption and decryption are the same keystream.
 */
public class Aes extends CipherSpi {
	/**
	 * Indexed by byte value 0..255 and filled once by the static block, before any instance
	 * exists.
	 */
	private static final int[] SBOX = new int[256];
	static {
		// walk the multiplicative group with generator 3, so q is always the inverse of p
		int p = 1, q = 1;
		// Each pass multiplies p by 3, so the loop visits every one of the 255 nonzero bytes once
		// and stops when p returns to 1.
		do {
			p = (p ^ (p << 1) ^ ((p & 0x80) != 0 ? 0x1B : 0)) & 0xFF;
			q ^= q << 1;
			q ^= q << 2;
			q ^= q << 4;
			q &= 0xFF;
			if ((q & 0x80) != 0)
				q ^= 0x09;
			// The standard AES affine step: the inverse XORed with its 1- to 4-bit rotations, with
			// the constant added on the next line.
			int x = q ^ rotl(q, 1) ^ rotl(q, 2) ^ rotl(q, 3) ^ rotl(q, 4);
			SBOX[p] = x ^ 0x63;
		} while (p != 1);
		// 0 has no inverse and the walk never reaches it, so its entry is the affine constant
		// alone.
		SBOX[0] = 0x63;
	}

	/**
	 * One byte per int and 16 per round: 176 entries for a 16-byte key (10 rounds), 240 for a
	 * 32-byte key (14 rounds).
	 */
	private int[] roundKeys;
	private int rounds;
	private boolean ofb8;
	private byte[] iv;
	private final byte[] register = new byte[16];
	private final byte[] keystream = new byte[16];
	/**
	 * Count of bytes of the current OFB block already used; 16 forces a fresh block on the next
	 * byte. OFB8 never reads it.
	 */
	private int used;
	private final int[] state = new int[16], next = new int[16];

	private static int rotl(int x, int n) {
		// An 8-bit left rotation; x must be in 0..255 and n in 1..7.
		return ((x << n) | (x >> (8 - n))) & 0xFF;
	}

	private static int xtime(int x) {
		// Doubles in the AES field and folds a carried-out top bit back in: 0x80 shifts to 0x100,
		// and after the XOR and mask it becomes 0x1B.
		return ((x << 1) ^ ((x & 0x80) != 0 ? 0x1B : 0)) & 0xFF;
	}

	/** Expands the raw key into the round keys. */
	protected void setKey(byte[] key) throws InvalidKeyException {
		if (key.length != 16 && key.length != 32)
			throw new InvalidKeyException("AES key of " + key.length + " bytes");
		int nk = key.length / 4;
		rounds = nk + 6;
		roundKeys = new int[16 * (rounds + 1)];
		for (int i = 0; i < key.length; i++)
			roundKeys[i] = key[i] & 0xFF;
		int rcon = 1;
		// Each new word is the word nk back XORed with t. Every nk-th word first rotates t,
		// substitutes it and adds rcon (1, 2, 4 and so on, doubled by xtime). A 32-byte key also
		// substitutes t at word 4 of each group of 8.
		for (int w = nk; w < 4 * (rounds + 1); w++) {
			int[] t = new int[4];
			for (int b = 0; b < 4; b++)
				t[b] = roundKeys[4 * (w - 1) + b];
			if (w % nk == 0) {
				int first = t[0];
				t[0] = SBOX[t[1]] ^ rcon;
				t[1] = SBOX[t[2]];
				t[2] = SBOX[t[3]];
				t[3] = SBOX[first];
				rcon = xtime(rcon);
			} else if (nk > 6 && w % nk == 4) {
				for (int b = 0; b < 4; b++)
					t[b] = SBOX[t[b]];
			}
			for (int b = 0; b < 4; b++)
				roundKeys[4 * w + b] = roundKeys[4 * (w - nk) + b] ^ t[b];
		}
	}

	/** Encrypts one 16-byte block; in and out may be the same array. */
	protected void encryptBlock(byte[] in, byte[] out) {
		int[] s = state, t = next;
		// All 16 input bytes are copied into s before any output byte is written, which is why in
		// and out may alias.
		for (int i = 0; i < 16; i++)
			s[i] = (in[i] & 0xFF) ^ roundKeys[i];
		for (int r = 1; r <= rounds; r++) {
			// SubBytes and ShiftRows: row n of column c comes from column c + n
			for (int c = 0; c < 4; c++)
				for (int n = 0; n < 4; n++)
					t[4 * c + n] = SBOX[s[4 * ((c + n) % 4) + n]];
			if (r < rounds) {
				// Uses the XOR-of-all form of MixColumns: all ^ xtime(a0 ^ a1) XORed onto a0 gives
				// 2·a0 ^ 3·a1 ^ a2 ^ a3. The last round skips this step.
				for (int c = 0; c < 16; c += 4) {
					int a0 = t[c], a1 = t[c + 1], a2 = t[c + 2], a3 = t[c + 3], all = a0 ^ a1 ^ a2 ^ a3;
					t[c] ^= all ^ xtime(a0 ^ a1);
					t[c + 1] ^= all ^ xtime(a1 ^ a2);
					t[c + 2] ^= all ^ xtime(a2 ^ a3);
					t[c + 3] ^= all ^ xtime(a3 ^ a0);
				}
			}
			for (int i = 0; i < 16; i++)
				s[i] = t[i] ^ roundKeys[16 * r + i];
		}
		for (int i = 0; i < 16; i++)
			out[i] = (byte) s[i];
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (mode.equalsIgnoreCase("OFB8"))
			ofb8 = true;
		else if (mode.equalsIgnoreCase("OFB"))
			ofb8 = false;
		else
			throw new NoSuchAlgorithmException(mode);
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (!padding.equalsIgnoreCase("NoPadding"))
			throw new NoSuchPaddingException(padding);
	}

	@Override
	protected int engineGetBlockSize() {
		return 16;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		return inputLen;
	}

	@Override
	protected byte[] engineGetIV() {
		return iv == null ? null : iv.clone();
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		throw new InvalidKeyException("an IvParameterSpec is needed");
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// The IV is checked before setKey runs, so a rejected IV leaves the earlier key and
		// register untouched.
		if (!(params instanceof IvParameterSpec) || ((IvParameterSpec) params).getIV().length != 16)
			throw new InvalidAlgorithmParameterException("a 16-byte IV is needed");
		setKey(key.getEncoded());
		iv = ((IvParameterSpec) params).getIV();
		System.arraycopy(iv, 0, register, 0, 16);
		// Setting used to 16 makes the first OFB byte encrypt the IV first, so the IV is never
		// XORed in as keystream.
		used = 16;
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		try {
			engineInit(opmode, key, params.getParameterSpec(IvParameterSpec.class), random);
		} catch (java.security.spec.InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException(e);
		}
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
			int k;
			if (ofb8) {
				// the first byte of the encrypted register is the keystream and is shifted in
				encryptBlock(register, keystream);
				k = keystream[0];
				System.arraycopy(register, 1, register, 0, 15);
				register[15] = (byte) k;
			} else {
				if (used == 16) {
					encryptBlock(register, register);
					used = 0;
				}
				k = register[used++];
			}
			output[outputOffset + n] = (byte) (input[inputOffset + n] ^ k);
		}
		return inputLen;
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
		// There is no padding and nothing buffered, so the final call is one more update and the
		// keystream position carries on.
		return engineUpdate(input, inputOffset, inputLen);
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		return engineUpdate(input, inputOffset, inputLen, output, outputOffset);
	}
}
