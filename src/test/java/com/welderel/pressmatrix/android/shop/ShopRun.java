package com.welderel.pressmatrix.android.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.shop.activity.SplashScreen;
import com.welderel.pressmatrix.android.shop.activity.TitleActivity;
import com.welderel.pressmatrix.android.task.ParseProfileTask;
import com.welderel.pressmatrix.android.task.PrepareMagTask;
import com.welderel.pressmatrix.android.util.DownloadManager;
import com.welderel.pressmatrix.stub.server.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as Android starts it, against the stand-in server: the launcher intent to
 * SplashScreen, then the activities it starts. The main looper is paused; background work runs on
 * real threads, so waiting means idling the looper until a condition holds.
 */
public final class ShopRun {

	private ShopRun() {
	}

	/**
	 * Starts the stand-in server on the sample data and points the app at it.
	 */
	public static BackendServer startServer() throws IOException {
		BackendServer server = BackendServer.start(new File("stubs/server/sample"));
		BackendServer.trustCertificate();
		return server;
	}

	/**
	 * A fresh process as far as the app's static state goes: Robolectric gives every test a new
	 * application and new storage, but statics of app classes live on in its class loader.
	 */
	public static void newProcess(BackendServer server) throws Exception {
		PressMatrixApplication.setBrandingValue("server_address", server.getHttpUrl());
		PressMatrixApplication.setShowSplash(true);
		PressMatrixApplication.setParseProfileTask(new ParseProfileTask());
		Constructor<DownloadManager> constructor = DownloadManager.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		setStatic(DownloadManager.class, "mInstance", constructor.newInstance());
		for (String map : new String[] { "mProgressStatusMap", "mProgressValuesMap" }) {
			((Map<?, ?>) getStatic(PrepareMagTask.class, map)).clear();
		}
		PrepareMagTask.getSearchIndexingQueue().clear();
	}

	private static Object getStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Idles the main looper, 50 ms of its clock at a time, until the condition holds.
	 */
	public static void idleUntil(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Like idleUntil, but runs the main looper's tasks one at a time and tests the condition after
	 * each, so no state between two of them goes unseen.
	 */
	public static void stepUntil(String what, long timeoutMs, BooleanSupplier condition) {
		org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			if (!looper.isIdle()) {
				looper.runOneTask();
			} else {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	/**
	 * Starts SplashScreen from the launcher intent.
	 */
	public static ActivityController<SplashScreen> startSplash() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashScreen.class.getName());
		return Robolectric.buildActivity(SplashScreen.class, launcher).setup();
	}

	/**
	 * Waits for the next activity the app starts and starts it as Android would.
	 */
	public static <T extends Activity> ActivityController<T> follow(Class<T> type) {
		final Application app = RuntimeEnvironment.getApplication();
		final Intent[] next = new Intent[1];
		idleUntil("the start of " + type.getSimpleName(), 20000, () -> {
			next[0] = shadowOf(app).getNextStartedActivity();
			return next[0] != null;
		});
		if (!type.getName().equals(next[0].getComponent().getClassName())) {
			throw new AssertionError("started " + next[0].getComponent().getClassName() + ", not " + type.getName());
		}
		return Robolectric.buildActivity(type, next[0]).setup();
	}

	/**
	 * The splash, then the shop with the profile loaded and its grid filled.
	 */
	public static ActivityController<TitleActivity> startShop() {
		startSplash();
		ActivityController<TitleActivity> shop = follow(TitleActivity.class);
		idleUntil("the shop's editions", 20000, () -> gridCount(shop.get()) > 0
				&& !PressMatrixApplication.getParseProfileTask().getStatus().equals(android.os.AsyncTask.Status.RUNNING));
		return shop;
	}

	public static int gridCount(TitleActivity activity) {
		android.widget.GridView grid = activity.findViewById(com.welderel.pressmatrix.android.R.id.title_grid_view);
		return grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
	}

	/**
	 * True when the grid has editions and every cell on screen shows its decoded cover, not the
	 * placeholder of a running BitmapWorkerTask.
	 */
	public static boolean coversShown(TitleActivity activity) {
		android.widget.GridView grid = activity.findViewById(com.welderel.pressmatrix.android.R.id.title_grid_view);
		if (gridCount(activity) == 0 || grid.getChildCount() == 0) {
			return false;
		}
		for (int i = 0; i < grid.getChildCount(); i++) {
			android.widget.ImageView cover = grid.getChildAt(i).findViewById(com.welderel.pressmatrix.android.R.id.grid_item_cover);
			if (cover.getDrawable() instanceof com.welderel.pressmatrix.android.task.AsyncDrawable) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A finger's tap: down and up on the view's centre, then the looper idles past the double-tap
	 * time so a GestureDetector confirms it.
	 */
	public static void tap(View view) {
		long now = android.os.SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/**
	 * Draws the view once, as a frame would, so its running animations advance.
	 */
	public static Bitmap draw(View root) {
		int width = root.getWidth() > 0 ? root.getWidth() : RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
		int height = root.getHeight() > 0 ? root.getHeight() : RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Lays the view out at its window's size and writes it as a PNG.
	 */
	public static File screenshot(View root, File folder, String name) throws IOException {
		Bitmap bitmap = draw(root);
		folder.mkdirs();
		File file = new File(folder, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
