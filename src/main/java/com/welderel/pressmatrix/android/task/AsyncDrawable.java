package com.welderel.pressmatrix.android.task;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Placeholder drawable that links a view to its loading task. The reference is weak, so the
 * drawable does not keep a finished task alive. BitmapWorkerTask uses it as it is, and
 * PageBitmapWorkerTask.AsyncDrawable narrows it to page tasks.
 */
public class AsyncDrawable<T extends AsyncTask<?, ?, ?>> extends BitmapDrawable {
	private final WeakReference<T> bitmapWorkerTaskReference;

	public AsyncDrawable(Resources res, Bitmap bitmap, T bitmapWorkerTask) {
		super(res, bitmap);
		bitmapWorkerTaskReference = new WeakReference<T>(bitmapWorkerTask);
	}

	public T getBitmapWorkerTask() {
		return bitmapWorkerTaskReference.get();
	}
}
