/*
 * Checks the list screen's tabs, title and version. It also checks that every R field naming a
 * packaged resource carries the id the runtime gives that resource.
 */
package com.hp.essn.iss.ilo.iec.spa;

import static org.junit.Assert.assertEquals;

import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void launcherScreenOpens() {
		SelectiLOActivity a = App.launcher();
		TabHost tabs = a.getTabHost();
		assertEquals(4, tabs.getTabWidget().getTabCount());
		assertEquals("iLOs", ((TextView) a.findViewById(R.id.textview_title_select)).getText().toString());
		assertEquals("1.0", ((TextView) a.findViewById(R.id.text_version)).getText().toString());
	}

	@Test
	public void rFieldsNameTheResourcesTheAppShips() throws Exception {
		android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
		int shipped = 0;
		for (Class<?> type : R.class.getClasses()) {
			// Styleable fields hold attribute arrays and indexes, not resource ids.
			if (type == R.styleable.class)
				continue;
			for (java.lang.reflect.Field f : type.getFields()) {
				int id = res.getIdentifier(f.getName(), type.getSimpleName(), "com.hp.essn.iss.ilo.iec.spa");
				// Fields with no packaged resource are skipped; those found must match by value.
				if (id != 0) {
					assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
					shipped++;
				}
			}
		}
		// Requiring over 300 matches keeps the test from passing when no lookup succeeds at all.
		assertEquals(true, shipped > 300);
	}
}
