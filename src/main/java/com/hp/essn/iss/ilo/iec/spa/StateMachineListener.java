/*
 * Four-method callback interface returning int results and a FileInputStream for a named file.
 */
package com.hp.essn.iss.ilo.iec.spa;

import java.io.FileInputStream;

public interface StateMachineListener {
	int notifyState(int state);
	int notifyStop(int result);
	FileInputStream openStreamFile(String file);
	int refreshVideo(boolean refresh);
}
