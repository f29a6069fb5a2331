/*
 * Keeps one TCP connection to a server, counts the bytes moved over it, and applies an optional
 * stream cipher in place to buffers. A session starts with connectFunc, and then RequestConnection
 * runs the login handshake. The version 1 path trades single status bytes for a command word plus
 * token. The version 2 path sends a random IV and an AES/OFB8-encrypted client hello, then reads
 * the server's IV and decrypts its hello. InitEncrypt/InitDecrypt read the key fields that
 * SetCryptoKeys sets, and SetCipher then picks the Cipher pair that EncryptBuffer and
 * DecryptBuffer use. disconnectFunc zeroes the IV and key arrays and closes the socket.
 */
package com.hp.essn.iss.ilo.iec.spa;

import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Communication
{
   /**
    * Public statics
    */
   public static boolean SendPowerCommand = false;

	/**
	 * Chooses which session the handshake asks for: the V1 command word (V1_COMMAND_REQ_KVM or
	 * V1_COMMAND_REQ_CMDCHANNEL) or the V2 channel byte.
	 */
	public enum Channel
	{
		COMMAND,
		KVM
	};

	/**
	 * Outcome of RequestConnection, mapped from the server's status byte in both protocol
	 * versions.
	 */
	public enum Result
	{
		RES_SUCCESS,
		RES_FAILED,
		REQ_DENIED,
		REQ_NO_FREE_SESSION,
		REQ_BUSY,
		REQ_NO_SHARE,
		REQ_SEIZE_DENIED,
		REQ_BAD_RESPOND,
		RES_BUSY_NO_MURC
	};

	/**
	 * Text built by getTrafficStatistics, for example "Rx:1.50KB Tx:2.50MB".
	 */
	public String TrafficStatistics;

   /**
    * Sockets
    */
   protected DataInputStream in;
   protected DataOutputStream out;
   protected Socket sock;

   /**
    * Running byte totals: tx grows only after a write returns normally, and rx grows only by
    * positive read counts.
    */
   private long tx = 0;
   private long rx = 0;

   /**
    * Scales each counter by powers of 1000 with strict greater-than tests, so rx = 1000 prints
    * "Rx:1000B", rx = 1500 prints "Rx:1.50KB", and tx = 2500000 appends " Tx:2.50MB".
    */
   public void getTrafficStatistics()
   {
      DecimalFormat df = new DecimalFormat("0.00");
      if (rx > 1000000000)
      {
         float gN = (float) rx / 1000000000;
         TrafficStatistics = "Rx:" + df.format(gN) + "GB";
      }
      else if (rx > 1000000)
      {
         float mN = (float) rx / 1000000;
         TrafficStatistics = "Rx:" + df.format(mN) + "MB";
      }
      else if (rx > 1000)
      {
         float kN = (float) rx / 1000;
         TrafficStatistics = "Rx:" + df.format(kN) + "KB";
      }
      else
      {
         TrafficStatistics = "Rx:" + rx + "B";
      }

      if (tx > 1000000000)
      {
         float gN = (float) tx / 1000000000;
         TrafficStatistics += " Tx:" + df.format(gN) + "GB";
      }
      else if (tx > 1000000)
      {
         float mN = (float) tx / 1000000;
         TrafficStatistics += " Tx:" + df.format(mN) + "MB";
      }
      else if (tx > 1000)
      {
         float kN = (float) tx / 1000;
         TrafficStatistics += " Tx:" + df.format(kN) + "KB";
      }
      else
      {
         TrafficStatistics += " Tx:" + tx + "B";
      }
   }

   public boolean connectFunc(String hostport, int port)
   {
      boolean ok = true;

      try
      {
         String addr = new URL("https://" + hostport).getHost();

         // Open connection to the server
         sock = new Socket(addr, port);
         // Linger on with timeout 0 makes close() reset the connection at once and drop unsent
         // data.
         sock.setSoLinger(true, 0); // immediately kill socket
         // Reads block for at most 45 s; a timeout surfaces in readFunc as an exception, which it
         // turns into -2.
         sock.setSoTimeout(45000);

         in = new DataInputStream(sock.getInputStream());
         out = new DataOutputStream(sock.getOutputStream());

      }
      catch (IOException e)
      {
         // Nulling the fields makes sendFunc, readFunc and the timeout methods see no socket and
         // do nothing.
         sock = null;
         out = null;
         in = null;
         ok = false;
      }

      return ok;
   }
   
   /**
    * The IV and key arrays are wiped before the socket is closed. SetCryptoKeys stores the
    * caller's arrays by reference, so the caller's copies of the keys are zeroed too. If close()
    * throws, false is returned and the stream fields are kept.
    */
   public boolean disconnectFunc()
   {
      //Wipe all crypto data now
      Arrays.fill(encrypt_iv, (byte) 0);
      Arrays.fill(decrypt_iv, (byte) 0);
      Arrays.fill(encrypt_key, (byte) 0);
      Arrays.fill(decrypt_key, (byte) 0);

      if (sock != null)
      {
         try
         {
            sock.close();
         }
         catch (IOException e)
         {
            return false;
         }
      }
      sock = null;
      out = null;
      in = null;
      return true;
   }

   /**
    * Timeout is in milliseconds, and 0 means wait forever. Returns true when there is no socket,
    * because there is nothing to change.
    */
   public boolean SetTimeoutFunc(int Timeout)
   {
      if (sock != null)
      {
         try
         {
            sock.setSoTimeout(Timeout);
         }
         catch (IOException e)
         {
            return false;
         }
      }
      return true;
   }

   /**
    * Returns -1 both when there is no socket and when the option can't be read.
    */
   public int GetTimeoutFunc()
   {
      int timeout = -1;
      if (sock != null)
      {
         try
         {
            timeout = sock.getSoTimeout();
         }
         catch (IOException e)
         {
         }
      }
      return timeout;
   }

   /**
    * Returns false without writing when the power-command gate blocks, when there is no socket, or
    * when the write throws. Because the gate reads indices 0 to 3, buf must hold at least four
    * bytes.
    */
   public boolean sendFunc(byte[] buf, int length)
   {
      boolean sent = false;

      //power commands are only passed through once SendPowerCommand has been set
      if ((buf[0] == 0) && (buf[1] == 0) && (buf[3] == 0) && ((buf[2] == 0) || (1 == buf[2]) || (2 == buf[2]) || (3 == buf[2])))
      {
         // A buffer starting 0,0,x,0 with x from 0 to 3 counts as a power command. It is sent only
         // if the flag was set, and the flag is consumed so the next one is blocked again.
         if (SendPowerCommand)
         {
            SendPowerCommand = false;
         }
         else
         {
            return sent;
         }
      }
      
      if (sock != null)
      {
         try
         {
            // Only the first length bytes go out, so buf may be larger than the message.
            out.write(buf, 0, length);
            tx += length;
            sent = true;
         }
         catch (Exception err)
         {
            Log.wtf(this.getClass().getSimpleName(), err);
         }
      }

      return sent;
   }

   /**
    * Returns -2 when there is no socket or the read throws (including a timeout), -1 at end of
    * stream as InputStream.read does, and otherwise the count read, which may be less than length.
    */
   public int readFunc(byte[] buf, int length)
   {
      int num = -2;

      if (sock != null)
      {
         // The start time lets the error log show how long the read waited before it failed, which
         // tells a timeout apart from a quick reset.
         long nt = System.nanoTime();
         try
         {
            num = in.read(buf, 0, length);
            if (num > 0)
               rx += num;
         }
         catch (Exception err)
         {
            DebugLog.LogD("Communication/readFunc", "error after " + (System.nanoTime() - nt) + " nanos, " + err.toString());
         }
      }

      return num;
   }

   /** Reads until length bytes have come, however the network splits them; returns the count read. */
   private int readAllFunc(byte[] buf, int length)
   {
      // Each read fills part from index 0, and its bytes are copied to buf at offset num. For
      // length 16 with reads of 10 and then 6 bytes, the copies land at offsets 0 and 10 and 16 is
      // returned. A read of n <= 0 ends early, so callers must compare the result with length.
      byte[] part = new byte[length];
      int num = 0;
      while (num < length)
      {
         int n = readFunc(part, length - num);
         if (n <= 0)
            break;
         System.arraycopy(part, 0, buf, num, n);
         num += n;
      }
      return num;
   }

// known answer test for an AES/OFB8 cipher
   static void doAES_OFB8_KAT(Cipher crypt) throws Exception
   {
//   16 bytes of 128 bit key for AES cipher
      byte[] key =
         {
            (byte) 0x0F, (byte) 0xB8, (byte) 0xAA, (byte) 0x5D, (byte) 0xC7, (byte) 0x74, (byte) 0x89, (byte) 0xB4,
            (byte) 0x69, (byte) 0xA4, (byte) 0x94, (byte) 0x0C, (byte) 0xDE, (byte) 0x7D, (byte) 0x09, (byte) 0x79
         };

//   fixed IV for the test
      byte[] iv =
         {
            (byte) 0x89, (byte) 0xD8, (byte) 0x97, (byte) 0xC5, (byte) 0xAA, (byte) 0x9E, (byte) 0x0A, (byte) 0x5D,
            (byte) 0x55, (byte) 0x86, (byte) 0xD4, (byte) 0xB4, (byte) 0x66, (byte) 0x4F, (byte) 0xC9, (byte) 0x27
         };

//   this array holds all zeroes
      byte[] plaintext = new byte[256];

//   expected ciphertext of the all-zero plaintext
      byte[] known_ciphertext =
         {
            (byte) 0xC7, (byte) 0x34, (byte) 0x86, (byte) 0xF9, (byte) 0x46, (byte) 0x23, (byte) 0xC4, (byte) 0x0F,
            (byte) 0xFA, (byte) 0xC8, (byte) 0x3F, (byte) 0xEC, (byte) 0x93, (byte) 0x1E, (byte) 0x91, (byte) 0xE2,
            (byte) 0x90, (byte) 0x10, (byte) 0x80, (byte) 0x8D, (byte) 0xC3, (byte) 0xBA, (byte) 0x4F, (byte) 0xE1,
            (byte) 0xA1, (byte) 0x4C, (byte) 0x37, (byte) 0xC4, (byte) 0xDD, (byte) 0xE0, (byte) 0x53, (byte) 0x6B,
            (byte) 0x7B, (byte) 0x2A, (byte) 0x6C, (byte) 0x5A, (byte) 0xAA, (byte) 0x4D, (byte) 0x6F, (byte) 0x77,
            (byte) 0xA9, (byte) 0xCA, (byte) 0x9D, (byte) 0xB4, (byte) 0x4B, (byte) 0x16, (byte) 0x45, (byte) 0xA3,
            (byte) 0xF0, (byte) 0x5B, (byte) 0xBC, (byte) 0xA3, (byte) 0x4F, (byte) 0xBF, (byte) 0x91, (byte) 0x57,
            (byte) 0x65, (byte) 0x2B, (byte) 0x8D, (byte) 0x10, (byte) 0xB3, (byte) 0xD6, (byte) 0xE4, (byte) 0x56,
            (byte) 0x14, (byte) 0x47, (byte) 0xB4, (byte) 0x1D, (byte) 0x41, (byte) 0x07, (byte) 0x9C, (byte) 0x9B,
            (byte) 0x1B, (byte) 0x32, (byte) 0xB4, (byte) 0xA2, (byte) 0x72, (byte) 0x64, (byte) 0x71, (byte) 0xCB,
            (byte) 0xF2, (byte) 0xD1, (byte) 0x84, (byte) 0xA0, (byte) 0x7E, (byte) 0x15, (byte) 0xD3, (byte) 0x18,
            (byte) 0x01, (byte) 0x15, (byte) 0x46, (byte) 0x33, (byte) 0xF9, (byte) 0x7D, (byte) 0x23, (byte) 0xF6,
            (byte) 0x91, (byte) 0x13, (byte) 0x1B, (byte) 0x94, (byte) 0xD3, (byte) 0x25, (byte) 0x46, (byte) 0x61,
            (byte) 0x5B, (byte) 0x54, (byte) 0x1B, (byte) 0x4D, (byte) 0xDF, (byte) 0xA1, (byte) 0x46, (byte) 0xC8,
            (byte) 0xB0, (byte) 0x2C, (byte) 0x01, (byte) 0x9A, (byte) 0x6B, (byte) 0x13, (byte) 0x47, (byte) 0x6E,
            (byte) 0xA6, (byte) 0xAF, (byte) 0xCF, (byte) 0xE2, (byte) 0x5F, (byte) 0xAC, (byte) 0xC5, (byte) 0xEA,
            (byte) 0xBB, (byte) 0x7C, (byte) 0x4D, (byte) 0x69, (byte) 0x66, (byte) 0x1B, (byte) 0xFF, (byte) 0xEF,
            (byte) 0x6B, (byte) 0xDC, (byte) 0x89, (byte) 0x98, (byte) 0x07, (byte) 0xF9, (byte) 0xA3, (byte) 0x0D,
            (byte) 0x5F, (byte) 0x9B, (byte) 0x1C, (byte) 0x34, (byte) 0xEB, (byte) 0x97, (byte) 0x02, (byte) 0x8D,
            (byte) 0x25, (byte) 0x7E, (byte) 0x6F, (byte) 0xE7, (byte) 0x2D, (byte) 0x7F, (byte) 0x2A, (byte) 0xE0,
            (byte) 0x2B, (byte) 0x2A, (byte) 0xB8, (byte) 0x2B, (byte) 0x7A, (byte) 0x86, (byte) 0x75, (byte) 0x60,
            (byte) 0x2D, (byte) 0x0C, (byte) 0x47, (byte) 0x4D, (byte) 0x54, (byte) 0x8D, (byte) 0x9F, (byte) 0xD2,
            (byte) 0x25, (byte) 0x6F, (byte) 0xDD, (byte) 0xDF, (byte) 0xD1, (byte) 0x59, (byte) 0x66, (byte) 0xC2,
            (byte) 0x11, (byte) 0xDE, (byte) 0x2E, (byte) 0xF5, (byte) 0xF8, (byte) 0x26, (byte) 0x3B, (byte) 0x28,
            (byte) 0xCF, (byte) 0x44, (byte) 0x83, (byte) 0xAF, (byte) 0xA1, (byte) 0x47, (byte) 0xF5, (byte) 0x32,
            (byte) 0xBC, (byte) 0x5D, (byte) 0x8D, (byte) 0x0B, (byte) 0xF3, (byte) 0x7A, (byte) 0x36, (byte) 0x3B,
            (byte) 0x3F, (byte) 0x77, (byte) 0xCA, (byte) 0x54, (byte) 0x70, (byte) 0xEC, (byte) 0x7C, (byte) 0x8B,
            (byte) 0xF2, (byte) 0x66, (byte) 0x25, (byte) 0x4E, (byte) 0x72, (byte) 0x0F, (byte) 0x82, (byte) 0x19,
            (byte) 0x33, (byte) 0x35, (byte) 0xB2, (byte) 0xBB, (byte) 0x5A, (byte) 0xFC, (byte) 0x18, (byte) 0xFF,
            (byte) 0x41, (byte) 0x15, (byte) 0xFA, (byte) 0x1B, (byte) 0xD6, (byte) 0x14, (byte) 0x45, (byte) 0xEF,
            (byte) 0x71, (byte) 0xC7, (byte) 0xEC, (byte) 0x08, (byte) 0x97, (byte) 0xF9, (byte) 0x1D, (byte) 0x4E,
            (byte) 0x4C, (byte) 0x7E, (byte) 0x56, (byte) 0xA8, (byte) 0x9E, (byte) 0x87, (byte) 0x33, (byte) 0xAC
         };

//   buffers used by the cipher at runtime
      byte[] os_plaintext = new byte[plaintext.length];
      // Separate working buffers keep the reference arrays unchanged, so both comparisons below
      // use untouched expected values.
      byte[] os_ciphertext = new byte[known_ciphertext.length];

//   protect buffers
      System.arraycopy(plaintext, 0, os_plaintext, 0, plaintext.length);

//   encrypt the plaintext
      crypt.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
      // update rather than doFinal is enough because OFB8 works byte by byte and returns output
      // for every input byte without padding.
      crypt.update(os_plaintext, 0, os_plaintext.length, os_ciphertext);

//   fail if the ciphertext is not what we expect
      if (!Arrays.equals(os_ciphertext, known_ciphertext))
      {
         // The provider's info string is included so the log shows which implementation failed.
         throw new SecurityException("AES encrypt failed KAT: " + crypt.getProvider().getInfo());
      }

//   now decrypt the known ciphertext
      System.arraycopy(known_ciphertext, 0, os_ciphertext, 0, known_ciphertext.length);

//   fill the output buffer so a no-op decryption is detected
      Arrays.fill(os_plaintext, (byte) 0xFF);

      // Re-initialising with the same key and IV restarts the keystream. In OFB, decryption
      // applies the same keystream as encryption, so the known ciphertext must give back the zero
      // plaintext.
      crypt.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
      crypt.update(os_ciphertext, 0, os_ciphertext.length, os_plaintext);

//   decryption must give back the all-zero plaintext
      if (!Arrays.equals(os_plaintext, plaintext))
      {
         throw new SecurityException("AES decrypt failed KAT: " + crypt.getProvider().getInfo());
      }
   }

   static void doAES_KAT()
   {
      // Starting with a real provider means p is never null when a catch block logs p.getInfo().
      // Each of the three tests sits in its own try, so one failure is logged and the remaining
      // tests still run.
      Provider p = Security.getProviders()[0];
//   test the application provider, the native adapter and the first system AES provider
      try
      {
         p = new ApplicationCipherProvider();
         Cipher crypt = Cipher.getInstance("AES/OFB8/NoPadding", p);

         doAES_OFB8_KAT(crypt);

      }
      catch (Exception e)
      {
         Log.w("Known Answer Test", "FAILED Provider: " + p.getInfo(), e);
      }

      try
      {
         p = new AdaptNativeCipherProvider();
         Cipher crypt = Cipher.getInstance("AES/OFB8/NoPadding", p);

         doAES_OFB8_KAT(crypt);

      }
      catch (Exception e)
      {
         Log.w("Known Answer Test", "FAILED Provider: " + p.getInfo(), e);
      }

      try
      {
         // Security.getProviders with a filter returns null when nothing matches, and the [0] then
         // throws inside this try. The warning then names the provider from the previous test.
         p = Security.getProviders("Cipher.AES")[0];
         Cipher crypt = Cipher.getInstance("AES/OFB8/NoPadding", p);

         doAES_OFB8_KAT(crypt);

      }
      catch (Exception x)
      {
         Log.w("Known Answer Test", "FAILED Provider: " + p.getInfo(), x);
      }

      // Logged after all three attempts whatever their outcome, since failures are only logged and
      // never rethrown.
      Log.i("Known Answer Test", "COMPLETED");
   }


/**
    * Derives key material from the master key with HMAC-SHA512.
    * The length of keyMaterial in bits is part of the hashed message, and keyMaterial, up to 64
    * bytes, takes the start of the HMAC.
    *
    * @param masterKey
    * @param keyMaterial
    */
   public static void DoKeyDerivation(byte[] masterKey, byte[] keyMaterial)
   {
      // The message is 4 + 7 + 1 + 14 + 4 = 30 bytes, and flip() sets the limit to 30, so the two
      // spare bytes of the 32-byte buffer are never hashed. Both ints are written little-endian.
      ByteBuffer message = ByteBuffer.allocate(32);
      message.order(ByteOrder.LITTLE_ENDIAN);
//	[1]: 1   (4 bytes)
 //	[2]: "iLO IRC" (7 bytes)										69 4c 4f 20 49 52 43 
//	[3]: 0   (1 byte)											00
//	[4]: Label: "key derivation"										6b 65 79 20 64 65 72 69 76 61 74 69 6f 6e
 //	[5]: lengthoutputbits (4 bytes)
      message.putInt(1);
      message.put("iLO IRC".getBytes());
      message.put((byte) 0);
      message.put("key derivation".getBytes());
      // The requested length is written in bits, so a 16-byte keyMaterial writes 128.
      message.putInt(keyMaterial.length * 8);
      ((Buffer) message).flip();

      try
      {
         Mac hmac = Mac.getInstance("HmacSHA512");
         hmac.init(new SecretKeySpec(masterKey, "HmacSHA512"));
         hmac.update(message);
         // Only keyMaterial.length bytes of the 64-byte HMAC-SHA512 output are copied. A longer
         // array makes arraycopy throw before anything is copied.
         System.arraycopy(hmac.doFinal(), 0, keyMaterial, 0, keyMaterial.length);
      }
      catch (Exception e)
      {
         // Errors are only logged, and keyMaterial keeps whatever it held before.
         DebugLog.LogD("DoKeyDerivation", e.getMessage());
      }
   }

   /**
    * Encryption
    */
   public final static int CIPHER_NONE = 0;
   public final static int CIPHER_RC4 = 1;
   public final static int CIPHER_AES128 = 2;
   public final static int CIPHER_AES256 = 3;

   /**
    * Currently selected id. While it is CIPHER_NONE, EncryptBuffer and DecryptBuffer leave buffers
    * untouched.
    */
   private int cipher = CIPHER_NONE;
   /**
    * Active pair chosen by SetCipher from the per-algorithm ciphers below. These are also the
    * objects that buffer operations lock on.
    */
   private Cipher encrypt_cipher = null;
   private Cipher decrypt_cipher = null;

   private Cipher RC4encrypter = null;
   private Cipher RC4decrypter = null;
   private Cipher Aes128encrypter = null;
   private Cipher Aes128decrypter = null;
   private Cipher Aes256encrypter = null;
   private Cipher Aes256decrypter = null;

   /**
    * Sixteen bytes, one AES block. The V2 handshake fills encrypt_iv with random bytes and
    * decrypt_iv with the IV the server sends.
    */
   private byte[] encrypt_iv = new byte[16];
   private byte[] decrypt_iv = new byte[16];
   private byte[] encrypt_key = new byte[16];
   private byte[] decrypt_key = new byte[16];

   /**
    * Decrypts the first length bytes of buf over themselves. A stream cipher gives exactly one
    * output byte per input byte, so the sizes match.
    */
   public void DecryptBuffer(byte[] buf, int length)
   {
      if (cipher != CIPHER_NONE)
      {
         int len;
         try
         {
            // The keystream position is state inside the Cipher, so locking serialises threads
            // that share it and keeps each byte at its right position.
            synchronized (decrypt_cipher)
            {
               len = decrypt_cipher.update(buf, 0, length, buf);//in-place
               Log.d("DecryptBuffer", len + " bytes");
            }
         }
         catch (Exception e)
         {
            Log.e("DecryptBuffer", "Exception using cipher", e);
         }
      }
   }

   public void EncryptBuffer(byte[] buf, int length)
   {
      // Errors are caught here so the caller can't tell encrypted output from a failure, which is
      // why the catch overwrites the buffer.
      if (cipher != CIPHER_NONE)
      {
         int len;
         try
         {
            synchronized (encrypt_cipher)
            {
               len = encrypt_cipher.update(buf, 0, length, buf);//in-place
               Log.d("EncryptBuffer", len + " bytes");
            }
         }
         catch (Exception e)
         {
            Log.e("EncryptBuffer", "Exception using cipher", e);
            Arrays.fill(buf, 0, length, (byte) 0); // send no plaintext in place of ciphertext
         }
      }
   }

   /**
    * Creates fresh RC4 and AES/OFB8 encrypters and keys them with encIV and encKey; the active
    * pair changes only when SetCipher is called next.
    */
   private void InitEncrypt(int cipher, byte[] encIV, byte[] encKey)
   {
      try
      {
         // Tries the platform's ARCFOUR first and falls back to ApplicationCipherProvider only if
         // creating it throws.
         RC4encrypter = Cipher.getInstance("ARCFOUR");
      }
      catch (Exception e)
      {
         Log.w("InitCrypto", "Exception creating RC4 cipher: ", e);
         try
         {
            RC4encrypter = Cipher.getInstance("ARCFOUR", new ApplicationCipherProvider());
         }
         catch (Exception e1)
         {
            Log.wtf("Retrieving Application-Provided cipher", e1);
         }
      }
      try
      {
         RC4encrypter.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey, "ARCFOUR"));
      }
      catch (Exception e)
      {
         Log.e("InitEncrypt", "Exception configuring RC4 cipher: ", e);
      }

      try
      {
         // The platform AES is used only if it passes the known answer test. If creating it or the
         // test throws, the code tries AdaptNativeCipherProvider with the same test, and then
         // ApplicationCipherProvider.
         Aes128encrypter = Cipher.getInstance("AES/OFB8/NoPadding");
         Aes256encrypter = Cipher.getInstance("AES/OFB8/NoPadding");
         doAES_OFB8_KAT(Aes128encrypter);//verify the provider
      }
      catch (Exception e)
      {
         Log.w("InitEncrypt", "Exception creating Native AES ciphers: ", e);
         try
         {
            Aes128encrypter = Cipher.getInstance("AES/OFB8/NoPadding", new AdaptNativeCipherProvider());
            Aes256encrypter = Cipher.getInstance("AES/OFB8/NoPadding", new AdaptNativeCipherProvider());
            doAES_OFB8_KAT(Aes128encrypter);//verify the provider
         }
         catch (Exception e1)
         {
            Log.e("InitEncrypt", "Exception creating Native AES Adapter ciphers: ", e1);
            try
            {
               Aes128encrypter = Cipher.getInstance("AES/OFB8/NoPadding", new ApplicationCipherProvider());
               Aes256encrypter = Cipher.getInstance("AES/OFB8/NoPadding", new ApplicationCipherProvider());
            }
            catch (Exception e2)
            {
               Log.wtf("Retrieving Application-Provided cipher", e2);
            }
         }
      }
      try
      {
         // This init must come after the known answer test, because the test leaves the cipher
         // keyed with its own test key and IV.
         Aes128encrypter.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey, "AES"), new IvParameterSpec(encIV));
         Aes256encrypter.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey, "AES"), new IvParameterSpec(encIV));
      }
      catch (Exception e)
      {
         Log.e("InitCrypto", "Exception configuring AES ciphers: ", e);
      }
   }

   /**
    * Mirrors InitEncrypt for the receive direction, with the same fallback order and the known
    * answer test on each AES choice.
    */
   private void InitDecrypt(int cipher, byte[] decIV, byte[] decKey)
   {
      try
      {
         RC4decrypter = Cipher.getInstance("ARCFOUR");
      }
      catch (Exception e)
      {
         Log.w("InitCrypto", "Exception creating RC4 cipher: ", e);
         try
         {
            RC4decrypter = Cipher.getInstance("ARCFOUR", new ApplicationCipherProvider());
         }
         catch (Exception e1)
         {
            Log.wtf("Retrieving Application-Provided cipher", e1);
         }
      }
      try
      {
         RC4decrypter.init(Cipher.DECRYPT_MODE, new SecretKeySpec(decKey, "ARCFOUR"));
      }
      catch (InvalidKeyException e)
      {
         Log.e("InitCrypto", "Exception configuring RC4 cipher: ", e);
      }

      try
      {
         Aes128decrypter = Cipher.getInstance("AES/OFB8/NoPadding");
         Aes256decrypter = Cipher.getInstance("AES/OFB8/NoPadding");
         doAES_OFB8_KAT(Aes128decrypter);//verify the provider

      }
      catch (Exception e)
      {
         Log.w("InitCrypto", "Exception creating Native AES ciphers: ", e);
         try
         {
            Aes128decrypter = Cipher.getInstance("AES/OFB8/NoPadding", new AdaptNativeCipherProvider());
            Aes256decrypter = Cipher.getInstance("AES/OFB8/NoPadding", new AdaptNativeCipherProvider());
            doAES_OFB8_KAT(Aes128decrypter);//verify the provider

         }
         catch (Exception e1)
         {
            Log.e("InitCrypto", "Exception creating Native AES Adapter ciphers: ", e1);
            try
            {
               Aes128decrypter = Cipher.getInstance("AES/OFB8/NoPadding", new ApplicationCipherProvider());
               Aes256decrypter = Cipher.getInstance("AES/OFB8/NoPadding", new ApplicationCipherProvider());
               doAES_OFB8_KAT(Aes128decrypter);//verify the provider

            }
            catch (Exception e2)
            {
               Log.wtf("Retrieving Application-Provided cipher", e2);
            }
         }
      }

      try
      {
         Aes128decrypter.init(Cipher.DECRYPT_MODE, new SecretKeySpec(decKey, "AES"), new IvParameterSpec(decIV));
         Aes256decrypter.init(Cipher.DECRYPT_MODE, new SecretKeySpec(decKey, "AES"), new IvParameterSpec(decIV));
      }
      catch (Exception e)
      {
         Log.e("InitCrypto", "Exception configuring AES ciphers: ", e);
      }
   }

   public void InitCrypto(int cipher)
   {
      // Log Crypto providers
      TreeSet<String> algos = new TreeSet<String>();//sorted
      // Collects "key -> value [provider" strings for every provider entry into a sorted set, so
      // the log is ordered and free of duplicates.
      for (Provider p : Security.getProviders()) {
         for (Map.Entry<Object, Object> entry : p.entrySet()) {
            String s = entry.getKey().toString() + " -> " + entry.getValue().toString() + " [" + p.toString();
            // Removing the 10-character "Alg.Alias." prefix lets aliases sort in among the real
            // names, so the "Cipher" filter below also shows aliased ciphers.
            if (s.startsWith("Alg.Alias.")) {
               s = s.substring(10);
            }
            algos.add(s);
         }
      }
      Log.i("InitCrypto", "Available Ciphers: ");
      for (String a : algos) {
         if (a.startsWith("Cipher")) Log.i("InitCrypto", a);
      }


      // New ciphers are built only when the requested id differs from the current selection. This
      // method doesn't change the selection; SetCipher must still be called.
      if (cipher != this.cipher)
      {
         InitEncrypt(cipher, encrypt_iv, encrypt_key);
         InitDecrypt(cipher, decrypt_iv, decrypt_key);
      }
   }

   /**
    * Stores the arrays by reference, so later changes to them, including the wipe in
    * disconnectFunc, affect the caller's arrays. Call it before any Init step, which reads these
    * fields.
    */
   public void SetCryptoKeys(byte[] encrypt_key, byte[] decrypt_key)
   {
      this.encrypt_key = encrypt_key;
      this.decrypt_key = decrypt_key;
   }

   /**
    * Copies the current per-algorithm cipher references. If it is called before
    * InitEncrypt/InitDecrypt, or before they are called again, the pair keeps the old or null
    * objects.
    */
   public void SetCipher(int c)
   {
      switch (c)
      {
         case CIPHER_RC4:
            decrypt_cipher = RC4decrypter;
            encrypt_cipher = RC4encrypter;
            break;
         case CIPHER_AES128:
            decrypt_cipher = Aes128decrypter;
            encrypt_cipher = Aes128encrypter;
            break;
         case CIPHER_AES256:
            decrypt_cipher = Aes256decrypter;
            encrypt_cipher = Aes256encrypter;
            break;
         default:
            decrypt_cipher = null;
            encrypt_cipher = null;
            break;
      }
      cipher = c;
   }

   /****************************************************************************************************************************************************************************************************************************************************************
    *
    * Firmware Version2 Implementation
    *
    */

   private static final int V2_CLIENT_HELLO_SZ = 38;
   private static final int V2_SERVER_HELLO_SZ = 37;

   private static final byte V2_CHANNEL_KVM = 0;
   private static final byte V2_CHANNEL_CMD = 1;

   private static final byte V2_COMMAND_NEW = 0;
   private static final byte V2_COMMAND_ACQUIRE = 1;


   /**
    * Status codes read from the first byte of the decrypted server hello.
    */
   private static final byte V2_STATUS_OK = 0; //user has been authenticated
   private static final byte V2_STATUS_DENIED = 1; //user denied by server
   private static final byte V2_STATUS_BUSY = 2; //server too busy to service request 
   private static final byte V2_STATUS_NOT_SUPPORTED = 3; //version 2 connections not supported
   private static final byte V2_STATUS_BAD_REQUEST = 4; //invalid request issued by client
   private static final byte V2_STATUS_INTERNAL_ERROR = 5;  //internal server error
   private static final byte V2_STATUS_NO_SESSIONS = 6;  //no sessions available to service client request

   private static final byte V2_STATUS_NOT_LICENSED = 7;  //not licensed for this request

   /**
    * Runs the version 2 handshake. It sends a plaintext IV followed by the encrypted client hello,
    * reads the server's IV, and then reads and decrypts the server hello. On success, both
    * directions stay keyed for later traffic.
    */
   private Result RequestConnection_V2(GetRcInfo info, Channel channel)
   {
      Result result;
      byte serverHello[] = new byte[V2_SERVER_HELLO_SZ];
      byte clientHello[] = new byte[V2_CLIENT_HELLO_SZ];
      ByteBuffer bb = ByteBuffer.wrap(clientHello);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      bb.put(V2_COMMAND_NEW);
      if (channel == Channel.KVM)
         bb.put(V2_CHANNEL_KVM);
      else if (channel == Channel.COMMAND)
            bb.put(V2_CHANNEL_CMD);

      //4 bytes left as zero
      bb.putInt(0);
      // A token longer than 32 bytes overflows the 38-byte wrapped buffer and throws
      // BufferOverflowException, which is not caught here.
      bb.put(info.auth_token.getBytes());
   
    // generate a random 16 byte IV to use for encrypting client hello message 
      getRandomBytes(encrypt_iv);

      // Uses the encrypt_key field, so SetCryptoKeys must already have run.
      InitEncrypt(CIPHER_AES128, encrypt_iv, encrypt_key);

    /*
	 * Encrypt the client hello message
   */
      SetCipher(Communication.CIPHER_AES128);
      EncryptBuffer(clientHello, clientHello.length); //encrypted in place

      // The request is 16 + 38 = 54 bytes: the IV goes in the clear so the server can start its
      // matching decrypter.
      byte req[] = new byte[16 + clientHello.length]; //16 bytes for the IV, then 38 bytes for the client hello
      System.arraycopy(encrypt_iv, 0, req, 0, encrypt_iv.length);
      System.arraycopy(clientHello, 0, req, 16, clientHello.length);
    
    /*
	 * Send IV and client hello message
	 */
      if (!sendFunc(req, req.length))
         result = Result.RES_FAILED;
      else if (readAllFunc(decrypt_iv, 16) != 16)
         result = Result.RES_FAILED;                                      //we should read a 16 byte IV from the server for decryption
      else
      {
          /*
		 * Set up decryption with the IV received from the server
		 */
         InitDecrypt(CIPHER_AES128, decrypt_iv, decrypt_key);
         // SetCipher is repeated because the earlier call captured the decrypter that existed
         // before InitDecrypt replaced it.
         SetCipher(CIPHER_AES128);

         if (readAllFunc(serverHello, V2_SERVER_HELLO_SZ) != V2_SERVER_HELLO_SZ)   //read server hello
            return Result.RES_FAILED;
         DecryptBuffer(serverHello, V2_SERVER_HELLO_SZ);

         // Only the status byte is checked; the other 36 decrypted bytes are not looked at here.
         // The listed statuses are mapped to results, with not-licensed reported as
         // REQ_BAD_RESPOND, and codes 3, 4 and 5 or any unknown value give RES_FAILED.
         switch (serverHello[0])
         {
            case V2_STATUS_OK:
               DebugLog.LogD("RequestConnection", "Authenticated");
               result = Result.RES_SUCCESS;
               break;
            case V2_STATUS_DENIED:
               DebugLog.LogD("RequestConnection", "Denied");
               result = Result.REQ_DENIED;
               break;
            case V2_STATUS_BUSY:
               DebugLog.LogD("RequestConnection", "Busy");
               result = Result.REQ_BUSY;
               break;
            case V2_STATUS_NO_SESSIONS:
               DebugLog.LogD("RequestConnection", "No free Sessions Notification");
               result = Result.REQ_NO_FREE_SESSION;
               break;
            case V2_STATUS_NOT_LICENSED:
               DebugLog.LogD("RequestConnection", "Not Licensed");
               result = Result.REQ_BAD_RESPOND;
               break;
            default:
               result = Result.RES_FAILED;
               break;
         }
      }
      return result;
   }

   /**
    * Sends to the version 2 path when info.version2 is set. Otherwise it runs version 1, in which
    * the server speaks first with a one-byte prompt.
    */
   public Result RequestConnection(GetRcInfo info, Communication.Channel channel)
   {
      Result result;
      byte buff[] = new byte[1];

      if (info.version2)    //use version 2 security/access scheme
      {
         result = RequestConnection_V2(info, channel);
      }
      else     //otherwise use version 1 security / access scheme
      {
         if (readFunc(buff, 1) != 1)
         {
            result = Result.RES_FAILED;
         }
         else
         {
            DebugLog.LogD("RequestConnection", "readFunc OK.");
            // The do { } while (false) block runs once, and its breaks leave early with result
            // already set.
            do
            {
               if (buff[0] != V1_RESPONSE_AUTHENTICATE)
               {
                  result = Result.REQ_BAD_RESPOND;
                  break;
               }
               int cmd = 0;
               if (channel == Channel.KVM)
               {
                  cmd = V1_COMMAND_REQ_KVM;
               }
               else if (channel == Channel.COMMAND)
               {
                  cmd = V1_COMMAND_REQ_CMDCHANNEL;
               }
               byte[] cmd2iLO = new byte[2];
               if (info.encrypt_key)
               {
                  cmd |= V1_COMMAND_REQ_LOGIN_ENCRYPTION_FLAG;
               }
               // The command word is sent little-endian. KVM with the encryption flag is 0x2001 |
               // 0x8000 = 0xA001, sent as bytes 0x01, 0xA0.
               cmd2iLO[0] = (byte) (cmd & 0xFF);
               cmd2iLO[1] = (byte) (cmd >> 8);

               byte[] r = new byte[cmd2iLO.length + info.auth_token.length()];
               System.arraycopy(cmd2iLO, 0, r, 0, cmd2iLO.length);//Command word
               System.arraycopy(info.auth_token.getBytes(), 0, r, cmd2iLO.length, info.auth_token.length());//token
               if (info.encrypt_key)
               {
                  //XOR token with the encryption key
                  for (int i = 0; i < info.auth_token.length(); i++)
                  {
                     // Each token byte is XORed with the EncKeyString character at i modulo its
                     // length, so a 4-character key repeats every 4 bytes of the token.
                     r[i + cmd2iLO.length] = (byte) (r[i + cmd2iLO.length] ^ info.EncKeyString.charAt(i % info.EncKeyString.length()));
                  }
               }
               if (!sendFunc(r, r.length))
               {
                  result = Result.RES_FAILED;
                  break;
               }
               readFunc(buff, 1);
               // Maps the reply byte to a Result. The drop, seize and share codes have no case and
               // give RES_FAILED.
               switch (buff[0])
               {
                  case V1_RESPONSE_AUTHENTICATED:
                     DebugLog.LogD("RequestConnection", "Authenticated");
                     result = Result.RES_SUCCESS;
                     break;
                  case V1_RESPONSE_DENIED:
                     DebugLog.LogD("RequestConnection", "Denied");
                     result = Result.REQ_DENIED;
                     break;
                  case V1_RESPONSE_NO_SESSIONS:
                     DebugLog.LogD("RequestConnection", "No free Sessions Notification");
                     result = Result.REQ_NO_FREE_SESSION;
                     break;
                  case V1_RESPONSE_NEG_BUSY:
                     DebugLog.LogD("RequestConnection", "Busy");
                     result = Result.REQ_BUSY;
                     break;
                  case V1_RESPONSE_NEG_BUSY_NO_MURC:
                     DebugLog.LogD("RequestConnection", "Busy");
                     result = Result.RES_BUSY_NO_MURC;
                     break;
                  default:
                     result = Result.RES_FAILED;
                     break;
               }
            }
            while (false);
         }
      }
      return result;
   }

   /**
    * Fills the whole array. Above JELLY_BEAN_MR2 it uses SecureRandom; otherwise it reads
    * /dev/urandom and turns any failure into a SecurityException.
    */
   private void getRandomBytes(byte[] data)
   {
      //SecureRandom on newer releases, /dev/urandom otherwise
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
      {
         SecureRandom rng = new SecureRandom();
         rng.nextBytes(data);
      }
      else
      {
         try
         {
            DataInputStream dis = new DataInputStream(new FileInputStream("/dev/urandom"));
            dis.readFully(data);
         }
         catch (Exception e)
         {
            throw new SecurityException("Failed to seed OpenSSL PRNG", e);
         }
      }
   }


   //V1 Constants
   private static final int V1_COMMAND_REQ_KVM = 0x2001;
   private static final int V1_COMMAND_REQ_CMDCHANNEL = 0x2002;
   private static final int V1_COMMAND_REQ_LOGIN_ENCRYPTION_FLAG = 0x8000;

   /**
    * Single response bytes sent by the server in the version 1 handshake.
    */
   private static final byte V1_RESPONSE_AUTHENTICATE = 0x50;
   private static final byte V1_RESPONSE_DENIED = 0x51;
   private static final byte V1_RESPONSE_AUTHENTICATED = 0x52;
   private static final byte V1_RESPONSE_DROP = 0x54;
   private static final byte V1_RESPONSE_NEG_BUSY = 0x53;
   private static final byte V1_RESPONSE_NEG_SEIZE = 0x55;
   private static final byte V1_RESPONSE_NEG_SHARE = 0x56;
   private static final byte V1_RESPONSE_NO_SESSIONS = 0x58;
   private static final byte V1_RESPONSE_NEG_BUSY_NO_MURC = 0x59;
}
