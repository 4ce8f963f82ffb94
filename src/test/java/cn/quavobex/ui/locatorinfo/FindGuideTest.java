/*
 * Tests a tourist finding guides that were set up through the guide app's own calls. Guides are
 * found in the home tab's list, by name search, and through the destination picker with its city,
 * order-count and gender filters. The guide page is checked for its profile, the folding of the
 * description, more info, the fee page, reviews, and the album pager. Nicknames get a suffix from
 * System.nanoTime so searches match only this test's guides, and list checks poll until exactly
 * the expected nicknames show, in order.
 */
package cn.quavobex.ui.locatorinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.quavobex.R;
import cn.quavobex.model.Album;
import cn.quavobex.model.Appraise;
import cn.quavobex.model.Locator;
import cn.quavobex.model.Tourist;
import cn.quavobex.ui.ViewImageFragment;
import cn.quavobex.ui.WebFragment;
import cn.quavobex.ui.appraise.AppraiseFragment;
import cn.quavobex.ui.frame.MainFragment;
import cn.quavobex.ui.order.OrderTestCase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.QuavobexServer;

/**
 * The tourist finds a guide set up in the guide app: on the home tab, by a search, and on the
 * guide's own page.
 */
public class FindGuideTest extends OrderTestCase {

	@Test
	public void guideSetUpInTheGuideAppShowsOnTheHomeTab() throws Exception {
		// nanoTime() % 100000 gives a suffix from 0 to 99999, for example 导游48213.
		String nickname = "导游" + System.nanoTime() % 100000;
		newGuide(nickname, "带你逛老城");
		start(true);
		waitForTop(MainFragment.class);
		ListView list = (ListView) view(R.id.radio_yueyou_main_listview);
		int position = rowOf(list, nickname);
		// The row is built fresh by the adapter at the found position, so the nickname checked
		// comes from the same row the click then opens.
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
		ListView list = searchGuide(nickname);
		// Only this guide matches: the pull header, its row and the load-more footer.
		assertEquals(3, list.getCount());
	}

