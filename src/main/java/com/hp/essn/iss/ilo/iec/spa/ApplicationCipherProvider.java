/*
 * Registers a JCA provider that maps ARCFOUR to the in-app RC4 class and AES to the in-app Aes
 * class, which accepts only OFB or OFB8 mode, no padding and raw keys.
 */
package com.hp.essn.iss.ilo.iec.spa;

import java.security.Provider;

public class ApplicationCipherProvider extends Provider {
	private static final long serialVersionUID = 5570026650719878168L;

	protected ApplicationCipherProvider() {
		super("Application Cipher Provider", 1.0, "Implementation within the application");
		put("Cipher.ARCFOUR", RC4.class.getName());
		put("Cipher.ARCFOUR SupportedKeyFormats", "RAW");
		put("Cipher.AES", Aes.class.getName());
		put("Cipher.AES SupportedModes", "OFB|OFB8");
		put("Cipher.AES SupportedPaddings", "NOPADDING");
		put("Cipher.AES SupportedKeyFormats", "RAW");
    }
}
