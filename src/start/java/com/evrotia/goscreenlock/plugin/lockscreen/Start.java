/*
 * Runs the app's activity on Robolectric's simulated Android and reports the outcome on standard
 * output. The activity is built through its whole start sequence. The run then waits for any
 * threads that creation started before reading the keyguard state, the queued activity starts and
 * the latest toast. A finishing activity ends the run; otherwise its view tree is printed through
 * print and rendered into a bitmap.
 */
package com.evrotia.goscreenlock.plugin.lockscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: Robolectric plays Android. With no -Dstart, the launcher activity that the
 * manifest's MAIN/LAUNCHER names is created, resumed and shown; its screen is printed and drawn to
 * target/screen.png. -Dstart=MainActivity starts that activity and prints what it did; -Dadmin=true has
 * the device admin granted first, as the user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (Boolean.getBoolean("admin")) {
			DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
			// Set before the activity is built, so its creation already sees the admin as active.
			shadowOf(dpm).setActiveAdmin(new ComponentName(app, LockScreenReceiver.class));
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		String name = System.getProperty("start", "");
		if (name.isEmpty()) {
			intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			// Takes the first match; with no launcher entry in the manifest, get(0) throws and the
			// run fails.
			ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
			name = launcher.activityInfo.name;
		} else if (!name.contains(".")) {
			// A short name is taken as one in the app's package: MainActivity becomes the package
			// name plus .MainActivity.
			name = app.getPackageName() + "." + name;
		}
		intent.setClassName(app, name);
		System.out.println("Starting " + name);
		// Snapshot of live threads taken before setup, so joinNewThreads can tell which ones the
		// activity started.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
		joinNewThreads(before);

		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		System.out.println("screen locked: " + keyguard.isKeyguardLocked());
		// Drains the queue of started activities, printing each with its extras.
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;) {
			System.out.println("started activity: " + started + " " + started.getExtras());
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		if (activity.isFinishing()) {
			System.out.println(name + " finished");
			return;
		}
		View decor = activity.getWindow().getDecorView();
		print(decor);
		// Without an exact measure and a layout the views have no size and the bitmap would stay
		// blank; 480 by 800 fixes the screen size.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The target directory must already exist, or opening the file throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen drawn to target/screen.png");
	}

	// each shown text, with (grey) for a greyed one, and each check box as [x] or [ ]
	private static void print(View view) {
		// A hidden view hides its whole subtree, which is skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// An empty TextView falls through the other branches and prints nothing, since it is
		// neither the checkbox image nor a group.
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			TextView text = (TextView) view;
			System.out.println("  " + text.getText() + (text.getCurrentTextColor() == Color.GRAY ? " (grey)" : ""));
		} else if (view.getId() == R.id.checkbox_img) {
			boolean on = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == R.drawable.checkbox_on;
			System.out.println("      " + (on ? "[x]" : "[ ]") + (((ImageView) view).getImageAlpha() < 255 ? " (grey)" : ""));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Waits for the threads that the app started since before (its uploads and downloads). */
	public static void joinNewThreads(Set<Thread> before) throws InterruptedException {
		Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		for (Thread thread : started) {
			// Daemon threads are skipped. Each other thread gets up to 100 seconds, so a hung one
			// delays the run but never blocks it for ever.
			if (!thread.isDaemon()) {
				thread.join(100000);
			}
		}
	}
}