	@Test
	public void guidePageShowsTheProfileAndDescription() throws Exception {
		String nickname = "导游" + System.nanoTime() % 100000;
		final String description = "老城\n古桥\n夜市\n博物馆\n江边";
		newGuide(nickname, description);
		start(true);
		openFoundGuide(nickname);
		// The description arrives after the page opens, so it is polled rather than read at once.
		waitUntil("description", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return description.equals(((TextView) view(R.id.locator_info_description)).getText().toString());
			}
		});
		assertEquals(nickname, ((TextView) view(R.id.locator_info_nickname)).getText().toString());
		// Only the number is checked; the shown price text may carry more around it.
		assertTrue(((TextView) view(R.id.locator_info_hourPrice)).getText().toString().contains("100"));
		// the five lines show three, all five after 展开/收起, and three after a second tap
		assertEquals(3, shownDescriptionLines());
		click(R.id.locator_info_description_more_less);
		assertEquals(5, shownDescriptionLines());
		click(R.id.locator_info_description_more_less);
		assertEquals(3, shownDescriptionLines());
	}

	/** The lines of the description that its height shows, once measured at its width. */
	private int shownDescriptionLines() {
		TextView description = (TextView) view(R.id.locator_info_description);
		// Width EXACTLY and height UNSPECIFIED make the view measure the height its current line
		// limit allows. The line under its last pixel row, plus one, is the count shown: folded to
		// three of five lines, that row falls in line index 2, which gives 3.
		description.measure(View.MeasureSpec.makeMeasureSpec(description.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return description.getLayout().getLineForVertical(description.getMeasuredHeight() - 1) + 1;
	}

	@Test
	public void chooseADestinationThenFilterAndSortGuides() throws Exception {
		// The same tag goes into both nicknames, so searching for it lists just these two guides.
		String tag = "游" + System.nanoTime() % 100000;
		newGuide("甲" + tag, "带你逛老城");
		// The second guide has served an order, lives in 深圳 and is a woman.
		book(true);
		serve(true);
		// As the guide who served the order, the profile is edited, so 乙 has the order, the city
		// and the sex that the filters below separate on.
		session(guideNao, new Locator(), guidePhone);
		Locator b = new Locator();
		b.setNickname("乙" + tag);
		b.setCity("001003002");
		b.setSex(1);
		ok(guideNao.editUserInfo(b));
		switchTo(true);
		waitForTop(MainFragment.class);
		waitUntil("area picker", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The click is repeated on each poll until the picker is on top with its view
				// created.
				click(R.id.radio_yueyou_main_choose_country);
				return top() instanceof DictionarySelectFragment && top().getView() != null;
			}
		});
		final ListView areas = (ListView) view(R.id.address_contactlist);
		// every area name sorts under "#": its letter brings the first area, not the header, to the top
		View letters = view(R.id.mLetterListView);
		// A down event at the bottom pixel row of the letter bar selects its last letter, which
		// the wait below expects to be the # section.
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, letters.getHeight() - 1, 0));
		waitUntil("the # section on top", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Position 0 is the header, so the first area being the first visible row means
				// the jump skipped the header.
				return areas.getFirstVisiblePosition() == 1;
			}
		});
		for (int i = 0; i < areas.getCount(); i++) {
			Object item = areas.getItemAtPosition(i);
			if (item instanceof JSONObject && "深圳".equals(((JSONObject) item).optString("NODE_NAME"))) {
				areas.performItemClick(null, i, i);
			}
		}
		waitForTop(MainFragment.class);
		assertEquals("深圳", ((TextView) view(R.id.radio_yueyou_main_country)).getText().toString());
		((EditText) view(R.id.radio_yueyou_main_search_keyword)).setText(tag);
		click(R.id.radio_yueyou_main_search_btn);
		waitForTop(LocatorListFragment.class);
		ListView list = (ListView) view(R.id.locator_listview);
		// With the city chosen, only 乙 is listed.
		waitForNames(list, "乙" + tag);

		click(R.id.locator_list_filter_city_text);
		// The unlimit item drops the city filter, bringing back both guides with 甲 first.
		popup().getContentView().findViewById(R.id.dictionary_recursion_pop_item_unlimit).performClick();
		idle();
		waitForNames(list, "甲" + tag, "乙" + tag);

		click(R.id.locator_list_filter_order);
		// Sorting by order count puts 乙, who served an order, ahead of 甲.
		popup().getContentView().findViewById(R.id.locator_filter_order_count).performClick();
		idle();
		waitForNames(list, "乙" + tag, "甲" + tag);

		waitUntil("form filter", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				click(R.id.locator_list_filter_form);
				return popup() != null && popup().getContentView().findViewById(R.id.locator_filter_man) != null;
			}
		});
		View form = popup().getContentView();
		form.findViewById(R.id.locator_filter_man).performClick();
		// Choosing man and searching leaves only 甲, since 乙's profile set a different sex.
		form.findViewById(R.id.locator_filter_search).performClick();
		idle();
		waitForNames(list, "甲" + tag);
	}

	@Test
	public void guidePageOpensMoreInfoFeesAndReviews() throws Exception {
		String nickname = "导游" + System.nanoTime() % 100000;
		book(true);
		serve(true);
		session(touristNao, new Tourist(), touristPhone);
		Appraise review = new Appraise();
		review.setOrderId(orderId);
		review.setToUserCode(guideCode);
		review.setContent("讲解很细");
		review.setScore(5);
		ok(touristNao.addReview(review));
		session(guideNao, new Locator(), guidePhone);
		Locator profile = new Locator();
		profile.setNickname(nickname);
		profile.setCity("001003002");
		profile.setFirstLanguage("002003");
		ok(guideNao.editUserInfo(profile));
		switchTo(true);
		openFoundGuide(nickname);
		// The tourist posted this review on the served order, so it shows in the guide page's
		// review list.
		waitForText(R.id.locator_info_appraise_listview, "讲解很细");

		click(R.id.locator_info_more);
		waitForTop(MoreInfoFragment.class);
		// trim allows for spaces around the city text.
		assertEquals("中国 广东 深圳", ((TextView) view(R.id.more_info_city)).getText().toString().trim());
		assertEquals("日语", ((TextView) view(R.id.more_info_firstLanguage)).getText().toString());
		activity.onBackPressed();
		idle();

		click(R.id.locator_info_price_readme);
		waitForTop(WebFragment.class);
		// Only the end of the URL is compared, because its start depends on the server prefix.
		assertTrue(shadowOf((WebView) view(R.id.web_layout_webview)).getLastLoadedUrl()
				.endsWith("/quavobex/index/fee_info.do?user_code=" + guideCode));
		activity.onBackPressed();
		idle();

		click(R.id.locator_info_all_appraise);
		waitForTop(AppraiseFragment.class);
		waitForText(R.id.appraise_listview, "讲解很细");
	}

	@Test
	public void guidePageAlbumOpensTheShownPictureAndStopsWhenClosed() throws Exception {
		start(false);
		signIn(newAccount());
		final String code = service.getCurrentUser().getUserCode();
		// The uploads and the logout run through onWorker; the new account becomes the guide whose
		// page a tourist then opens by code.
		onWorker(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (int i = 0; i < 2; i++) {
					Album album = new Album();
					// Each album gets a one-byte file, 0 and then 1, put on the stub server under
					// its own name.
					album.setAddrCode(QuavobexServer.putFile("album" + i + ".png", new byte[] { (byte) i }));
					ok(service.getQuavobexNao().uploadPhoto(album));
				}
				service.logout();
				return null;
			}
		});
		openAsTourist(code);
		final ViewPager albums = (ViewPager) view(R.id.locator_info_viewpager);
		waitUntil("two albums", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return albums.getAdapter().getCount() == 2 && albums.getChildCount() > 0;
			}
		});
		// swiped by hand to the second picture, a tap opens that picture
		albums.setCurrentItem(1);
		idle();
		albums.getChildAt(0).performClick();
		idle();
		waitForTop(ViewImageFragment.class);
		assertEquals(1, ((ViewPager) view(R.id.browser_image_galleryviewpage)).getCurrentItem());
		activity.onBackPressed();
		idle();
		waitForTop(LocatorInfoFragment.class);
		activity.onBackPressed();
		idle();
		waitForTop(MainFragment.class);
		// closed, the page's pager no longer turns
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		int shown = albums.getCurrentItem();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(shown, albums.getCurrentItem());
	}

	private PopupWindow popup() {
		return shadowOf(activity.getApplication()).getLatestPopupWindow();
	}

	/** Waits for the list to show exactly these guides, in this order. */
	private void waitForNames(final ListView list, final String... names) {
		final List<String> shown = new ArrayList<String>();
		waitUntil(java.util.Arrays.toString(names) + " listed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The list is rebuilt on each poll, and items that are not Locators, such as
				// header and footer rows, are ignored.
				shown.clear();
				for (int i = 0; i < list.getCount(); i++) {
					Object item = list.getItemAtPosition(i);
					if (item instanceof Locator) {
						shown.add(((Locator) item).getNickname());
					}
				}
				return shown.equals(java.util.Arrays.asList(names));
			}
		});
	}
}
