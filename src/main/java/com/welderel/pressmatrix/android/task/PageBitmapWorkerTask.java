/*
 * Decodes encrypted page images off the UI thread for an ImageZoomView. Portrait mode gives a
 * single page; landscape mode draws two pages side by side on one canvas. doInBackground records
 * the path and decodes through EncryptionInputStream in RGB_565 at the given sample size, capping
 * the result at MAX_BITMAP_SIZE. onPostExecute shows the result only if the weakly held view still
 * exists and its AsyncDrawable still names this task, then reports to an optional callback.
 * getBitmapWorkerTask and cancelPotentialWork find the task bound to a view through that drawable.
 */
package com.welderel.pressmatrix.android.task;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.Log;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.reader.view.ImageZoomView;
import com.welderel.pressmatrix.android.util.Constants;
import com.welderel.pressmatrix.android.util.io.EncryptionInputStream;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PageBitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
	private static final String LOG_TAG = PageBitmapWorkerTask.class.getSimpleName();

	public interface Callback {
		public void onPageBitmapLoaded(ImageZoomView page, boolean failed);
	}

	/**
	 * Values for BitmapFactory inSampleSize: 4 decodes each side at a quarter, 2 at half, and 1 at
	 * full size.
	 */
	public static final int IN_SIZE_LOW = 4;
	public static final int IN_SIZE_MEDIUM = 2;
	public static final int IN_SIZE_FULL = 1;
	public static final int IN_SIZE_NONE = -1;

	/**
	 * Caps the decoded height in portrait mode and the combined two-page width in landscape mode.
	 */
	private static final int MAX_BITMAP_SIZE = 2048;

	Rect bounds = null;

	private String imgPath = null;
	private final WeakReference<ImageZoomView> imageViewReference;

	private final int mInSampleSize;
	private final boolean mAnimate;
	private final float[] values = new float[Constants.MATRIX_SIZE];
	final Matrix matrix = new Matrix();
	private boolean isPortrait = true;
	private int canvasBackgroundColor = Color.WHITE;
	private Callback mCallback;
	/**
	 * Set by a decode error, by the out-of-memory fallback even when the retry works, by a stream
	 * close error or by a null result; the callback receives it.
	 */
	private boolean failed = false;

	public PageBitmapWorkerTask(ImageZoomView imageView, int inSampleSize, boolean animate, boolean isPortrait) {
		// Use a WeakReference to ensure the ImageView can be garbage collected
		imageViewReference = new WeakReference<ImageZoomView>(imageView);
		this.mInSampleSize = inSampleSize;
		this.mAnimate = animate;
		this.isPortrait = isPortrait;
		// guarantees valid colors from preferences
		String readerBackgroundColor = PressMatrixApplication.getStringValue("color_reader_background");
		// Only values starting with "#" are parsed; anything else keeps white.
		if (readerBackgroundColor != null && readerBackgroundColor.startsWith("#")) {
			canvasBackgroundColor = Color.parseColor(readerBackgroundColor);
		}
	}

	// Decode image in background.
	@Override
	protected Bitmap doInBackground(String... params) {
		// Stored first so that cancelPotentialWork can compare paths. params[0] is the left or
		// single page and params[1] the right page; portrait mode falls back to params[1] when
		// params[0] is null.
		imgPath = params[0];
		try {
			// Only FileNotFoundException and OutOfMemoryError are caught. A null result reaches the
			// callback as a failed load.
			return decodeSampledBitmapFromDisk(params);
		} catch (FileNotFoundException e) {
			failed = true;
			Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
		} catch (OutOfMemoryError e) {
			failed = true;
			Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
		}
		return null;
	}

	// Once complete, see if ImageView is still around and set bitmap.
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A cancelled task recycles its bitmap and passes null on, so if it is still bound to the
		// view the callback reports a failure.
		if (isCancelled()) {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
		if (imageViewReference != null) {
			final ImageZoomView imageView = imageViewReference.get();
			final PageBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
			// The view may already be bound to a newer task; a stale result is then dropped and no
			// callback fires.
			if (this == bitmapWorkerTask && imageView != null) {
				setImageBitmap(imageView, bitmap);
			}
		}
	}

	private void setImageBitmap(final ImageZoomView imageView, Bitmap bitmap) {
		if (bitmap != null) {
			// Fades in from transparent over 200 ms, then turns off and clears the view's drawing
			// cache.
			if (mAnimate) {
				final TransitionDrawable td = new TransitionDrawable(new Drawable[] { new ColorDrawable(Color.TRANSPARENT),
						new BitmapDrawable(PressMatrixApplication.getApplicationInstance().getResources(), bitmap) });
				imageView.setImageDrawable(td);
				td.startTransition(200);
			} else {
				imageView.setImageBitmap(bitmap);
			}
			imageView.setDrawingCacheEnabled(false);
			imageView.destroyDrawingCache();
		} else {
			failed = true;
		}
		if (mCallback != null) {
			mCallback.onPageBitmapLoaded(imageView, failed);
		}

	}

	// Decode image in background.
	private Bitmap decodeSampledBitmapFromDisk(String... pageUri) throws FileNotFoundException {
		Bitmap bitmap = null;
		final BitmapFactory.Options options = new BitmapFactory.Options();

		options.inSampleSize = mInSampleSize;
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		if (isPortrait) {
			String refString = (pageUri[0] != null) ? pageUri[0] : pageUri[1];
			bitmap = decodePortraitBitmap(refString, options);
		} else {
			bitmap = decodeLandscapeBitmap(options, pageUri);
		}

		return bitmap;

	}

	private Bitmap decodePortraitBitmap(String pageUri, final BitmapFactory.Options options) throws FileNotFoundException {
		Bitmap bitmap;
		try {
			// Two bounds-only passes are made. The first, at sample size 1, gives the original
			// size for the view's zoom scale; the second gives the size at the requested sample. A
			// 1600x3000 page at sample 1 exceeds 2048 and is scaled by 0.6827 to 1092x2048; at
			// sample 2 it decodes to 800x1500 and is used as is.
			options.inJustDecodeBounds = true;
			int tmpInSampleSize = options.inSampleSize;
			options.inSampleSize = 1;
			decodeFile(pageUri, options);
			int originalWidth = options.outWidth;
			int originalHeight = options.outHeight;
			options.inSampleSize = tmpInSampleSize;
			decodeFile(pageUri, options);
			int width = options.outWidth;
			int height = options.outHeight;
			boolean isToLarge = height > MAX_BITMAP_SIZE;
			if (isToLarge) {
				// scale to fit max
				float factor = (float) MAX_BITMAP_SIZE / height;
				width *= factor;
				height = MAX_BITMAP_SIZE;
			}
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			final ImageZoomView imageView = imageViewReference.get();
			if (imageView != null) {
				imageView.setOriginalImageDimensions(originalWidth, originalHeight);
				imageView.calcOriginalImageScale(width);
			}
			if (isToLarge) {
				bitmap = decodeFile(pageUri, options);
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			} else {
				bitmap = decodeFile(pageUri, options);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			failed = true;
			options.inSampleSize = IN_SIZE_MEDIUM;
			bitmap = decodeFile(pageUri, options);
		}
		return bitmap;
	}

	private Bitmap decodeLandscapeBitmap(final BitmapFactory.Options options, String... pageUri) throws FileNotFoundException {
		Bitmap landscapeBitmap = null;
		try {
			final Paint paint = new Paint();
			paint.setFilterBitmap(true);
			options.inJustDecodeBounds = true;
			int tmpInSampleSize = options.inSampleSize;
			options.inSampleSize = 1;
			decodeFile((pageUri[0] != null) ? pageUri[0] : pageUri[1], options);
			int originalWidth = options.outWidth;
			int originalHeight = options.outHeight;
			options.inSampleSize = tmpInSampleSize;
			decodeFile((pageUri[0] != null) ? pageUri[0] : pageUri[1], options);
			int width = options.outWidth;
			int height = options.outHeight;

			options.inJustDecodeBounds = false;
			options.inPurgeable = true;

			// scale if too big
			boolean isToLarge = width * 2 > MAX_BITMAP_SIZE;
			if (isToLarge) {
				// scale to fit max
				float factor = MAX_BITMAP_SIZE / (width * 2.0f);
				height *= factor;
				width = MAX_BITMAP_SIZE / 2;
			}
			final ImageZoomView imageView = imageViewReference.get();
			if (imageView != null) {
				imageView.setOriginalImageDimensions(originalWidth, originalHeight);
				imageView.calcOriginalImageScale(width);
			}
			// The canvas is filled with the background colour; the left page is drawn at x 0 and
			// the right at x width, so a null path leaves that half blank.
			landscapeBitmap = Bitmap.createBitmap(width * 2, height, Bitmap.Config.RGB_565);

			if (landscapeBitmap != null) {
				Canvas canvas = new Canvas(landscapeBitmap);
				canvas.drawColor(this.canvasBackgroundColor);

				drawPage(pageUri[0], options, width, height, paint, canvas, true);
				drawPage(pageUri[1], options, width, height, paint, canvas, false);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			failed = true;
			try {
				return null;
			} catch (OutOfMemoryError x) {
				x.printStackTrace();
			}
		}
		return landscapeBitmap;
	}

	private void drawPage(String pageUri, final BitmapFactory.Options options, int width, int height, final Paint paint, Canvas canvas,
			boolean isLeft) throws FileNotFoundException, OutOfMemoryError {
		if (pageUri != null) {
			// Decodes with the shared options, which are no longer bounds-only here, scales to the
			// half size, draws, and recycles the page once the streams are closed.
			FileInputStream fis = new FileInputStream(pageUri);
			EncryptionInputStream eis = new EncryptionInputStream(fis);
			Bitmap page = null;
			try {
				page = BitmapFactory.decodeStream(eis, null, options);
				if (page != null) {
					page = Bitmap.createScaledBitmap(page, width, height, true);
					if (page != null && !page.isRecycled()) {
						canvas.drawBitmap(page, isLeft ? 0 : width, 0, paint);
					}
				}
			} finally {
				try {
					eis.close();
					fis.close();
				} catch (IOException e) {
					failed = true;
					e.printStackTrace();
				}
			}

			if (page != null) {
				page.recycle();
			}
		}
	}

	/**
	 * Decodes the encrypted file at path and closes it again.
	 */
	private static Bitmap decodeFile(String path, final BitmapFactory.Options options) throws FileNotFoundException {
		// A missing file throws FileNotFoundException, which doInBackground catches. In
		// bounds-only mode the call returns null but fills outWidth and outHeight.
		FileInputStream fis = new FileInputStream(path);
		try {
			return BitmapFactory.decodeStream(new EncryptionInputStream(fis), null, options);
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @param imageView Any imageView
	 * @return Retrieve the currently active work task (if any) associated with this imageView. null if there is no such task.
	 */
	public static PageBitmapWorkerTask getBitmapWorkerTask(ImageZoomView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Returns true if the current work has been canceled or if there was no work in progress on this image view. Returns false if the work
	 * in progress deals with the same image path. The work is not stopped in that case.
	 */
	public static boolean cancelPotentialWork(String data, ImageZoomView imageView) {
		final PageBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			// imgPath is set only when doInBackground starts, so a task still waiting is cancelled
			// for any non-null path. A task on "a" asked for "b" is cancelled and true is
			// returned; asked for "a" again, false is returned.
			final String bitmapData = bitmapWorkerTask.imgPath;
			// If bitmapData is not yet set or it differs from the new data
			if (bitmapData == null ? data != null : !bitmapData.equals(data)) {
				// Cancel previous task
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was cancelled
		return true;
	}

	/**
	 * Binds the generic drawable to this task type, so getBitmapWorkerTask can return it from the
	 * view's placeholder drawable.
	 */
	public static class AsyncDrawable extends com.welderel.pressmatrix.android.task.AsyncDrawable<PageBitmapWorkerTask> {
		public AsyncDrawable(Resources res, Bitmap bitmap, PageBitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap, bitmapWorkerTask);
		}
	}

	/**
	 * Must be set before onPostExecute runs to be notified; the callback is then invoked on the UI
	 * thread.
	 */
	public void setCallback(Callback callback) {
		this.mCallback = callback;
	}
}
