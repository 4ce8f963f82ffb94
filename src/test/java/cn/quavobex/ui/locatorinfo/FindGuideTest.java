package cn.quavobex.ui.locatorinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.quavobex.AppTestCase;
import cn.quavobex.R;
import cn.quavobex.model.Locator;
import cn.quavobex.ui.frame.MainFragment;

import com.dorladex.base.view.AbPullListView;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The tourist finds a guide set up in the guide app: on the home tab, by a search, and on the
 * guide's own page.
 */
public class FindGuideTest extends AppTestCase {

	@Test
	public void guideSetUpInTheGuideAppShowsOnTheHomeTab() throws Exception {
		String nickname = "导游" + System.nanoTime() % 100000;
		newGuide(nickname, "带你逛老城");
		start(true);
		waitForTop(MainFragment.class);
		ListView list = (ListView) view(R.id.radio_yueyou_main_listview);
		int position = rowOf(list, nickname);
		TextView name = (TextView) list.getAdapter().getView(position, null, list)
				.findViewById(R.id.recommend_locator_item_nickname);
		assertEquals(nickname, name.getText().toString());
		list.performItemClick(null, position, position);
		waitForTop(LocatorInfoFragment.class);
		// Opened over the whole main screen, its tab bar hidden under it.
		assertTrue(!view(R.id.main_tab_group).isShown());
	}

	@Test
	public void searchByNameFindsTheGuide() throws Exception {
		String nickname = "导游" + System.nanoTime() % 100000;
		newGuide(nickname, "带你逛老城");
		start(true);
		waitForTop(MainFragment.class);
		((EditText) view(R.id.radio_yueyou_main_search_keyword)).setText(nickname);
		click(R.id.radio_yueyou_main_search_btn);
		waitForTop(LocatorListFragment.class);
		ListView list = (ListView) view(R.id.locator_listview);
		rowOf(list, nickname);
		// Only this guide matches: the pull header, its row and the load-more footer.
		assertEquals(3, list.getCount());
	}

	@Test
	public void guidePageShowsTheProfileAndDescription() throws Exception {
		String nickname = "导游" + System.nanoTime() % 100000;
		newGuide(nickname, "带你逛老城");
		start(true);
		waitForTop(MainFragment.class);
		((EditText) view(R.id.radio_yueyou_main_search_keyword)).setText(nickname);
		click(R.id.radio_yueyou_main_search_btn);
		waitForTop(LocatorListFragment.class);
		ListView list = (ListView) view(R.id.locator_listview);
		int position = rowOf(list, nickname);
		list.performItemClick(null, position, position);
		waitForTop(LocatorInfoFragment.class);
		waitUntil("description", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "带你逛老城".equals(((TextView) view(R.id.locator_info_description)).getText().toString());
			}
		});
		assertEquals(nickname, ((TextView) view(R.id.locator_info_nickname)).getText().toString());
		assertTrue(((TextView) view(R.id.locator_info_hourPrice)).getText().toString().contains("100"));
	}

	/** The list position of the guide's row, loading further pages until it shows. */
	private int rowOf(final ListView list, final String nickname) {
		final int[] position = { -1 };
		waitUntil(nickname + " listed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; i < list.getCount(); i++) {
					Object item = list.getItemAtPosition(i);
					if (item instanceof Locator && nickname.equals(((Locator) item).getNickname())) {
						position[0] = i;
						return true;
					}
				}
				((AbPullListView) list).getFooterView().performClick();
				return false;
			}
		});
		return position[0];
	}

}
