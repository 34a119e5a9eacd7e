package com.welderel.pressmatrix.android;

import android.app.Dialog;
import android.view.View;

import com.welderel.pressmatrix.android.shop.ShopRun;
import com.welderel.pressmatrix.android.shop.activity.SplashScreen;
import com.welderel.pressmatrix.android.shop.activity.TitleActivity;
import com.welderel.pressmatrix.stub.server.BackendServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see the README): starts the stand-in server on the sample data, runs the app
 * from SplashScreen to the shop under Robolectric and writes a PNG of the screen at each step into
 * target/screens/. No "Test" in its name, so the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w480dp-h800dp-hdpi")
public class Start {

	private static final File SCREENS = new File("target/screens");

	@Test
	public void start() throws Exception {
		BackendServer server = ShopRun.startServer();
		try {
			ShopRun.newProcess(server);
			System.out.println("Stand-in server at " + server.getHttpUrl() + ", screens in " + SCREENS.getAbsolutePath());

			ActivityController<SplashScreen> splash = ShopRun.startSplash();
			shot(splash.get().getWindow().getDecorView(), "1-splash");

			ActivityController<TitleActivity> shop = ShopRun.follow(TitleActivity.class);
			final TitleActivity activity = shop.get();
			ShopRun.idleUntil("the shop with its covers", 30000, () -> ShopRun.coversShown(activity));
			shot(activity.getWindow().getDecorView(), "2-shop");

			// the category pull-down, opened by a tap on its grip
			ShopRun.tap(activity.findViewById(R.id.category_grip));
			final View panel = activity.findViewById(R.id.category_inner_layout);
			ShopRun.idleUntil("the categories", 5000, () -> {
				ShopRun.draw(activity.getWindow().getDecorView());
				return panel.getVisibility() == View.VISIBLE && panel.getAnimation() == null && panel.getHeight() > 0;
			});
			shot(activity.getWindow().getDecorView(), "3-categories");

			// choosing a category filters the grid
			android.widget.ListView categories = activity.findViewById(R.id.category_content);
			categories.performItemClick(categories.getChildAt(1), 1, 1);
			ShopRun.idleUntil("the category's editions", 10000, () -> {
				ShopRun.draw(activity.getWindow().getDecorView());
				return panel.getVisibility() == View.GONE && ShopRun.coversShown(activity);
			});
			shot(activity.getWindow().getDecorView(), "4-category");

			// the details of the first edition
			android.widget.GridView grid = activity.findViewById(R.id.title_grid_view);
			grid.performItemClick(null, 0, 0);
			ShopRun.idleUntil("the details dialog", 10000, () -> ShadowDialog.getLatestDialog() != null);
			Dialog dialog = ShadowDialog.getLatestDialog();
			ShopRun.idleUntil("the dialog's buttons", 10000, () -> dialog.findViewById(R.id.edition_details_download_button).getVisibility() == View.VISIBLE
					|| !"Please wait…".contentEquals(((android.widget.Button) dialog.findViewById(R.id.edition_details_price_button)).getText()));
			shot(dialog.getWindow().getDecorView(), "5-details");
		} finally {
			server.stop();
		}
	}

	private static void shot(View view, String name) throws Exception {
		System.out.println("Screen: " + ShopRun.screenshot(view, SCREENS, name).getPath());
	}
}
