package com.valtevex.appcore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cms.DealerCms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as Android's launcher would start it: the README's start command runs this
 * alone (the default test run leaves it out). -Dtab=N opens tab N. The dealer's CMS stand-in runs
 * alongside unless -Dcms.url points elsewhere. Draws the window to target/app-start.png and prints
 * the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		if (System.getProperty("cms.url") == null) {
			System.setProperty("cms.url", "http://127.0.0.1:" + DealerCms.start(0).getAddress().getPort() + "/");
		}
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), ContentWithTabsActivity.class)
				.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (System.getProperty("tab") != null) {
			launch.putExtra(ContentWithTabsActivity.EXTRA_TAB_INDEX_KEY, Integer.parseInt(System.getProperty("tab")));
		}
		ContentWithTabsActivity activity = Robolectric.buildActivity(ContentWithTabsActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/app-start.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("CMS: " + StaticConfig.getCMSUrl() + "\nOn screen:");
		printTexts(decor);
		System.out.println("Window drawn to target/app-start.png");
	}

	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText().toString().replace("\n", " / "));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
