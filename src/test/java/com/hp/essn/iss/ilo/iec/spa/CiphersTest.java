/*
 * Checks the app's cipher providers and its Communication class against the JDK's own provider and
 * against a local socket peer. Helpers draw repeatable random inputs, set up a Cipher for
 * encryption, and compute a reference answer with one doFinal call. run then feeds the same data
 * through the cipher under test in uneven in-place pieces, and each test compares the two results.
 * The socket tests open a ServerSocket on the loopback address. They drive Communication through
 * connectFunc, a request or send and read calls, and then disconnectFunc.
 */
package com.hp.essn.iss.ilo.iec.spa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Provider;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CiphersTest {
	/**
	 * The seed is fixed, so every run draws the same keys and data and a failure repeats exactly.
	 */
	private static final Random random = new Random(7);

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	/**
	 * Always encrypt mode: in the stream modes used here the same keystream serves both
	 * directions. The key spec is named AES for transformations beginning with AES and ARCFOUR
	 * otherwise. A null iv skips the IvParameterSpec, since ARCFOUR takes none.
	 */
	private static Cipher init(Cipher c, byte[] key, byte[] iv) throws Exception {
		SecretKeySpec k = new SecretKeySpec(key, c.getAlgorithm().startsWith("AES") ? "AES" : "ARCFOUR");
		if (iv == null)
			c.init(Cipher.ENCRYPT_MODE, k);
		else
			c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv));
		return c;
	}

	/** The platform's answer, in one piece. */
	private static byte[] platform(String transformation, byte[] key, byte[] iv, byte[] data) throws Exception {
		return init(Cipher.getInstance(transformation, "SunJCE"), key, iv).doFinal(data);
	}

	/** Encrypts in place, in uneven pieces, as Communication does. */
	private static byte[] run(Cipher c, byte[] key, byte[] iv, byte[] data) throws Exception {
		init(c, key, iv);
		// Works on a copy, so the caller's data stays the plaintext that the reference answer is
		// computed from.
		byte[] b = data.clone();
		// Piece lengths follow n = n * 3 % 97 + 1, so they stay between 1 and 97 and vary: 1, 4,
		// 13, 40, 24, 73, ending at offsets 1, 5, 18, 58, 82, 155. Math.min cuts the last piece to
		// what remains. Input and output share the array and offset, so the cipher must handle
		// updates in place.
		for (int at = 0, n = 1; at < b.length; at += n, n = n * 3 % 97 + 1)
			c.update(b, at, Math.min(n, b.length - at), b, at);
		return b;
	}

	@Test
	public void bothProvidersPassTheKnownAnswerTestAndTakeLongKeys() throws Exception {
		// A 32-byte key selects AES-256, the long key the test name speaks of.
		byte[] key = bytes(32), iv = bytes(16), data = bytes(300);
		for (Provider p : new Provider[] { new ApplicationCipherProvider(), new AdaptNativeCipherProvider() }) {
			// Runs Communication's known-answer check on one fresh instance before the comparison
			// below uses another.
			Communication.doAES_OFB8_KAT(Cipher.getInstance("AES/OFB8/NoPadding", p));
			assertArrayEquals(p.getName(), platform("AES/OFB8/NoPadding", key, iv, data),
					run(Cipher.getInstance("AES/OFB8/NoPadding", p), key, iv, data));
		}
	}

	@Test
	public void rc4GivesThePlatformsArcfour() throws Exception {
		byte[] key = bytes(16), data = bytes(500);
		assertArrayEquals(platform("ARCFOUR", key, null, data),
				run(Cipher.getInstance("ARCFOUR", new ApplicationCipherProvider()), key, null, data));
	}

	@Test
	public void aesOfbGivesThePlatformsOfb() throws Exception {
		byte[] data = bytes(300);
		// Compares both AES-128 and AES-256 key lengths, each with its own IV.
		for (byte[] key : new byte[][] { bytes(16), bytes(32) }) {
			byte[] iv = bytes(16);
			assertArrayEquals(platform("AES/OFB/NoPadding", key, iv, data),
					run(Cipher.getInstance("AES/OFB/NoPadding", new ApplicationCipherProvider()), key, iv, data));
		}
	}

	@Test
	public void communicationDecryptsWhatTheOtherEndEncrypts() {
		byte[] k1 = bytes(16), k2 = bytes(16), plain = bytes(200);
		for (int cipher : new int[] { Communication.CIPHER_NONE, Communication.CIPHER_RC4, Communication.CIPHER_AES128,
				Communication.CIPHER_AES256 }) {
			Communication a = new Communication(), b = new Communication();
			// The key pair is swapped between the two ends, so what one side sends with matches
			// what the other receives with. The clones keep the two Communications from sharing an
			// array with each other or with k1 and k2.
			a.SetCryptoKeys(k1.clone(), k2.clone());
			b.SetCryptoKeys(k2.clone(), k1.clone());
			// Each end needs InitCrypto before SetCipher selects the same cipher.
			for (Communication c : new Communication[] { a, b }) {
				c.InitCrypto(cipher);
				c.SetCipher(cipher);
			}
			byte[] buf = plain.clone();
			a.EncryptBuffer(buf, buf.length);
			// Only CIPHER_NONE may leave the buffer equal to the plaintext after encryption.
			assertEquals(cipher == Communication.CIPHER_NONE, Arrays.equals(plain, buf));
			b.DecryptBuffer(buf, buf.length);
			assertArrayEquals("cipher " + cipher, plain, buf);
		}
	}

	@Test
	public void aCipherThatFailsLeavesNoPlainTextToSend() {
		Communication c = new Communication();
		// Calling SetCipher without InitCrypto leaves no cipher object. The test expects
		// EncryptBuffer to zero all 16 bytes rather than leave them readable.
		c.SetCipher(Communication.CIPHER_AES128); // no cipher was made
		byte[] buf = "0123456789abcdef".getBytes();
		c.EncryptBuffer(buf, buf.length);
		assertArrayEquals(new byte[16], buf);
	}

	@Test
	public void keyDerivationFillsAShorterKey() {
		byte[] key = new byte[32];
		Communication.DoKeyDerivation(bytes(16), key);
		// The output starts as zeros, so any change shows that DoKeyDerivation wrote into the
		// longer buffer.
		assertFalse(Arrays.equals(new byte[32], key));
	}

	@Test
	public void aServerHelloSplitAcrossPacketsIsReadWhole() throws Exception {
		byte[] k1 = bytes(16), k2 = bytes(16), iv = bytes(16);
		// The peer's reply is 37 zero bytes encrypted under AES/OFB8 with k2 and iv. The client,
		// given k2 as its second key, must decrypt it with that key and IV.
		byte[] hello = init(Cipher.getInstance("AES/OFB8/NoPadding", "SunJCE"), k2, iv).doFinal(new byte[37]);
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread ilo = new Thread(() -> {
				try (Socket s = server.accept()) {
					// Reads the client's whole request before answering, so the reply cannot
					// overtake it.
					s.getInputStream().readNBytes(16 + 38);
					OutputStream out = s.getOutputStream();
					// The IV and the hello go out in four pieces, with a flush and a 100 ms pause
					// after each. The client therefore sees them in separate reads and must gather
					// the full length itself.
					for (byte[] piece : new byte[][] { Arrays.copyOf(iv, 8), Arrays.copyOfRange(iv, 8, 16),
							Arrays.copyOf(hello, 20), Arrays.copyOfRange(hello, 20, 37) }) {
						out.write(piece);
						out.flush();
						Thread.sleep(100);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			ilo.start();
			Communication c = new Communication();
			c.SetCryptoKeys(k1.clone(), k2.clone());
			c.connectFunc("127.0.0.1", server.getLocalPort());
			GetRcInfo info = new GetRcInfo();
			info.version2 = true;
			info.auth_token = "0123456789abcdef0123456789abcdef";
			assertEquals(Communication.Result.RES_SUCCESS, c.RequestConnection(info, Communication.Channel.KVM));
			c.disconnectFunc();
			// join waits for the peer thread to finish before the server socket closes.
			ilo.join();
		}
	}

	@Test
	public void trafficStatisticsCountWhatWasSentAndRead() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Communication c = new Communication();
			c.connectFunc("127.0.0.1", server.getLocalPort());
			// accept comes after connectFunc; the backlog of 1 holds the connection until then.
			try (Socket s = server.accept()) {
				c.sendFunc(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, 10);
				InputStream in = s.getInputStream();
				assertEquals(10, in.readNBytes(10).length);
				OutputStream out = s.getOutputStream();
				out.write(new byte[2500]);
				byte[] buf = new byte[2500];
				// readFunc may return fewer bytes than asked, so the loop keeps asking for the
				// rest until all 2500 arrive.
				for (int got = 0; got < 2500;)
					got += c.readFunc(buf, 2500 - got);
			}
			c.getTrafficStatistics();
			// The 2500 received bytes show as 2.50KB, that is thousands with two decimals, while
			// the 10 sent bytes stay in plain bytes.
			assertEquals("Rx:2.50KB Tx:10B", c.TrafficStatistics);
			c.disconnectFunc();
		}
	}
}
