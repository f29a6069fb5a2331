/*
 * Each nested shadow has an empty body and no @Implementation methods, so Robolectric adds no
 * shadow behaviour of its own for TabActivity, TabHost or TabHost.TabSpec and the framework's
 * methods run as written.
 */
package com.hp.essn.iss.ilo.iec.spa;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabActivity, TabHost and TabSpec shadows keep tabs in a list and never build the tab
 * views; these shadows, named in robolectric.properties, let the framework's code run instead.
 */
public class RealTabs {
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
