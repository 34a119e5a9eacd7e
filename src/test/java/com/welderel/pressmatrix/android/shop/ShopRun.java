package com.welderel.pressmatrix.android.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.jsonentity.Edition;
import com.welderel.pressmatrix.android.shop.activity.SplashScreen;
import com.welderel.pressmatrix.android.shop.activity.TitleActivity;
import com.welderel.pressmatrix.android.shop.view.EditionDetailsDialog;
import com.welderel.pressmatrix.android.task.AsyncDrawable;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app as Android starts it, against the stand-in server: the launcher intent to SplashScreen,
 * then the activities it starts. The main looper is paused and background work runs on real threads, so
 * waiting means idling the looper until a condition holds.
 */
public final class ShopRun {

	private ShopRun() {
	}

	/** The stand-in server on the sample data, its key trusted. */
	public static BackendServer startServer() throws IOException {
		BackendServer server = BackendServer.start(new File("stubs/server/sample"));
		BackendServer.trustCertificate();
		return server;
	}

	/**
	 * A fresh process for the app's statics (Robolectric gives each test a new application and storage,
	 * not new statics), pointed at the server.
	 */
	public static void newProcess(BackendServer server) throws Exception {
		PressMatrixApplication.setBrandingValue("server_address", server.getHttpUrl());
		PressMatrixApplication.setShowSplash(true);
		PressMatrixApplication.setParseProfileTask(new ParseProfileTask());
		Constructor<DownloadManager> manager = DownloadManager.class.getDeclaredConstructor();
		manager.setAccessible(true);
		field(DownloadManager.class, "mInstance").set(null, manager.newInstance());
		((Map<?, ?>) field(PrepareMagTask.class, "mProgressStatusMap").get(null)).clear();
		((Map<?, ?>) field(PrepareMagTask.class, "mProgressValuesMap").get(null)).clear();
		PrepareMagTask.getSearchIndexingQueue().clear();
	}

	/** Lets the search indexing a test started finish, so it ends in no later test. */
	public static void finishBackgroundWork() {
		idleUntil("the search indexing", 30000, () -> PrepareMagTask.getSearchIndexingQueue().isEmpty());
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Idles the main looper, 50 ms of its clock at a time, until the condition holds. */
	public static void idleUntil(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			check(what, end);
			sleep(20);
		}
	}

	/** Like idleUntil, one looper task at a time, so no state between two tasks goes unseen. */
	public static void stepUntil(String what, long timeoutMs, BooleanSupplier condition) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			check(what, end);
			if (looper.isIdle()) {
				sleep(5);
			} else {
				looper.runOneTask();
			}
		}
	}

	private static void check(String what, long end) {
		if (System.currentTimeMillis() > end) {
			throw new AssertionError("timed out waiting for " + what);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts SplashScreen from the launcher intent. */
	public static ActivityController<SplashScreen> startSplash() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashScreen.class.getName());
		return Robolectric.buildActivity(SplashScreen.class, launcher).setup();
	}

	/** Waits for the next activity the app starts, and starts it as Android would. */
	public static <T extends Activity> ActivityController<T> follow(Class<T> type) {
		Intent[] next = new Intent[1];
		idleUntil("the start of " + type.getSimpleName(), 20000,
				() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		if (!type.getName().equals(next[0].getComponent().getClassName())) {
			throw new AssertionError("started " + next[0].getComponent());
		}
		return Robolectric.buildActivity(type, next[0]).setup();
	}

	/** The splash, then the shop with the profile loaded. */
	public static ActivityController<TitleActivity> startShop() {
		startSplash();
		ActivityController<TitleActivity> shop = follow(TitleActivity.class);
		idleUntil("the shop's editions", 20000, () -> gridCount(shop.get()) > 0
				&& PressMatrixApplication.getParseProfileTask().getStatus() != AsyncTask.Status.RUNNING);
		return shop;
	}

	public static GridView grid(TitleActivity shop) {
		return shop.findViewById(R.id.title_grid_view);
	}

	public static int gridCount(TitleActivity shop) {
		return grid(shop).getAdapter() == null ? 0 : grid(shop).getAdapter().getCount();
	}

	public static List<Long> editionIds(TitleActivity shop) {
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < gridCount(shop); i++) {
			ids.add(((Edition) grid(shop).getAdapter().getItem(i)).mId);
		}
		return ids;
	}

	/** True when every cell on screen shows its decoded cover, not a BitmapWorkerTask's placeholder. */
	public static boolean coversShown(TitleActivity shop) {
		GridView grid = grid(shop);
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (((ImageView) grid.getChildAt(i).findViewById(R.id.grid_item_cover)).getDrawable() instanceof AsyncDrawable) {
				return false;
			}
		}
		return grid.getChildCount() > 0;
	}

	/** Taps the grid cell and waits for the details dialog's answer from the server. */
	public static EditionDetailsDialog openDetails(TitleActivity shop, int position) {
		grid(shop).performItemClick(grid(shop).getChildAt(position), position, position);
		EditionDetailsDialog[] dialog = new EditionDetailsDialog[1];
		idleUntil("the details", 10000, () -> {
			for (Dialog shown : ShadowDialog.getShownDialogs()) {
				if (shown instanceof EditionDetailsDialog && shown.isShowing()) {
					dialog[0] = (EditionDetailsDialog) shown;
				}
			}
			return dialog[0] != null && dialog[0].getButtonState() != EditionDetailsDialog.STATE_PENDING_BUTTON;
		});
		return dialog[0];
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static String text(Dialog dialog, int id) {
		return text(dialog.getWindow().getDecorView(), id);
	}

	public static AlertDialog alert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	public static void clickAlert(int which) {
		alert().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger's tap on the view, confirmed once the double-tap time is over. */
	public static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** Draws the view as a frame would (its running animations advance) into a bitmap. */
	public static Bitmap draw(View root) {
		DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		int width = root.getWidth() > 0 ? root.getWidth() : screen.widthPixels;
		int height = root.getHeight() > 0 ? root.getHeight() : screen.heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Writes the view as folder/name.png. */
	public static File screenshot(View root, File folder, String name) throws IOException {
		folder.mkdirs();
		File file = new File(folder, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			draw(root).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
