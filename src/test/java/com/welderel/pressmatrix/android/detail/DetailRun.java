package com.welderel.pressmatrix.android.detail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.database.DatabaseAdapter;
import com.welderel.pressmatrix.android.database.entity.ViewHotzone;
import com.welderel.pressmatrix.android.database.entity.internal.Emag;
import com.welderel.pressmatrix.android.reader.activity.MagazinReaderActivity;
import com.welderel.pressmatrix.android.shop.ShopRun;
import com.welderel.pressmatrix.android.task.PrepareMagTask;
import com.welderel.pressmatrix.android.util.io.EncryptionHelper;
import com.welderel.pressmatrix.android.util.io.FileHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Puts the sample edition 101 (stubs/server/sample) on the device as the app keeps a prepared one
 * and opens the reader on it as the shop does.
 */
final class DetailRun {

	static final long EDITION = 101;

	/** The readers opened, destroyed by closeReaders so that no delayed page load of one test runs into the next */
	private static final List<ActivityController<MagazinReaderActivity>> sReaders = new ArrayList<ActivityController<MagazinReaderActivity>>();

	private DetailRun() {
	}

	/**
	 * Every file scrambled but emag.db and the media, the widgets plain again, page previews in
	 * generated/, and the edition's row in the internal database.
	 */
	static String installEdition(long id) throws Exception {
		// a new process: no UI blocker of an earlier test's activity
		Field blocker = PressMatrixApplication.class.getDeclaredField("sUiBlocker");
		blocker.setAccessible(true);
		blocker.set(null, null);
		String root = FileHelper.getFullPath("content/" + id);
		copy(new File("stubs/server/sample/editions/" + id + "/content"), new File(root));
		new File(root + "generated").mkdirs();
		for (String page : FileHelper.getAllFiles(root + "pages/")) {
			Files.copy(new File(root + "pages/" + page).toPath(), new File(root + "generated/" + page).toPath());
		}
		SQLiteDatabase db = PressMatrixApplication.getDatabaseAdapter().open(DatabaseAdapter.OPEN_PREPARE, root + "emag.db");
		PrepareMagTask.decryptWidgets(root, db);
		db.close();
		addEmag(id);
		PressMatrixApplication.getPreferences().putBoolean("page_thumbnails_migration_done", true);
		PressMatrixApplication.getPreferences().putBoolean("bookmarks_migration_done", true);
		return root;
	}

	/** The edition's row in the internal database, as the shop's profile leaves it. */
	static void addEmag(long id) {
		Emag emag = new Emag();
		emag.original_id = id;
		emag.titleName = "Sample Weekly " + (id - 100);
		emag.releaseDate = "2024-01-01";
		emag.coverUrl = "";
		emag.purchased = "Yes";
		PressMatrixApplication.getDatabaseAdapter().upsertEmag(emag);
	}

	private static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (String name : from.list()) {
				copy(new File(from, name), new File(to, name));
			}
		} else if (!from.getName().matches(".*\\.(db|mp3|mp4)")) {
			Files.write(to.toPath(), EncryptionHelper.decryptByteArray(Files.readAllBytes(from.toPath())));
		} else {
			Files.copy(from.toPath(), to.toPath());
		}
	}

	/** The reader on the edition, as TitleActivity.openEmag starts it. */
	static MagazinReaderActivity openReader(long id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MagazinReaderActivity.class);
		intent.putExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_URI, FileHelper.getFullPath("content/" + id));
		intent.putExtra(MagazinReaderActivity.INTENT_KEY_DOCUMENT_ID, id);
		ActivityController<MagazinReaderActivity> reader = Robolectric.buildActivity(MagazinReaderActivity.class, intent).setup();
		sReaders.add(reader);
		return reader.get();
	}

	static void closeReaders() {
		for (ActivityController<MagazinReaderActivity> reader : sReaders) {
			if (!reader.get().isDestroyed()) {
				reader.destroy();
			}
		}
		sReaders.clear();
	}

	/** The hotzone of a resource as the reader's overlay hands it over on a tap. */
	static ViewHotzone hotzone(long pageId, long resourceId) {
		return PressMatrixApplication.getDatabaseAdapter().getHotzones(resourceId, pageId).get(0);
	}

	/** Starts the activity the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("started " + next + ", not " + type.getName());
		}
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/**
	 * Robolectric's WebView has no engine to lay it out (its frame goes to the engine), so it stays
	 * 0x0; on a device it gets its parent's size, which its screenshot needs.
	 */
	static void sizeWebView(WebView view) {
		View parent = (View) view.getParent();
		view.setRight(parent.getWidth());
		view.setBottom(parent.getHeight());
	}

	static void idleUntil(String what, java.util.function.BooleanSupplier condition) {
		ShopRun.idleUntil(what, 10000, condition);
	}
}
