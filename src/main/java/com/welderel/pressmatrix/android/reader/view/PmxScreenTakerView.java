package com.welderel.pressmatrix.android.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.SharedPreferencesHelper;
import com.welderel.pressmatrix.android.util.io.FileHelper;

import java.util.LinkedList;

/**
 * A web view that is used to take screen shots of the user content
 */
public class PmxScreenTakerView extends WebView {
	
	private final LinkedList<Pair<String,String>> mScreenShotTaskPairs = new LinkedList<>();
	
	/** the folder where the screenshots are saved */
	private String mSavingPath = FileHelper.getFullPath("");
	
	public PmxScreenTakerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/** initiate the webview element that will be used to take screenshots. */
	public void init() {
		// the drawing cache is used to make a image from the drawings of the view 
		setDrawingCacheEnabled(true);
		
		setWebViewClient(new WebViewClient() {
			/**
			 * Will execute after the web view loaded the page. We will use it to trigger the 
			 * screen shot taking.  
			 */
			public void onPageFinished(WebView view, String url) {
				// Waits 100 ms after the load before capturing, then saves under the file name of
				// the task that was loaded.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						if(!mScreenShotTaskPairs.isEmpty()) {
							// get the first task from the list
							Pair<String, String> pair = mScreenShotTaskPairs.removeFirst();
							FileHelper.saveBitmapOnDisk(
									pair.second, 
									mSavingPath, 
									takeScreenShot(), 
									Constants.BOOKMARK_THUMBNAIL_SIZE);
							
							// if there are more task to execute the list
							if(!mScreenShotTaskPairs.isEmpty()) {
								// Each finished load starts the next one, so one call drains the
								// whole queue in order.
								executeRemainingTasks();
							} else {
								SharedPreferencesHelper prefs = PressMatrixApplication.getPreferences();
								if(!prefs.contains("bookmarks_migration_done")) {
									// Set only when the last queued task has been saved.
									prefs.putBoolean("bookmarks_migration_done", true);
								}
							}
						}
					}
				}, 100);
				
				super.onPageFinished(view, url);
			}
		});
	}
	
	/**
	 * add another task to execute of taking screen shot for the web view.
	 * @param html
	 * 			the data that wll be loaded into the view
	 * @param fileName 
	 * 			the file name where the image of the screenshot will be saved on the disk
	 * 			use the {@link #setSavingPath(String)} method to configure the folder
	 */
	public void addScreenShotTask(String html, String fileName) {
		mScreenShotTaskPairs.add(new Pair<String, String>(html, fileName));
	}
	
	/** loads the first pending task; its screenshot is taken once the page has finished loading */
	public void executeRemainingTasks() {
		// get the first pair
		String html = mScreenShotTaskPairs.getFirst().first;
		
		loadDataWithBaseURL(
				null, 
				html, 
				"text/html", 
				"utf-8", 
				null);
	}

	/** is there more tasks to run for screenshots */
	public boolean hasTasks() {
		return !mScreenShotTaskPairs.isEmpty();
	}

	public void setSavingPath(String savingPath) {
		mSavingPath = savingPath;
	}
	
	/** take a screenshot and return the bitmap drawing of the current webview */
	public Bitmap takeScreenShot() {
		buildDrawingCache();
		// The copy outlives the cache that is destroyed next.
		Bitmap bm = Bitmap.createBitmap(
				getDrawingCache());
		// important that cache will not consume memory
		destroyDrawingCache();
		return bm;
	}
}
