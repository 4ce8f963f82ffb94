/*
 * Tests the four tabs of "my info": basic info, identity, certificates and bank card. Each test
 * fills a page and submits it. It then reopens the page, which loads again from the server, and
 * checks that the values come back. openPage reaches the page's fragment through MyInfoFragment's
 * private tab cache and waits until its submit button is enabled. Dictionary fields are answered
 * through the latest popup window. pickPhoto answers the gallery request and waits while the
 * target view is disabled for the upload. Two tests check refusals: the server refusing a
 * certificate page with none added, and the identity page refusing a bad email and missing photos.
 */
package cn.quavobex.ui.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import cn.quavobex.AppTestCase;
import cn.quavobex.R;
import cn.quavobex.model.PicAttach;
import cn.quavobex.view.OtherAttachItemView;
import cn.quavobex.view.UploadImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile pages of "my info": basic info, identity, certificates and the bank card. */
public class ProfileTest extends AppTestCase {

	@Test
	public void guideEditsBasicInfoAndItShowsAgain() throws Exception {
		start(false);
		signIn(newAccount());
		// Tab 0 is basic info; the page is the cached fragment's root view.
		final View page = openPage(0);
		((EditText) page.findViewById(R.id.baseinfo_nickname)).setText("小王");
		page.findViewById(R.id.mybaseinfo_woman).performClick();
		page.findViewById(R.id.baseinfo_birthday).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(1990, 4, 6);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		int[] lists = { R.id.baseinfo_firstLanguage, R.id.baseinfo_otherLanguage, R.id.baseinfo_education,
				R.id.baseinfo_occupation, R.id.baseinfo_identity };
		String[] picked = new String[lists.length];
		for (int i = 0; i < lists.length; i++) {
			// Positions i % 3 + 1 give 1, 2, 3, 1, 2 for the five lists; the label each shows is
			// kept to compare after reopening.
			picked[i] = pickFromList(page, lists[i], i % 3 + 1);
		}
		// city: 中国 > 北京
		page.findViewById(R.id.baseinfo_areas).performClick();
		idle();
		View pop = latestPopup();
		ListView list = (ListView) pop.findViewById(R.id.dictionary_pop_listview);
		// Row 0's recursion button moves the list to the next level, and item 0 of that level is
		// picked; the field then shows both levels.
		list.getAdapter().getView(0, null, list).findViewById(R.id.dictionary_recursion_item_recursion).performClick();
		list.performItemClick(null, 0, 0);
		pop.findViewById(R.id.dictionary_check_pop_affirm).performClick();
		idle();
		// service tags 1 and 3
		page.findViewById(R.id.baseinfo_serviceLable).performClick();
		idle();
		pop = latestPopup();
		list = (ListView) pop.findViewById(R.id.dictionary_pop_listview);
		((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.dictionary_check_item_checkBox)).setChecked(true);
		((CheckBox) list.getAdapter().getView(3, null, list).findViewById(R.id.dictionary_check_item_checkBox)).setChecked(true);
		pop.findViewById(R.id.dictionary_check_pop_affirm).performClick();
		idle();
		String tags = text(page, R.id.baseinfo_serviceLable);
		((EditText) page.findViewById(R.id.baseinfo_serviceRange)).setText("市区");
		pickPhoto((UploadImageView) page.findViewById(R.id.baseinfo_headPortrait));
		// pickPhoto returns only after the upload, when the current user already holds the new
		// head portrait.
		final String head = service.getCurrentUser().getHeadPortrait();
		assertTrue(head != null && !head.isEmpty());

		page.findViewById(R.id.title_layout_submit).performClick();
		// A successful submit moves the tabs on to page 1.
		waitUntil("next page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TabHost) view(R.id.my_info_layout_tabs)).getCurrentTab() == 1;
			}
		});
		JSONObject saved = new JSONObject(service.getQuavobexNao().getUserInfo()).getJSONObject("result");
		assertEquals(head, saved.getString("head_img"));
		// The server must hold the uploaded head image, and sex 1 for the woman button clicked
		// above.
		assertEquals(1, saved.getInt("sex"));

		// Back leaves my info, so openPage builds the page again from what the server returns.
		activity.onBackPressed();
		idle();
		View again = openPage(0);
		assertEquals("小王", text(again, R.id.baseinfo_nickname));
		assertTrue(((RadioButton) again.findViewById(R.id.mybaseinfo_woman)).isChecked());
		assertEquals("1990-05-06", text(again, R.id.baseinfo_birthday));
		for (int i = 0; i < lists.length; i++) {
			assertEquals(picked[i], text(again, lists[i]));
		}
		assertEquals(" 中国 北京", text(again, R.id.baseinfo_areas));
		assertEquals("市区", text(again, R.id.baseinfo_serviceRange));
		// The tags are compared as sets, since their order may differ once reloaded.
		assertEquals(new java.util.TreeSet<String>(java.util.Arrays.asList(tags.split(","))),
				new java.util.TreeSet<String>(java.util.Arrays.asList(text(again, R.id.baseinfo_serviceLable).split(","))));
		assertEquals(head, service.getCurrentUser().getHeadPortrait());
	}

	@Test
	public void aTickedServiceTagStaysTickedWhenItsRowIsReused() throws Exception {
		start(false);
		signIn(newAccount());
		View page = openPage(0);
		page.findViewById(R.id.baseinfo_serviceLable).performClick();
		idle();
		View pop = latestPopup();
		ListView list = (ListView) pop.findViewById(R.id.dictionary_pop_listview);
		// A null convertView builds a new row; the same view is then passed back in to stand for a
		// reused row.
		View row = list.getAdapter().getView(1, null, list);
		((CheckBox) row.findViewById(R.id.dictionary_check_item_checkBox)).setChecked(true);
		String first = ((TextView) row.findViewById(R.id.dictionary_check_item_label)).getText().toString();
		// scrolled, the row shows another tag, then the ticked one again
		list.getAdapter().getView(2, row, list);
		// Shown for another tag, the reused row must not keep the tick.
		assertFalse(((CheckBox) row.findViewById(R.id.dictionary_check_item_checkBox)).isChecked());
		list.getAdapter().getView(1, row, list);
		assertTrue(((CheckBox) row.findViewById(R.id.dictionary_check_item_checkBox)).isChecked());
		pop.findViewById(R.id.dictionary_check_pop_affirm).performClick();
		idle();
		// Only the first tag was ticked, so the field shows just its label.
		assertEquals(first, text(page, R.id.baseinfo_serviceLable));
	}

	@Test
	public void touristSubmitsIdentityAndItShowsAgain() throws Exception {
		start(true);
		signIn(newAccount());
		// Tab 1 is identity.
		View page = openPage(1);
		((EditText) page.findViewById(R.id.baseinfo_realname)).setText("王小明");
		((EditText) page.findViewById(R.id.baseinfo_weixin)).setText("wx_wang");
		((EditText) page.findViewById(R.id.baseinfo_email)).setText("wang@example.com");
		((EditText) page.findViewById(R.id.baseinfo_paperCode)).setText("110101199003070011");
		int[] photos = { R.id.myregistinfo_hand_papers, R.id.myregistinfo_papers_front, R.id.myregistinfo_papers_back };
		for (int id : photos) {
			pickPhoto((UploadImageView) page.findViewById(id));
		}
		page.findViewById(R.id.title_layout_submit).performClick();
		// A successful identity submit leaves my info altogether instead of moving to the next
		// tab.
		waitUntil("back from my info", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !(top() instanceof MyInfoFragment);
			}
		});

		View again = openPage(1);
		assertEquals("王小明", text(again, R.id.baseinfo_realname));
		assertEquals("wang@example.com", text(again, R.id.baseinfo_email));
		assertEquals("110101199003070011", text(again, R.id.baseinfo_paperCode));
		// The photos load after the page does; once the last one has an address, all three are
		// checked.
		waitUntil("identity photos", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((PicAttach) again.findViewById(R.id.myregistinfo_papers_back).getTag()).getPicAddr() != null;
			}
		});
		for (int id : photos) {
			assertTrue(((PicAttach) again.findViewById(id).getTag()).getPicAddr().length() > 0);
		}
	}

	@Test
	public void guideAddsCertificateAndItShowsAgain() throws Exception {
		start(false);
		signIn(newAccount());
		View page = openPage(2);
		// with no certificate the server refuses, and the page stays
		page.findViewById(R.id.title_layout_submit).performClick();
		waitForToast("请上传证件照片");
		// Pending tasks and callbacks are run before checking that the page stayed on tab 2.
		waitForTasks();
		idle();
		assertEquals(2, ((TabHost) view(R.id.my_info_layout_tabs)).getCurrentTab());
		page.findViewById(R.id.btn_myregistinfo_add_other_papers).performClick();
		idle();
		// The added row is the first and only attachment row on the page.
		OtherAttachItemView row = rows(page)[0];
		row.getOther_attach_item_attachName().setText("导游证");
		pickPhoto(row.getOther_attach_item_imagview());
		page.findViewById(R.id.title_layout_submit).performClick();
		waitUntil("next page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TabHost) view(R.id.my_info_layout_tabs)).getCurrentTab() == 3;
			}
		});

		activity.onBackPressed();
		idle();
		final View again = openPage(2);
		waitUntil("certificate row", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The certificate rows are built after the page loads, so the test waits for one.
				return rows(again).length == 1;
			}
		});
		assertEquals("导游证", rows(again)[0].getOther_attach_item_attachName().getText().toString());
		assertTrue(((PicAttach) rows(again)[0].getTag()).getPicAddr().length() > 0);
	}

	@Test
	public void guideAddsThenEditsBankCard() throws Exception {
		start(false);
		signIn(newAccount());
		View page = openPage(3);
		((EditText) page.findViewById(R.id.baseinfo_counter_name)).setText("王小明");
		((EditText) page.findViewById(R.id.baseinfo_counter_bank)).setText("工商银行");
		((EditText) page.findViewById(R.id.baseinfo_counter_counter)).setText("6222020200112233445");
		// A bank card submit also leaves my info.
		submitAndLeave(page);

		page = openPage(3);
		assertEquals("工商银行", text(page, R.id.baseinfo_counter_bank));
		assertEquals("6222020200112233445", text(page, R.id.baseinfo_counter_counter));
		((EditText) page.findViewById(R.id.baseinfo_counter_bank)).setText("招商银行");
		submitAndLeave(page);

		page = openPage(3);
		assertEquals("王小明", text(page, R.id.baseinfo_counter_name));
		assertEquals("招商银行", text(page, R.id.baseinfo_counter_bank));
		// Editing the card must update it on the server, not add a second one.
		assertEquals(1, new JSONObject(service.getQuavobexNao().getBankCard()).getJSONArray("result").length());
	}

	@Test
	public void identityRefusesBadEmailAndMissingPhotos() throws Exception {
		start(true);
		signIn(newAccount());
		View page = openPage(1);
		((EditText) page.findViewById(R.id.baseinfo_email)).setText("wang.example.com");
		page.findViewById(R.id.title_layout_submit).performClick();
		idle();
		// The email is checked first; its toast comes before any photo check.
		assertEquals("请输入有效的email！", ShadowToast.getTextOfLatestToast());
		((EditText) page.findViewById(R.id.baseinfo_email)).setText("wang@example.com");
		page.findViewById(R.id.title_layout_submit).performClick();
		idle();
		// With a valid email, the missing photos are refused and the screen stays.
		assertEquals("请选择有效证件！", ShadowToast.getTextOfLatestToast());
		assertTrue(top() instanceof MyInfoFragment);
	}

	/** Opens my info from the tourist "Me" tab or the guide's side menu and shows the page. */
	private View openPage(int index) throws Exception {
		if (tourist) {
			click(R.id.tourist_tab_me);
			click(R.id.radio_yueyou_me_headPortrait);
		} else {
			click(R.id.setting_layout_headPortrait);
		}
		waitForTop(MyInfoFragment.class);
		((TabHost) view(R.id.my_info_layout_tabs)).setCurrentTab(index);
		idle();
		// Reads MyInfoFragment's private mTabViewCache through reflection; it maps each tab index
		// to its page fragment, and the field name has to match.
		Field cache = MyInfoFragment.class.getDeclaredField("mTabViewCache");
		cache.setAccessible(true);
		final Fragment page = (Fragment) ((Map<?, ?>) cache.get(top())).get(index);
		waitUntil("page loaded", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The submit button is enabled once the page has loaded, so it marks the page as
				// ready.
				return page.getView() != null && page.getView().findViewById(R.id.title_layout_submit).isEnabled();
			}
		});
		return page.getView();
	}

	private void submitAndLeave(View page) {
		// Waits until MyInfoFragment is no longer on top, which is how these pages show a
		// successful submit.
		page.findViewById(R.id.title_layout_submit).performClick();
		waitUntil("back from my info", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !(top() instanceof MyInfoFragment);
			}
		});
	}

	/** Picks a small picture from the gallery: the host answers the request as Android would. */
	private void pickPhoto(final UploadImageView target) throws Exception {
		target.performClick();
		idle();
		// Item 1 of the choice dialog must start the PICK request read below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		// A nanoTime name gives each pick its own file when one test picks several photos.
		File file = new File(activity.getCacheDir(), "pick" + System.nanoTime() + ".png");
		Bitmap bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// The target is disabled while its upload runs and enabled again when it ends, which is
		// what the wait polls.
		assertFalse(target.isEnabled());
		waitUntil("upload", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return target.isEnabled();
			}
		});
	}

	private String pickFromList(View page, int id, int position) {
		page.findViewById(id).performClick();
		idle();
		ListView list = (ListView) latestPopup().findViewById(R.id.dictionary_pop_listview);
		// The popup's list item is clicked by position; the field's new label must not be empty
		// and is returned.
		list.performItemClick(null, position, position);
		idle();
		String label = text(page, id);
		assertFalse(label.isEmpty());
		return label;
	}

	private View latestPopup() {
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		// Fails unless the latest popup is still showing, then returns its content view.
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	private static OtherAttachItemView[] rows(View page) {
		java.util.List<OtherAttachItemView> rows = new java.util.ArrayList<OtherAttachItemView>();
		// CompetencyFragment.findItem collects the page's attachment rows into the list.
		CompetencyFragment.findItem((ViewGroup) page, rows);
		return rows.toArray(new OtherAttachItemView[rows.size()]);
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}
}
