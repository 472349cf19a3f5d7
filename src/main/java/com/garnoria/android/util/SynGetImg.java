/*
 * Loads drawables for image paths and caches each download as a file under app.imgPath, named by
 * the MD5 of the path. getImagesync checks that cache on the calling thread. On a hit it posts the
 * callback and returns the reference. On a miss it starts a thread that fetches the path from
 * httpUrl, writes the cache file, decodes it and posts the callback. decodeFile downsamples large
 * images and rounds corners using the radius stored in roundRectPx.
 */
package com.garnoria.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.garnoria.android.application.ZuoErApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * 
 * @Description: 异步获取图片，带本地缓存
 * 
 */
public class SynGetImg {

	/**
	 * Corner radius in pixels used by decodeFile, where 0 means square corners; one field serves
	 * all loads in flight, so a background decode uses whichever value was stored last.
	 */
	public int roundRectPx = 0;

	public interface CallBack {
		public void imageCallBack(String imgUrl,
				SoftReference<Drawable> drawable);
	}

	public ZuoErApplication app;
	/**
	 * Bound to the Looper of the constructing thread, so the object must be built on a thread that
	 * has one, such as the main thread.
	 */
	Handler handler = new Handler();

	public SynGetImg(ZuoErApplication app) {
		this.app = app;
	}

	/**
	 * Returns the cached reference on a hit and null on a miss; either way the callback, keyed by
	 * url plus position, runs later on the handler thread.
	 */
	public SoftReference<Drawable> getImagesync(final String url, final String position, int rect, final CallBack callback) {
		SoftReference<Drawable> localDrawable = null;
		this.roundRectPx = rect;
		// If the file exists but fails to decode, the reference holds null; the get() check treats
		// that as a miss and downloads the image again.
		if (((localDrawable = getImageFromLocal(url)) != null)
				&& (localDrawable.get() != null)) {
			final SoftReference<Drawable> reference = localDrawable;
			handler.post(new Runnable() {
				public void run() {
					callback.imageCallBack(url + position, reference);
				}
			});
		} else {
			getImageFromUrl(url, position, callback);
			localDrawable = null;
		}
		return localDrawable;
	}

	private void getImageFromUrl(final String url,final String position,
			final CallBack callback) {
		new Thread() {
			public void run() {
				final SoftReference<Drawable> drawable = getImgFromUrl(url);
				handler.post(new Runnable() {
					public void run() {
						callback.imageCallBack(url + position, drawable);
					}
				});
			};
		}.start();
	}

