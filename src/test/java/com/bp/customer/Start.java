/*
 * Runs the Launch test from a plain main method through JUnit, prints each failure's trace and
 * exits with 0 on success or 1 otherwise. Launch resolves the app's launcher activity through the
 * package manager and builds it with the Host rule's backend in place. It waits until the list has
 * rows and idles the main looper for another 1.5 s. It then prints every visible non-empty text,
 * depth first, and draws the decor view into a PNG.
 */
package com.bp.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The start: does the host's part. Starts the backend stand-in, launches the manifest's launcher
 * activity in Robolectric as Android would, lets the network answer, prints the texts on screen and
 * writes a picture of the window to target/start.png. Run with: mvn -q test-compile exec:java
 */
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launch.class);
		for (Failure f : result.getFailures())
			System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Native graphics mode makes draw produce real pixels for the picture.
	 */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Launch {
		@Rule
		public Host host = new Host();

		@Test
		public void launch() throws Exception {
			Context context = RuntimeEnvironment.getApplication();
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(context.getPackageName());
			// resolveActivity returns null when the package has no MAIN/LAUNCHER activity, and
			// this field access then fails.
			ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
			intent.setClassName(info.packageName, info.name);
			@SuppressWarnings("unchecked")
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.name);
			final Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
			Host.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					ListView list = (ListView) activity.findViewById(R.id.listView);
					// More than two entries means rows have arrived besides the first and last
					// positions, which hold the header and footer.
					return list.getAdapter().getCount() > 2;
				}
			});
			long end = System.currentTimeMillis() + 1500; // the images
			// Idling with sleeps in between lets background image loads finish and post their
			// results to the main thread.
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			View root = activity.getWindow().getDecorView();
			print(root);
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The path is relative to the working directory, so target must already exist there.
			FileOutputStream out = new FileOutputStream("target/start.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("picture: target/start.png");
		}

		private static void print(View v) {
			// getGlobalVisibleRect returns false for a view clipped entirely out of its parents,
			// so such subtrees print nothing.
			if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
				return;
			if (v instanceof TextView && ((TextView) v).getText().length() > 0)
				System.out.println(((TextView) v).getText());
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					print(((ViewGroup) v).getChildAt(i));
		}
	}
}
