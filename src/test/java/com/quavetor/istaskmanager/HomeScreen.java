/*
 * Launches the app as the home screen would and saves a picture of its first window. The launcher
 * activity is looked up through the package manager rather than named, so the run follows whatever
 * the manifest declares. Native graphics mode is needed so that draw paints real pixels into the
 * bitmap.
 */
package com.quavetor.istaskmanager;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): opens the app in its host as the home screen does. It resolves this
 * package's MAIN/LAUNCHER activity, starts it, lets its first tab load, and saves a picture of the
 * window to target/start.png. Surefire's default run leaves it out: it is no test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		// This resolves through Robolectric's package manager, which reads the manifest's intent
		// filters.
		ActivityInfo info = context.getPackageManager().resolveActivity(launch, 0).activityInfo;
		launch.setClassName(info.packageName, info.name);
		Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch).setup().get();
		// The launcher activity is treated as an ActivityGroup, and its current activity is the
		// first tab, which owns the progress bar.
		Activity tab = ((ActivityGroup) activity).getCurrentActivity();
		// The tab hides the progress bar once its list has loaded, so the picture shows a filled
		// list.
		HostShadows.idleUntil(() -> tab.findViewById(R.id.progressBar1).getVisibility() == View.GONE);

		View window = activity.getWindow().getDecorView();
		// The bitmap is sized to the decor view as laid out by setup. A view with zero width or
		// height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main window: " + png.getAbsolutePath());
	}
}
