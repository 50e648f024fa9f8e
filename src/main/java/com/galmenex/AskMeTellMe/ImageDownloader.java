package com.galmenex.AskMeTellMe;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Fetches images off the UI thread and keeps them in an in-memory cache. Each view remembers the
 * URL it was last asked to show, so a recycled row only ever receives its own image.
 */
public class ImageDownloader {

	// Only touched on the UI thread: in download() and in onPostExecute().
	private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public void download(String url, ImageView imageView) {
		imageView.setTag(url);
		Bitmap bitmap = cache.get(url);
		// The old image is cleared at once, so a recycled row never shows another row's picture.
		imageView.setImageBitmap(bitmap);
		if (bitmap == null) {
			new BitmapDownloaderTask(imageView).execute(url);
		}
	}

	public void clearCache() {
		cache.clear();
	}

	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private final ImageView imageView;
		private String url;

		BitmapDownloaderTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			try {
				InputStream in = new URL(url).openStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Log.d("AMTM", "In ImageDownloader: " + e.toString());
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				cache.put(url, bitmap);
			}
			// The view may have been recycled for another URL while this one was loading.
			if (url.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
