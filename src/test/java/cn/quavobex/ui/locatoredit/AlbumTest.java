/*
 * Exercises the guide's album grid, reached from the side menu's page. It adds two photos, reopens
 * the album, views one photo, then selects and deletes one while cells are reused. It ends by
 * checking the tourist's view of the guide's page. Position 0 of the grid is the add cell and
 * photos follow it, so n photos make n+1 cells. waitForCells lays the grid out itself so that its
 * drawn children can be counted and clicked.
 */
package cn.quavobex.ui.locatoredit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ToggleButton;

import cn.quavobex.AppTestCase;
import cn.quavobex.R;
import cn.quavobex.model.Locator;
import cn.quavobex.ui.ViewImageFragment;
import cn.quavobex.ui.locatorinfo.LocatorInfoFragment;
import com.dorladex.base.view.AbPullGridView;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The guide's photo album, from the side menu's page. */
public class AlbumTest extends AppTestCase {

	@Test
	public void addViewAndDeletePhotos() throws Exception {
		Locator guide = openGuidePage();
		click(R.id.locator_info_top_show_albums);
		waitForTop(AlbumFragment.class);
		// the album's first load draws the stored rows, then the server's; act after both
		waitForTasks();
		// One cell only: the add cell, before any photo exists.
		waitForCells(1);
		// Each pick goes through the add cell at position 0 and adds one cell.
		pickPicture(cell(0));
		waitForCells(2);
		pickPicture(cell(0));
		waitForCells(3);

		// reopened, both photos are there; one opens full screen
		click(R.id.btn_title_layout_back);
		waitForTop(LocatorInfoFragment.class);
		click(R.id.locator_info_top_show_albums);
		waitForTop(AlbumFragment.class);
		waitForTasks();
		waitForCells(3);
		// Cell 1 is a photo, since position 0 is the add cell.
		cell(1).performClick();
		idle();
		waitForTop(ViewImageFragment.class);
		activity.onBackPressed();
		waitForTop(AlbumFragment.class);

		// select one and delete it; meanwhile the grid, scrolled, hands the selected photo's cell
		// on to the other photo and then to the add cell, as it reuses cells
		click(R.id.album_layout_edit);
		((ViewGroup) grid().getChildAt(1)).findViewById(R.id.photo_grid_items_toggleButton).performClick();
		// Rebinding child 1 to position 2 reuses the selected cell for the other photo; rebinding
		// it then to position 0 turns it into the add cell, which must hide the selection toggle.
		View reused = grid().getAdapter().getView(2, grid().getChildAt(1), grid());
		reused = grid().getAdapter().getView(0, reused, grid());
		assertEquals(View.GONE, reused.findViewById(R.id.photo_grid_items_toggleButton).getVisibility());
		((BaseAdapter) grid().getAdapter()).notifyDataSetChanged();
		waitForCells(3);
		// After a full redraw, the photo at position 1 must still show as selected, so the
		// selection follows the photo and not the reused view.
		assertTrue(((ToggleButton) ((ViewGroup) grid().getChildAt(1)).findViewById(R.id.photo_grid_items_toggleButton)).isChecked());
		click(R.id.album_layout_finish);
		// Finishing the edit deletes the selected photo, which leaves one photo and the add cell.
		waitForCells(2);
		click(R.id.btn_title_layout_back);
		waitForTop(LocatorInfoFragment.class);
		click(R.id.locator_info_top_show_albums);
		waitForTop(AlbumFragment.class);
		waitForCells(2);

		final LocatorInfoFragment page = openAsTourist(guide.getUserCode());
		waitUntil("the tourist sees one photo", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The tourist's pager shows the one remaining photo and no add cell.
				return ((ViewPager) page.getView().findViewById(R.id.locator_info_viewpager)).getAdapter().getCount() == 1;
			}
		});
	}

	private GridView grid() {
		return ((AbPullGridView) view(R.id.album_layout_gridView)).getGridView();
	}

	private android.view.View cell(int position) {
		return ((ViewGroup) grid().getChildAt(position)).findViewById(R.id.photo_grid_items_imageview);
	}

	private void waitForCells(final int count) {
		waitUntil(count + " cells", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The grid is measured and laid out on a 1080 by 1920 area at each poll, so it
				// creates child views for its items without a real window.
				grid().measure(0, 0);
				grid().layout(0, 0, 1080, 1920);
				// Both the adapter count and the number of drawn children must match, so the cells
				// are ready to be clicked.
				return grid().getAdapter().getCount() == count && grid().getChildCount() == count;
			}
		});
	}
}
