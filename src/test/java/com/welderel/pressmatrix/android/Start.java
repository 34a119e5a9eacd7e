package com.welderel.pressmatrix.android;

import static com.welderel.pressmatrix.android.shop.ShopRun.*;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.welderel.pressmatrix.android.shop.ShopRun;
import com.welderel.pressmatrix.android.shop.activity.TitleActivity;
import com.welderel.pressmatrix.stub.server.BackendServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * The start command (see the README): starts the stand-in server on the sample data, runs the app from
 * SplashScreen to the shop under Robolectric and writes a PNG of the screen at each step into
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
			newProcess(server);
			System.out.println("Stand-in server at " + server.getHttpUrl() + "; screens in " + SCREENS.getAbsolutePath());
			shot(startSplash().get().getWindow().getDecorView(), "1-splash");

			TitleActivity shop = follow(TitleActivity.class).get();
			View screen = shop.getWindow().getDecorView();
			idleUntil("the shop with its covers", 30000, () -> coversShown(shop));
			shot(screen, "2-shop");

			// the category pull-down, opened by a tap on its grip
			tap(shop.findViewById(R.id.category_grip));
			View panel = shop.findViewById(R.id.category_inner_layout);
			idleUntil("the categories", 5000, () -> draw(screen) != null && panel.getAnimation() == null && panel.getHeight() > 0);
			shot(screen, "3-categories");

			// a category chosen: its editions
			ListView categories = shop.findViewById(R.id.category_content);
			categories.performItemClick(categories.getChildAt(1), 1, 1);
			idleUntil("the category's editions", 10000, () -> draw(screen) != null && panel.getVisibility() == View.GONE && coversShown(shop));
			shot(screen, "4-category");

			// the details of an edition
			Dialog details = openDetails(shop, 0);
			shot(details.getWindow().getDecorView(), "5-details");
		} finally {
			server.stop();
		}
	}

	private static void shot(View view, String name) throws Exception {
		System.out.println("Screen: " + screenshot(view, SCREENS, name).getPath());
	}
}
