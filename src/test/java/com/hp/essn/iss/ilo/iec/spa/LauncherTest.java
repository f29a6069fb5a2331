package com.hp.essn.iss.ilo.iec.spa;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void launcherScreenOpens() {
		SelectiLOActivity a = Robolectric.buildActivity(SelectiLOActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		ShadowLooper.idleMainLooper();
		TabHost tabs = a.getTabHost();
		assertEquals(4, tabs.getTabWidget().getTabCount());
		assertEquals("iLOs", ((TextView) a.findViewById(R.id.textview_title_select)).getText().toString());
		assertEquals("1.0", ((TextView) a.findViewById(R.id.text_version)).getText().toString());
	}
}
