/*
 * Writes bitmaps to PNG or JPEG files: screenshots into a shared shotImage folder on external
 * storage, and scaled-down copies of pictures beside the original. Both go through save, which
 * compresses at quality 90 and reports success as a boolean.
 */
package com.dalberix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

	/** Where screenshots go; HomeActivity deletes this folder when the app is left. */
	private static String getShotImageDir() {
		return Environment.getExternalStorageDirectory().getPath() + File.separator + "shotImage";
	}

	/** Saves the bitmap as shotImage/name.png and gives its path, or null on failure. */
	public static String saveScreenImg(Bitmap bitmap, String name) {
		File dir = new File(getShotImageDir());
		// The result is not checked. If the folder cannot be made, opening the file fails and null
		// is returned.
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		return save(bitmap, file, Bitmap.CompressFormat.PNG) ? file.getAbsolutePath() : null;
	}

	/**
	 * Writes a copy of the picture at srcPath whose longer side is at most size pixels, next to it
	 * as thumb_name.jpg, and gives its path (null when the picture cannot be read).
	 */
	public static String getThumbUploadPath(String srcPath, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// A bounds-only decode fills outWidth and outHeight without allocating pixels; an
		// unreadable file leaves them at -1.
		BitmapFactory.decodeFile(srcPath, options);
		int longer = Math.max(options.outWidth, options.outHeight);
		if (longer <= 0) {
			return null;
		}
		options.inJustDecodeBounds = false;
		// A coarse reduction while decoding: a 4000 px side with size 800 asks for 5. The decoder
		// may round this down to a power of two, so the exact fit is done below.
		options.inSampleSize = Math.max(1, longer / size);
		Bitmap src = BitmapFactory.decodeFile(srcPath, options);
		if (src == null) {
			return null;
		}
		// Capped at 1, so a picture already smaller than size is never enlarged.
		float scale = Math.min(1f, (float) size / Math.max(src.getWidth(), src.getHeight()));
		Bitmap thumb = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * scale)),
				Math.max(1, Math.round(src.getHeight() * scale)), true);
		File source = new File(srcPath);
		// The whole source name is kept, so photo.png becomes thumb_photo.png.jpg.
		File file = new File(source.getParentFile(), "thumb_" + source.getName() + ".jpg");
		return save(thumb, file, Bitmap.CompressFormat.JPEG) ? file.getAbsolutePath() : null;
	}

	private static boolean save(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG ignores the quality value; it only applies to JPEG.
			return bitmap.compress(format, 90, out);
		} catch (IOException e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
