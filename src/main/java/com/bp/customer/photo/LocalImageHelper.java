/*
 * Pages through the media store's image table. Each call re-runs the full query, jumps to the
 * saved offset, copies up to PAGE_SIZE rows into LocalFile objects and advances the offset by what
 * it read. The offset lives in the instance, so one helper walks the images once; a new helper
 * starts over.
 */
package com.bp.customer.photo;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device's images a page at a time, newest first.
 */
public class LocalImageHelper {

	private static final int PAGE_SIZE = 30;

	private Context context;
	private int offset = 0;

	public LocalImageHelper(Context context) {
		this.context = context;
	}

	/** The next page of images; empty when there are no more. */
	public List<LocalFile> loadPageImg() {
		List<LocalFile> list = new ArrayList<LocalFile>();
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID,
						MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media._ID + " DESC");
		if (cursor != null) {
			// With 70 images, calls return 30, 30 and 10 items; the fourth finds no row at offset
			// 70 and returns an empty list, and a null cursor also gives an empty list with the
			// offset unchanged.
			if (cursor.moveToPosition(offset)) {
				do {
					LocalFile file = new LocalFile();
					file.originalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
							+ "/" + cursor.getLong(0);
					file.file = new File(cursor.getString(1));
					list.add(file);
				} while (list.size() < PAGE_SIZE && cursor.moveToNext());
			}
			cursor.close();
		}
		offset += list.size();
		return list;
	}

	public static class LocalFile {
		private String originalUri;
		private File file;

		public String getOriginalUri() {
			return originalUri;
		}

		public String getThumbnailUri() {
			return originalUri;
		}

		public File getFile() {
			return file;
		}
	}
}
