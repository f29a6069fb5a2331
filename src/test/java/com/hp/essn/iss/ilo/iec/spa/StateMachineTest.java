/*
 * Tests of StateMachine's block decoder and its two mapping tables, run under Robolectric for the
 * android classes. decodesCachedAndNewColours encodes a 16 by 16 block with a Cache as the
 * encoder, then checks that decodeBlock reads it back as ARGB pixels. The other two tests compare
 * StateMachine's key-code and stop-code mappings with fixed tables.
 */
package com.hp.essn.iss.ilo.iec.spa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {
	/** A channel that reads the given bytes and then ends. */
	private static Communication stream(byte[] data) {
		return new Communication() {
			int at;

			@Override
			public int readFunc(byte[] buf, int length) {
				// Hands out at most length bytes per call and returns -1 once every byte has been
				// read.
				int n = Math.min(length, data.length - at);
				if (n <= 0)
					return -1;
				System.arraycopy(data, at, buf, 0, n);
				at += n;
				return n;
			}
		};
	}

	@Test
	public void decodesCachedAndNewColours() throws Exception {
		int[] colours = { 0x7C00, 0x03E0, 0x001F, 0x7FFF };
		int[] argb = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE };
		Cache encoder = new Cache();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int bits = 0, count = 0, cached = 0;
		int[] expected = new int[256];
		for (int p = 0; p < 256; p++) {
			// The first four pixels bring each colour in once as new; after that (p / 3) % 4
			// repeats colours in runs of three, e.g. p = 4 and 5 give 1 and p = 6 to 8 give 2, so
			// most pixels should hit the cache.
			int c = p < 4 ? p : (p / 3) % 4;
			expected[p] = argb[c];
			int[] index = new int[1], length = new int[1], usage = new int[1];
			int value, size;
			// A hit is coded as a 1 bit and then length bits of usage, e.g. length 2, usage 1
			// gives the bits 101 and size 3; a miss is the 16-bit colour, whose top bit is 0
			// because every colour is below 0x8000.
			if (encoder.lru(colours[c], index, length, usage) == 1 && usage[0] < (1 << length[0])) {
				value = 1 << length[0] | usage[0];
				size = 1 + length[0];
				cached++;
			} else {
				value = colours[c];
				size = 16;
			}
			// Bits go out most significant first and are packed into whole bytes.
			for (int b = size - 1; b >= 0; b--) {
				bits = bits << 1 | (value >> b & 1);
				if (++count == 8) {
					out.write(bits);
					bits = count = 0;
				}
			}
		}
		// The last partial byte is padded with 0 bits on the right.
		if (count > 0)
			out.write(bits << (8 - count));
		// Makes sure the cached path was really exercised, not only the 16-bit one.
		assertEquals(true, cached > 100);
		assertArrayEquals(expected, new StateMachine().decodeBlock(stream(out.toByteArray()), 0, 0));
	}

	@Test
	public void mapsKeysToVirtualKeys() {
		// Pairs of an Android key code and the code expected from virtualKey; a key with no
		// mapping, like volume up, must give 0.
		int[][] keys = { { KeyEvent.KEYCODE_A, 65 }, { KeyEvent.KEYCODE_9, 57 }, { KeyEvent.KEYCODE_F12, 123 },
				{ KeyEvent.KEYCODE_DPAD_DOWN, 40 }, { KeyEvent.KEYCODE_SHIFT_RIGHT, 160 }, { KeyEvent.KEYCODE_VOLUME_UP, 0 } };
		for (int[] k : keys)
			assertEquals(KeyEvent.keyCodeToString(k[0]), k[1], StateMachine.virtualKey(k[0]));
	}

	@Test
	public void eachRefusalHasItsStopCode() {
		Communication.Result[] results = { Communication.Result.RES_FAILED, Communication.Result.REQ_BAD_RESPOND,
				Communication.Result.REQ_NO_FREE_SESSION, Communication.Result.REQ_BUSY, Communication.Result.RES_BUSY_NO_MURC,
				Communication.Result.REQ_DENIED };
		// The stop code expected for each result at the same index.
		int[] codes = { 12, 13, 14, 15, 16, 21 };
		for (int i = 0; i < results.length; i++)
			assertEquals(results[i].name(), codes[i], StateMachine.stopCode(results[i]));
	}
}
