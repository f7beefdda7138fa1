/*
 * Downloads each URL in order on PushMessageManager's shared executor, decodes it and scales it,
 * then hands the list to the callback. The first failure of any kind stops the loop and reports
 * failure: a network error, a non-2xx status or a body that won't decode. So the callback gets
 * either every image or none.
 */
package com.mob.elp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mob.elp.push.PushMessageManager;
import com.mob.elp.push.UnfoldImageCallback;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the unfold images on a background thread and decodes each at the given size.
 */
public class UnfoldImageLoader {

	/**
	 * One client shared by all loads, so its connection pool is reused.
	 */
	private static final OkHttpClient client = new OkHttpClient();

	public void load(final ArrayList<String> urls, final int width, final int height, final UnfoldImageCallback callback) {
		PushMessageManager.executor.execute(new Runnable() {
			public void run() {
				ArrayList<Bitmap> images = new ArrayList<Bitmap>();
				try {
					for (String url : urls) {
						images.add(fetch(url, width, height));
					}
				} catch (Throwable t) {
					//任一张失败即整体失败
					callback.onFailure(t);
					return;
				}
				// Called outside the try, so an exception thrown by onLoaded is never turned into
				// an onFailure call.
				callback.onLoaded(images);
			}
		});
	}

	private static Bitmap fetch(String url, int width, int height) throws IOException {
		// try-with-resources closes the response and its body on every path, including the throws
		// below.
		try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
			if (!response.isSuccessful()) {
				throw new IOException("HTTP " + response.code() + " " + url);
			}
			byte[] bytes = response.body().bytes();
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if (bitmap == null) {
				throw new IOException("not an image: " + url);
			}
			//按指定尺寸缩放
			return Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
	}
}
