/*
 * Lazily creates one process-wide helper and caches the bucket list it builds from a MediaStore
 * image query. getHelper and getImagesBucketList are both synchronized, so concurrent callers
 * share one build and one list. Callers get the cached list object itself; a refresh replaces it
 * with a new list instead of changing the old one.
 */
package cn.quavobex.album;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import cn.quavobex.QuavobexApplication;

/**
 * Reads the images of the device's MediaStore and groups them by folder (bucket), newest image
 * first. The list is kept and read again only when asked to refresh.
 */
public class AlbumHelper {

	private static AlbumHelper instance;

	private List<ImageBucket> bucketList;

	public static synchronized AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	private AlbumHelper() {
	}

	public synchronized List<ImageBucket> getImagesBucketList(boolean refresh) {
		// With refresh false the first result is reused even if the gallery has changed since.
		if (refresh || bucketList == null) {
			bucketList = buildImagesBucketList();
		}
		return bucketList;
	}

	private List<ImageBucket> buildImagesBucketList() {
		Map<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
		// Uses the application singleton, so QuavobexApplication.onCreate must have run first.
		ContentResolver resolver = QuavobexApplication.getInstance().getContentResolver();
		String[] columns = new String[] { MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null,
				null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			try {
				int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				int bucketIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
				int bucketNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				while (cursor.moveToNext()) {
					String path = cursor.getString(dataIndex);
					if (path == null) {
						// Rows without a file path are dropped and counted in no bucket.
						continue;
					}
					String bucketId = cursor.getString(bucketIdIndex);
					// Keyed by bucket id, not by name, so two folders with the same display name
					// stay apart; the name is taken from the bucket's first, newest row.
					ImageBucket bucket = buckets.get(bucketId);
					if (bucket == null) {
						bucket = new ImageBucket();
						bucket.bucketName = cursor.getString(bucketNameIndex);
						bucket.imageList = new ArrayList<ImageItem>();
						buckets.put(bucketId, bucket);
					}
					ImageItem item = new ImageItem();
					item.imagePath = path;
					bucket.imageList.add(item);
					bucket.count++;
				}
			} finally {
				cursor.close();
			}
		}
		// An empty list, never null, when the query gives no cursor or no rows.
		return new ArrayList<ImageBucket>(buckets.values());
	}
}
