/*
 * Runs one remote console session at a time. start builds fresh channel objects and a thread that
 * goes through rc info, key setup and the KVM handshake, then starts the command session and reads
 * video until the stream ends. The kvm object in use marks the current session, so calls tied to
 * an older session find it ended and do nothing. end lets exactly one caller stop a session and
 * send its notice. The session thread owns the reader and cache; the bitmap and its size are
 * shared with the UI under this object's lock.
 */
package com.hp.essn.iss.ilo.iec.spa;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The remote console's engine, one for the process. A session gets the remote console
 * information, opens the video (KVM) and command channels to the iLO, decodes the server's screen
 * into a bitmap, and sends keys, mouse and power commands.
 *
 * Listener states: 1 rc info had, 2 KVM channel open, 3 command channel open. Stop codes: 10 no
 * rc info, 11 KVM port not reached, 12 refused, 13 not licensed, 14 no free session, 15 busy,
 * 16 busy and not shareable, 17 command channel refused, 18 KVM stream lost, 21 denied, 22
 * acquired by another user.
 *
 * Past the handshakes of Communication.RequestConnection, everything the iLO sends is decrypted
 * with DecryptBuffer and everything the client sends goes out plain. The KVM stream from the iLO
 * is a series of messages, numbers little-endian:
 * <ul>
 * <li>0x01 size: width, height (u16 each). A new black screen.</li>
 * <li>0x02 block: x, y (u16 each), then the 16 x 16 pixels at (x, y), row by row, as bits read
 * most significant first and padded to a whole byte at the block's end. A pixel is 1 and then a
 * cached colour's usage rank in Cache.lru_lengths[active] bits (Cache.find), or 0 and then a new
 * colour in 15 bits, RGB 5:5:5, which Cache.lru caches. Cache.prune runs after each block, and
 * pixels outside the screen are dropped.</li>
 * <li>0x03 frame end.</li>
 * </ul>
 * The client sends a key on the KVM channel as {1, virtual key, 1 down / 0 up, 0} and a mouse
 * event as {2, buttons, x low, x high, y low, y high}; the power command goes on the command
 * channel as {0, 0, option, 0}.
 */
public class StateMachine {
	private static final StateMachine sm = new StateMachine();

	/** Android key codes and the Windows virtual keys they send, past letters, digits and F keys. */
	private static final int[] KEYS = {
			KeyEvent.KEYCODE_SPACE, 32, KeyEvent.KEYCODE_ENTER, 13, KeyEvent.KEYCODE_DEL, 8,
			KeyEvent.KEYCODE_TAB, 9, KeyEvent.KEYCODE_ESCAPE, 27, KeyEvent.KEYCODE_FORWARD_DEL, 46,
			KeyEvent.KEYCODE_DPAD_LEFT, 37, KeyEvent.KEYCODE_DPAD_UP, 38, KeyEvent.KEYCODE_DPAD_RIGHT, 39,
			KeyEvent.KEYCODE_DPAD_DOWN, 40, KeyEvent.KEYCODE_SHIFT_LEFT, 160, KeyEvent.KEYCODE_SHIFT_RIGHT, 160,
			KeyEvent.KEYCODE_CTRL_LEFT, 162, KeyEvent.KEYCODE_CTRL_RIGHT, 162, KeyEvent.KEYCODE_ALT_LEFT, 164,
			KeyEvent.KEYCODE_ALT_RIGHT, 164, KeyEvent.KEYCODE_META_LEFT, 91, KeyEvent.KEYCODE_SYSRQ, 44,
			KeyEvent.KEYCODE_LEFT_BRACKET, 219, KeyEvent.KEYCODE_RIGHT_BRACKET, 221, KeyEvent.KEYCODE_BACKSLASH, 220,
			KeyEvent.KEYCODE_GRAVE, 192, KeyEvent.KEYCODE_SEMICOLON, 186, KeyEvent.KEYCODE_APOSTROPHE, 222,
			KeyEvent.KEYCODE_COMMA, 188, KeyEvent.KEYCODE_PERIOD, 190, KeyEvent.KEYCODE_SLASH, 191,
			KeyEvent.KEYCODE_MINUS, 189, KeyEvent.KEYCODE_EQUALS, 187 };

