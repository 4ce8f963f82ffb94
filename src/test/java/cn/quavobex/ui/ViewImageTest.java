/*
 * Uploads a real PNG through UploadImageView and adds it to the signed-in guide's album via
 * QuavobexNao. It then walks the UI from the guide's page to the album grid and on into the
 * full-screen viewer. The grid has one extra cell but the pager has a single page, which shows
 * that the viewer is given only photos.
 */
package cn.quavobex.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.GridView;

import cn.quavobex.AppTestCase;
import cn.quavobex.R;
import cn.quavobex.model.Album;
import cn.quavobex.ui.locatoredit.AlbumFragment;
import cn.quavobex.ui.locatorinfo.LocatorInfoFragment;
import cn.quavobex.view.GalleryViewPager;
import cn.quavobex.view.UploadImageView;

import com.dorladex.base.view.AbPullGridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

/** A picture opens full screen from the guide's album. */
public class ViewImageTest extends AppTestCase {

	@Test
	public void guideOpensAlbumPhotoFullScreen() throws Exception {
		start(false);
		signIn(newAccount());
		File file = new File(activity.getCacheDir(), "album.png");
		// A 60 by 40 solid blue bitmap, written as PNG, gives the upload a small, valid image.
		Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		String reply = UploadImageView.upload(UploadImageView.UPLOAD_URL, file.getPath());
		Album album = new Album();
		album.setName("湖边");
		// The attach code sits two fileContent levels deep in the upload reply; it links the album
		// entry to the uploaded file.
		album.setAddrCode(new JSONObject(reply).getJSONObject("fileContent").getJSONObject("fileContent")
				.getString("attach_code"));
		service.getQuavobexNao().uploadPhoto(album);

		click(R.id.setting_layout_main);
		waitForTop(LocatorInfoFragment.class);
		click(R.id.locator_info_top_show_albums);
		waitForTop(AlbumFragment.class);
		final GridView grid = ((AbPullGridView) view(R.id.album_layout_gridView)).getGridView();
		waitUntil("album", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Two cells: the add cell at position 0 and the one photo at position 1.
				return grid.getAdapter().getCount() == 2;
			}
		});
		// A fresh cell view is built for position 1 and its image is clicked, so the test does not
		// depend on the grid's laid-out children.
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.photo_grid_items_imageview).performClick();
		idle();
		waitForTop(ViewImageFragment.class);
		final GalleryViewPager pager = (GalleryViewPager) view(R.id.browser_image_galleryviewpage);
		// The pager offers only the photo, not the add cell.
		assertEquals(1, pager.getAdapter().getCount());
		waitUntil("picture shown", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pager.mCurrentView != null && pager.mCurrentView.getDrawable() != null;
			}
		});
	}
}