	public SoftReference<Drawable> getImgFromUrl(String urlpath) {
		URL url = null;
		try {
			if (!urlpath.startsWith("/")) {
				// The path is appended to httpUrl after a slash, so a/b.jpg becomes
				// httpUrl/a/b.jpg.
				url = new URL(httpUrl + "/" + urlpath);
			} else {
				url = new URL(httpUrl + "/" + urlpath);
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			conn.setRequestMethod("GET");
		} catch (ProtocolException e1) {
			e1.printStackTrace();
		}
		conn.setConnectTimeout(10000);
		InputStream inputStream = null;
		SoftReference<Drawable> result = null;
		try {
			// Any status other than 200 leaves result null, so the callback receives null and
			// nothing is cached.
			if (conn.getResponseCode() == 200) {
				inputStream = conn.getInputStream();
				if (inputStream != null) {
					// Same cache key as getImageFromLocal, so a later lookup finds this file.
					String tempPath = app.imgPath + "/" + TOOLS.getMD5Str(urlpath);
					File file = new File(tempPath);
					download(inputStream, file);
					// Decoding from the written file instead of the stream makes the first load
					// match later cache hits, including downsampling and corner rounding.
					Drawable drawable = decodeFile(file);
					result = new SoftReference<Drawable>(drawable);
					inputStream.close();
					conn.disconnect();
				} else {
					result = new SoftReference<Drawable>(null);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			conn.disconnect();
		}
		return result;
	}

	public SoftReference<Drawable> getImageFromLocal(String url) {
		String tempPath = app.imgPath + "/" + TOOLS.getMD5Str(url);
		SoftReference<Drawable> reference = null;
		File file = new File(tempPath);
		if (file.exists()) {
			Drawable drawable = decodeFile(file);
			reference = new SoftReference<Drawable>(drawable);
		}
		return reference;
	}

	private byte[] readInStream(InputStream inputStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inputStream.close();
		return outStream.toByteArray();
	}

	/**
	 * Writes from offset 0 and replaces earlier contents; the input stream stays open and belongs
	 * to the caller.
	 */
	public static void download(InputStream is, File file) {

		FileOutputStream os = null;
		final int BUFFER_SIZE = 4096;
		try {
			byte[] bytes = new byte[BUFFER_SIZE];
			if (!file.exists()) {
				file.createNewFile();
			}
			os = new FileOutputStream(file);
			int len;
			while ((len = is.read(bytes)) != -1) {
				os.write(bytes, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// a part of the file is no cached image
			file.delete();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

	public Drawable decodeFile(File f) {
		Drawable d = null;
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the dimensions into o and allocates no pixels.
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();

			final int REQUIRED_SIZE = 400;

			int scale = 1;
			// Doubles the sample size while both halved sides stay at least 400: for 1600x1200,
			// scale 1 passes (800, 600) and scale 2 fails (400, 300), so the image decodes at
			// 800x600.
			while (o.outWidth / scale / 2 >= REQUIRED_SIZE
					&& o.outHeight / scale / 2 >= REQUIRED_SIZE) {
				scale *= 2;
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			
			
			in = new FileInputStream(f);
			Bitmap b = BitmapFactory.decodeStream(in, null, o2);
			in.close();
			
			if (roundRectPx != 0 && b != null) {
				b = toRoundCorner(b, roundRectPx);
			}
		

			 
			ImageView iv = new ImageView(app.getApplicationContext());

			iv.setImageBitmap(b);

		    
			d = iv.getDrawable();

		} catch (FileNotFoundException e) {
			// A missing file is logged with its URI; this failure and every other caught one
			// return null.
			String localPath = f.toURI().toString();
			Log.e("FileNotFoundException", localPath);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return d;
	}

	/**
	 * Paints an opaque rounded rectangle, then draws the bitmap with SRC_IN, so only pixels inside
	 * the rectangle remain and the corners stay transparent; only the fill's alpha matters.
	 * Returns null if allocation throws OutOfMemoryError.
	 */
	public Bitmap toRoundCorner(Bitmap bitmap, int roundRectPx) {
		Bitmap output =null;
		try {
			output = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final int color = 0xff424242;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			final RectF rectF = new RectF(rect);
			final float roundPx = roundRectPx;

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		

		return output;
	}

	/**
	 * Reads imgPath as a local file through a file URL, buffers every byte, then decodes once for
	 * bounds and once for pixels. Returns null for a null path or a malformed URL.
	 */
	public static Bitmap loadImageFromUrl(String imgPath, int scale) {

		URL fileUrl = null;
		ByteArrayOutputStream out = null;
		Bitmap bitmap = null;

		if (null == imgPath) {
			return null;
		} else {
			try {
				fileUrl = new URL("file://" + imgPath);

				InputStream inputStream = (InputStream) fileUrl.getContent();

				BufferedInputStream bis = new BufferedInputStream(inputStream,
						1024 * 4);

				out = new ByteArrayOutputStream();
				byte[] isBuffer = new byte[1024];
				int len = 0;
				while ((len = bis.read(isBuffer)) != -1) {
					out.write(isBuffer, 0, len);
				}
				out.close();
				bis.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				// After a read error, the bytes gathered so far are still decoded; out is null
				// only when the failure happened before it was created.
				e.printStackTrace();
			}

			if (null == out) {
				return null;
			} else {
				byte[] data = out.toByteArray();

				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, opts);
				opts.inJustDecodeBounds = false;

				// 按目标宽度计算采样率，限制在1到3之间
				int realScale = (int) ((float) opts.outWidth / scale);
				// For a width of 1000, scale 400 gives 2, scale 200 gives 5 clamped to 3, and
				// scale 2000 gives 0 raised to 1.
				if (realScale <= 0) {
					realScale = 1;
				} else if (realScale > 3) {
					realScale = 3;
				}
				opts.inSampleSize = realScale;

				try {
					bitmap = BitmapFactory.decodeByteArray(data, 0,
							data.length, opts);
				} catch (OutOfMemoryError OOM) {
					// On OutOfMemoryError, bitmap stays null and null is returned.
					System.gc();
				}

			}
		}
		return bitmap;
	}
	public final static String httpUrl = "http://img.photo-host.example";
}
