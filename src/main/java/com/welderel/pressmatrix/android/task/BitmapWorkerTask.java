package com.welderel.pressmatrix.android.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.welderel.pressmatrix.android.util.io.EncryptionInputStream;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes an encrypted image file off the UI thread into an ImageView, sampled down to the
 * requested size: edition covers in the shop, gallery thumbnails and full images. The same
 * pattern as PageBitmapWorkerTask, for plain ImageViews.
 */
public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
	private static final String LOG_TAG = BitmapWorkerTask.class.getSimpleName();

	private final WeakReference<ImageView> imageViewReference;
	private final int mReqWidth;
	private final int mReqHeight;
	/**
	 * Scales the decoded bitmap down to fit the requested size, e.g. for thumbnails.
	 */
	private final boolean mScaleToRequestedSize;
	private final boolean mAnimate;
	private String imgPath = null;

	public BitmapWorkerTask(ImageView imageView, int reqWidth, int reqHeight, boolean scaleToRequestedSize, boolean animate) {
		// Use a WeakReference to ensure the ImageView can be garbage collected
		imageViewReference = new WeakReference<ImageView>(imageView);
		mReqWidth = reqWidth;
		mReqHeight = reqHeight;
		mScaleToRequestedSize = scaleToRequestedSize;
		mAnimate = animate;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// Set before decoding so cancelPotentialWork can compare paths.
		imgPath = params[0];
		try {
			return decodeSampledBitmapFromDisk(imgPath);
		} catch (IOException e) {
			Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
		} catch (OutOfMemoryError e) {
			Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (isCancelled() || bitmap == null) {
			return;
		}
		final ImageView imageView = imageViewReference.get();
		// A newer task may have replaced this one's AsyncDrawable on the view; then the result is
		// dropped.
		if (imageView != null && this == getBitmapWorkerTask(imageView)) {
			if (mAnimate) {
				final TransitionDrawable td = new TransitionDrawable(new Drawable[] { new ColorDrawable(Color.TRANSPARENT),
						new BitmapDrawable(imageView.getResources(), bitmap) });
				imageView.setImageDrawable(td);
				td.startTransition(200);
			} else {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	private Bitmap decodeSampledBitmapFromDisk(String path) throws IOException {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(path, options);

		options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = decode(path, options);

		if (bitmap != null && mScaleToRequestedSize && mReqWidth > 0 && mReqHeight > 0) {
			// Fits the bitmap into the requested box, keeping its aspect ratio.
			float factor = Math.min((float) mReqWidth / bitmap.getWidth(), (float) mReqHeight / bitmap.getHeight());
			if (factor < 1) {
				bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * factor)),
						Math.max(1, (int) (bitmap.getHeight() * factor)), true);
			}
		}
		return bitmap;
	}

	private static Bitmap decode(String path, BitmapFactory.Options options) throws FileNotFoundException, IOException {
		final InputStream in = new EncryptionInputStream(new FileInputStream(path));
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/**
	 * The largest power of two that keeps both sides at or above the requested size, e.g. 1000 x
	 * 1400 for 200 x 200 gives 4. A requested size of 0 decodes at full size.
	 */
	private int calculateInSampleSize(int width, int height) {
		int inSampleSize = 1;
		if (mReqWidth > 0 && mReqHeight > 0) {
			while ((width / (inSampleSize * 2)) >= mReqWidth && (height / (inSampleSize * 2)) >= mReqHeight) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * @return the task currently loading into this view, or null if there is none.
	 */
	public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final Object task = ((AsyncDrawable<?>) drawable).getBitmapWorkerTask();
				if (task instanceof BitmapWorkerTask) {
					return (BitmapWorkerTask) task;
				}
			}
		}
		return null;
	}

	/**
	 * Returns true if the current work has been canceled or if there was no work in progress on
	 * this image view. Returns false if the work in progress deals with the same image path; that
	 * work goes on.
	 */
	public static boolean cancelPotentialWork(String data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final String bitmapData = bitmapWorkerTask.imgPath;
			if (bitmapData == null ? data != null : !bitmapData.equals(data)) {
				bitmapWorkerTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}
}
