/*
 * Registers a JCA provider whose AES cipher service is backed by NativeCBCtoOFB and advertises
 * only the OFB and OFB8 modes, no padding and raw key bytes.
 */
package com.hp.essn.iss.ilo.iec.spa;

import java.security.Provider;

public class AdaptNativeCipherProvider extends Provider {

	protected AdaptNativeCipherProvider() {
		super("Adapting Native Cipher Provider", 1.0, "Implements additional cipher mdoes using native cipher in standard modes.");

		put("Cipher.AES", NativeCBCtoOFB.class.getName());
		put("Cipher.AES SupportedModes", "OFB|OFB8");
		put("Cipher.AES SupportedPaddings", "NOPADDING");
		put("Cipher.AES SupportedKeyFormats", "RAW");
    }

}
