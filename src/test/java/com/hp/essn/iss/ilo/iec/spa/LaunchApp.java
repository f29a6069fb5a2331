/*
 * Resolves the package's launcher activity from its manifest and builds it with the intent a home
 * screen would send. It then walks the view tree twice: once to print visible texts, and once,
 * through draw, into a bitmap saved as PNG.
 */
package com.hp.essn.iss.ilo.iec.spa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the home screen would, in Robolectric, its host here: prints the texts on
 * the screen and draws it into target/launcher.png. Run it with mvn -q test -Dtest=LaunchApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
	@Test
	public void start() throws Exception {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The package manager answers from the manifest, and the first activity handling MAIN with
		// LAUNCHER is taken.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(home, 0).get(0);
		home.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		Activity app = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), home)
				.setup().get();
		ShadowLooper.idleMainLooper();
		View screen = app.getWindow().getDecorView();
		print(screen);
		// The bitmap takes the decor view's laid-out size, so it covers the whole window.
		Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(png));
		try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen drawn into target/launcher.png");
	}

	private static void print(View v) {
		// Invisible or gone views are skipped together with all their children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Buttons and other TextView subclasses print too, each named by its class.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
