/*
 * Offers three buttons: take a photo, pick one from the gallery, or cancel. Both choices start
 * another activity for a result, and onActivityResult turns that result into a file path in the
 * returned Intent before finishing. A camera photo is written straight into a new cache file named
 * beforehand, while a gallery pick is copied into one, so the caller gets a file path rather than
 * a content address.
 */
package com.dalberix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.dalberix.digicaremobile.R;
import com.dalberix.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a picture from the camera or the gallery and returns RESULT_OK with its file in
 * photo_path; cancel returns nothing.
 */
public class SelectPicActivity extends BaseActivity implements View.OnClickListener {
	public static final String KEY_PHOTO_PATH = "photo_path";
	public static final int SELECT_PIC_BY_TAKE_PHOTO = 1;
	public static final int SELECT_PIC_BY_PICK_PHOTO = 2;
	private File mPhotoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_pic_layout);
		findViewById(R.id.btn_take_photo).setOnClickListener(this);
		findViewById(R.id.btn_pick_photo).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_take_photo) {
			// The file is named before the camera starts and kept in mPhotoFile so
			// onActivityResult knows where the photo went.
			mPhotoFile = newPhotoFile();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
			startActivityForResult(intent, SELECT_PIC_BY_TAKE_PHOTO);
		} else if (id == R.id.btn_pick_photo) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);
		} else {
			finish();
		}
	}

	private File newPhotoFile() {
		File dir = Utils.getDiskCacheDir(mContext, "photo");
		dir.mkdirs();
		// Twelve random characters give each photo its own file under the photo cache folder.
		return new File(dir, Utils.getRandomString(12) + ".jpg");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed choice leaves this screen open for another try.
		if (resultCode != RESULT_OK) {
			return;
		}
		File picked = null;
		if (requestCode == SELECT_PIC_BY_TAKE_PHOTO) {
			picked = mPhotoFile;
		} else if (requestCode == SELECT_PIC_BY_PICK_PHOTO && data != null && data.getData() != null) {
			picked = copyToFile(data.getData());
		}
		// isFile rejects a camera that reported success without writing the file, and the null
		// check covers a failed copy.
		if (picked != null && picked.isFile()) {
			Intent result = new Intent();
			result.putExtra(KEY_PHOTO_PATH, picked.getAbsolutePath());
			setResult(RESULT_OK, result);
			finish();
		}
	}

	/** The gallery gives a content address: its picture is copied to a file of our own. */
	private File copyToFile(Uri uri) {
		File file = newPhotoFile();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end; the loop also stops on a zero-byte read.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return file;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