	String host;
	private String sessionKey;
	private volatile StateMachineListener listener;
	private volatile boolean halt = true;
	public CmdSession cmd;
	public GetRcInfo info;
	private Communication kvm;
	private String acquiredMsg;
	// sends leave the caller's thread, which may be the UI thread
	private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "StateMachine send");
		t.setDaemon(true);
		return t;
	});

	private Bitmap bitmap;
	private int width, height;
	private final Cache cache = new Cache();
	private final byte[] input = new byte[4096];
	/**
	 * inputLength and inputPosition bound the decrypted bytes in input; bitBuffer holds the byte
	 * being read bit by bit, with bitCount bits left in it.
	 */
	private int inputLength, inputPosition, bitBuffer, bitCount;

	public static StateMachine instance() {
		return sm;
	}

	public boolean isHalt() {
		return halt;
	}

	/** The rc info and both channels authenticate with the session key; the cookie is not needed. */
	public void setParam(String host, String authToken, String sessionKey) {
		this.host = host;
		this.sessionKey = sessionKey;
	}

	public void setSMListener(StateMachineListener listener) {
		this.listener = listener;
	}

	public String getAcquiredMsg() {
		return acquiredMsg;
	}

	/** Starts a session on its own thread; cmd and info belong to it on return. */
	public synchronized void start() {
		// Each start creates new objects, so a late call from the previous session's threads no
		// longer matches kvm or cmd.
		final GetRcInfo i = info = new GetRcInfo();
		final CmdSession c = cmd = new CmdSession(this);
		final Communication k = kvm = new Communication();
		bitmap = null;
		width = height = 0;
		acquiredMsg = null;
		halt = false;
		new Thread(new Runnable() {
			public void run() {
				session(i, c, k);
			}
		}, "StateMachine").start();
	}

	/** Ends the session without a stop notice. */
	public void stopSM() {
		end(kvm);
	}

	private boolean ended(Communication k) {
		return halt || kvm != k;
	}

	/** Ends the session k once; closing the sockets ends the blocked reads of both channels. */
	private boolean end(Communication k) {
		CmdSession c;
		synchronized (this) {
			if (ended(k))
				return false;
			// The check and the set happen under the lock, so when several threads end the same
			// session only one of them gets true.
			halt = true;
			c = cmd;
		}
		k.disconnectFunc();
		// On the command session's own thread only its connected flag is cleared, and the session
		// is not destroyed from inside.
		if (Thread.currentThread() == c) {
			c.connected = false;
		} else {
			if (c.cmdsocket != null)
				c.cmdsocket.disconnectFunc();
			c.Destroy();
		}
		return true;
	}

	private void fail(Communication k, int code) {
		if (end(k))
			listener.notifyStop(code);
	}

	/**
	 * Maps a refused handshake to a stop code; any result not listed gives 12.
	 */
	static int stopCode(Communication.Result result) {
		switch (result) {
		case REQ_BAD_RESPOND:
			return 13;
		case REQ_NO_FREE_SESSION:
			return 14;
		case REQ_BUSY:
			return 15;
		case RES_BUSY_NO_MURC:
			return 16;
		case REQ_DENIED:
			return 21;
		default:
			return 12;
		}
	}

	private void session(GetRcInfo i, CmdSession c, Communication k) {
		if (!i.getRcInfo(host, sessionKey)) {
			fail(k, 10);
			return;
		}
		// Checked after each slow step, so a stopSM during connecting sends no further state.
		if (ended(k))
			return;
		listener.notifyState(1);
		if (i.version2) {
			// Both channels get the same two 16-byte keys, bytes 0 to 15 and 16 to 31 of the
			// derived material. Bytes 32 to 63 are not used here, and all 64 bytes are wiped
			// afterwards.
			byte[] keymaterial = new byte[64];
			Communication.DoKeyDerivation(i.EncKey, keymaterial);
			k.SetCryptoKeys(Arrays.copyOfRange(keymaterial, 0, 16), Arrays.copyOfRange(keymaterial, 16, 32));
			c.cmdsocket.SetCryptoKeys(Arrays.copyOfRange(keymaterial, 0, 16), Arrays.copyOfRange(keymaterial, 16, 32));
			Arrays.fill(keymaterial, (byte) 0);
		}
		if (!k.connectFunc(host, i.Rc_Port)) {
			fail(k, 11);
			return;
		}
		Communication.Result result = k.RequestConnection(i, Communication.Channel.KVM);
		if (result != Communication.Result.RES_SUCCESS) {
			fail(k, stopCode(result));
			return;
		}
		// a server that is off sends no video, which is no reason to give up
		k.SetTimeoutFunc(0);
		if (ended(k))
			return;
		listener.notifyState(2);
		c.start();
		try {
			readVideo(k);
		} catch (IOException e) {
			DebugLog.LogD("StateMachine", "KVM stream: " + e);
		}
		// Reached on a read error or once the session has ended. In the second case end returns
		// false, so no stop notice goes out, as stopSM promises.
		fail(k, 18);
	}

	/** Called by the command session once its channel is open or refused. */
	public void NotifyCmdConnected(boolean connected) {
		if (halt || Thread.currentThread() != cmd)
			return;
		if (connected)
			listener.notifyState(3);
		else
			fail(kvm, 17);
	}

	/** Another user took the session: msg says who. */
	public void AcquiredHandle(String msg) {
		// The message is kept even when no notice is sent, so getAcquiredMsg can report it.
		acquiredMsg = msg;
		if (Thread.currentThread() == cmd && end(kvm))
			listener.notifyStop(22);
	}

	private int next(Communication k) throws IOException {
		if (inputPosition == inputLength) {
			// Reads up to 4096 bytes and decrypts the whole chunk in place, so decryption follows
			// the stream in arrival order. A count of 0 or less ends the stream as an IOException.
			int n = k.readFunc(input, input.length);
			if (n <= 0)
				throw new IOException("read " + n);
			k.DecryptBuffer(input, n);
			inputLength = n;
			inputPosition = 0;
		}
		return input[inputPosition++] & 0xFF;
	}

	private int u16(Communication k) throws IOException {
		// Java evaluates left to right, so the first byte is the low one: 0x20 then 0x03 gives
		// 0x0320, which is 800.
		return next(k) | next(k) << 8;
	}

	private int bits(Communication k, int n) throws IOException {
		int v = 0;
		while (n-- > 0) {
			if (bitCount == 0) {
				bitBuffer = next(k);
				bitCount = 8;
			}
			// Reads the most significant bit first: from the byte 0xB0, bits(1) gives 1 and then
			// bits(3) gives binary 011, which is 3.
			v = (v << 1) | ((bitBuffer >> --bitCount) & 1);
		}
		return v;
	}

	private void readVideo(Communication k) throws IOException {
		inputLength = inputPosition = 0;
		cache.reset();
		while (!ended(k)) {
			int type = next(k);
			if (type == 1) {
				int w = u16(k), h = u16(k);
				// The new bitmap is built outside the lock and swapped in together with its size,
				// so readers never pair it with the old screen's size.
				Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				b.eraseColor(Color.BLACK);
				synchronized (this) {
					bitmap = b;
					width = w;
					height = h;
				}
				listener.refreshVideo(true);
				cmd.SetStatusDisplay(w + "x" + h);
			} else if (type == 2) {
				// Arguments are read left to right, so x is read before y.
				decodeBlock(k, u16(k), u16(k));
			} else if (type == 3) {
				listener.refreshVideo(false);
			} else {
				throw new IOException("unknown KVM message " + type);
			}
		}
	}

	/** Decodes the block at (x, y) onto the screen and returns its pixels. */
	int[] decodeBlock(Communication k, int x, int y) throws IOException {
		int[] pixels = new int[256];
		int[] color = new int[1], index = new int[1], length = new int[1], usage = new int[1];
		// Dropping leftover bits starts this block at a byte boundary, which skips the padding at
		// the end of the block before.
		bitCount = 0;
		for (int p = 0; p < 256; p++) {
			if (bits(k, 1) == 1) {
				cache.find(bits(k, cache.lru_lengths[cache.colorCache.active]), color);
			} else {
				color[0] = bits(k, 15);
				cache.lru(color[0], index, length, usage);
			}
			int r = (color[0] >> 10) & 31, g = (color[0] >> 5) & 31, b = color[0] & 31;
			// Widens 5-bit channels to 8 bits by repeating their top bits: 31 gives 248 | 7 = 255,
			// and 16 gives 128 | 4 = 132.
			pixels[p] = Color.rgb(r << 3 | r >> 2, g << 3 | g >> 2, b << 3 | b >> 2);
		}
		cache.prune();
		synchronized (this) {
			// Blocks starting off the screen are dropped and edge blocks are clipped. At x 1008 on
			// a 1020-wide screen only 12 columns are set, and the stride stays 16.
			if (bitmap != null && x < width && y < height)
				bitmap.setPixels(pixels, 0, 16, x, y, Math.min(16, width - x), Math.min(16, height - y));
		}
		return pixels;
	}

	public synchronized Bitmap getBitmap() {
		return bitmap;
	}

	public synchronized int getWidth() {
		return width;
	}

	public synchronized int getHeight() {
		return height;
	}

	public void ClearScreen() {
		synchronized (this) {
			if (bitmap == null)
				return;
			bitmap.eraseColor(Color.BLACK);
		}
		listener.refreshVideo(false);
	}

	private void send(final Communication k, final byte[] packet) {
		sender.execute(new Runnable() {
			public void run() {
				// The channel was fixed when the packet was queued, so a later start does not
				// redirect it.
				k.sendFunc(packet, packet.length);
			}
		});
	}

	/** Sends a Windows virtual key as SPAKeyboard names it. */
	public void SendKeyButton(int vk, boolean down) {
		send(kvm, new byte[] { 1, (byte) vk, (byte) (down ? 1 : 0), 0 });
	}

	static int virtualKey(int keyCode) {
		if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)
			return 'A' + keyCode - KeyEvent.KEYCODE_A;
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
			return '0' + keyCode - KeyEvent.KEYCODE_0;
		if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12)
			return 112 + keyCode - KeyEvent.KEYCODE_F1;
		// The table alternates key code and virtual key, and 0 means no mapping. The left and
		// right shift, control and alt keys each share one virtual key.
		for (int i = 0; i < KEYS.length; i += 2)
			if (KEYS[i] == keyCode)
				return KEYS[i + 1];
		return 0;
	}

	/** Sends an Android key code as its virtual key; a key with none sends nothing. */
	public void SendKey(int keyCode, boolean down) {
		int vk = virtualKey(keyCode);
		if (vk != 0)
			SendKeyButton(vk, down);
	}

	public void SendMouse(int x, int y, byte buttons) {
		// x and y go low byte first, so x = 300 becomes 0x2C then 0x01.
		send(kvm, new byte[] { 2, buttons, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8) });
	}

	public void SendPower(final int option) {
		final CmdSession c = cmd;
		sender.execute(new Runnable() {
			public void run() {
				c.transmitb(new byte[] { 0, 0, (byte) option, 0 }, 4);
			}
		});
	}
}
