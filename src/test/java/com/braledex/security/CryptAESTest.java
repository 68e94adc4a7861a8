/*
 * Checks CryptAES round trips: output is zero-padded to whole 16-byte blocks, and the crypt.key
 * system property changes the key that new instances use.
 */
package com.braledex.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** RAW_DATA is stored through CryptAES: zero-padded to whole 16-byte blocks. */
public class CryptAESTest {

	@Test
	public void decryptGivesBackTheDataZeroPaddedToWholeBlocks() throws Exception {
		byte[] raw = "header and reply, 33 bytes long..".getBytes();
		byte[] enc = new CryptAES().encrypt(raw);
		// 33 bytes round up to three 16-byte blocks, so 48 bytes.
		assertEquals(48, enc.length);
		assertFalse(Arrays.equals(Arrays.copyOf(enc, raw.length), raw));
		// Decrypt also returns the 15 zero bytes that were added, so callers must cut by a known
		// length.
		assertArrayEquals(Arrays.copyOf(raw, 48), new CryptAES().decrypt(enc));

		byte[] block = "exactly 16 bytes".getBytes();
		// 16 bytes fill one block exactly, so nothing is added.
		assertArrayEquals(block, new CryptAES().decrypt(new CryptAES().encrypt(block)));
	}

	@Test
	public void theKeyCanBeSetByTheCryptKeyProperty() throws Exception {
		byte[] block = "exactly 16 bytes".getBytes();
		byte[] byDefault = new CryptAES().encrypt(block);
		// Set before new CryptAES() so that this instance picks it up.
		System.setProperty("crypt.key", "ANOTHER_KEY_0016");
		try {
			byte[] byOther = new CryptAES().encrypt(block);
			assertFalse(Arrays.equals(byDefault, byOther));
			assertArrayEquals(block, new CryptAES().decrypt(byOther));
		} finally {
			// Cleared in finally so later tests use the default key again.
			System.clearProperty("crypt.key");
		}
	}
}
