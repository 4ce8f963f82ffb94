/*
 * Tests two tourist screens reached from the "me" tab, each test starting with a fresh account.
 * The wallet test checks the free time the server holds. The notes tests write a note with a
 * photo, open it, share it and delete it. They also change the cover picture and check that the
 * header row does nothing when tapped. Photos go through pickPicture, which answers the gallery
 * request with a one-colour PNG; isPicked then recognises that colour in whatever bitmap the
 * screen shows. shown and textIs build the conditions that waitUntil polls.
 */
package cn.quavobex.ui.tourist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.quavobex.AppTestCase;
import cn.quavobex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The tourist's wallet and travel notes, reached from the "me" tab. */
public class TouristWalletAndNotesTest extends AppTestCase {

	@Test
	public void walletShowsTheFreeTimeTheServerHolds() throws Exception {
		// A new account is used, so the wallet shows only the server's starting card.
		openFromMe(R.id.btn_tourist_me_notecase, TouristNotecaseFragment.class);
		// data.json gives a new tourist one card of 60 minutes
		waitUntil("free time", textIs(R.id.tourist_notecase_freeTime, "60"));
		waitUntil("card row", textIs(R.id.tourist_notecase_costTime, "60分钟"));
	}

	@Test
	public void noteIsWrittenWithAPhotoReadAndDeleted() throws Exception {
		openFromMe(R.id.btn_tourist_me_travelnotes, TravelNotesFragment.class);
		// The add button sits in the list header, so the test waits for it to be shown.
		waitUntil("notes header", shown(R.id.travel_notes_btn_add));
		click(R.id.travel_notes_btn_add);
		waitForTop(AddTravelNotesFragment.class);
		((EditText) view(R.id.add_travel_notes_title)).setText("西湖一日");
		((EditText) view(R.id.add_travel_notes_content)).setText("断桥残雪");
		click(R.id.add_travel_notes_image_item);
		pickPicture();
		// The photo counts as uploaded once the image list's adapter holds one item.
		waitUntil("photo uploaded", new Callable<Boolean>() {
			public Boolean call() {
				return ((AdapterView<?>) view(R.id.add_travel_notes_imageList)).getAdapter().getCount() == 1;
			}
		});
		click(R.id.appraise_publish);
		waitForTop(TravelNotesFragment.class);
		// The note appears in the list only after the server's list is loaded again.
		waitUntil("note listed", textIs(R.id.travel_notes_item_title, "西湖一日"));
		// rows: pull header, notes header, the note
		((ListView) view(R.id.travel_notes_listview)).performItemClick(null, 2, 2);
		idle();
		waitForTop(TravelNotesDetail.class);
		assertEquals("西湖一日", ((TextView) view(R.id.travel_note_detail_title)).getText().toString());
		assertEquals("断桥残雪", ((TextView) view(R.id.travel_note_detail_content)).getText().toString());
		waitUntil("photo shown", new Callable<Boolean>() {
			public Boolean call() {
				Drawable photo = ((ImageView) view(R.id.travel_note_detail_imageList_attach0)).getDrawable();
				return photo instanceof BitmapDrawable && isPicked(((BitmapDrawable) photo).getBitmap());
			}
		});
		// Earlier started activities are cleared, so the next one read is the share's.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		click(R.id.travel_notes_share);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// A missing chooser compares as null, so the assert reports it instead of throwing
		// NullPointerException.
		assertEquals(Intent.ACTION_CHOOSER, chooser == null ? null : chooser.getAction());
		// Deleting returns to the list, which must no longer hold any note title.
		click(R.id.travel_note_detail_btn_delete);
		waitForTop(TravelNotesFragment.class);
		waitUntil("note gone", new Callable<Boolean>() {
			public Boolean call() {
				return view(R.id.travel_notes_item_title) == null;
			}
		});
	}

	@Test
	public void coverPictureChanges() throws Exception {
		openFromMe(R.id.btn_tourist_me_travelnotes, TravelNotesFragment.class);
		waitUntil("notes header", shown(R.id.travel_notes_btn_add_cover));
		click(R.id.travel_notes_btn_add_cover);
		pickPicture();
		waitUntil("cover shown", new Callable<Boolean>() {
			public Boolean call() {
				Drawable cover = ((ImageView) view(R.id.travel_notes_head_cover)).getDrawable();
				return cover instanceof BitmapDrawable && isPicked(((BitmapDrawable) cover).getBitmap());
			}
		});
		assertEquals("封面添加成功!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingTheNotesHeaderRowOpensNothing() throws Exception {
		openFromMe(R.id.btn_tourist_me_travelnotes, TravelNotesFragment.class);
		waitUntil("notes header", shown(R.id.travel_notes_btn_add));
		((ListView) view(R.id.travel_notes_listview)).performItemClick(null, 1, 1);
		idle();
		assertTrue(top() instanceof TravelNotesFragment);
	}

	/** A fresh tourist signs in and opens a screen from the "me" tab. */
	private void openFromMe(int button, Class<? extends Fragment> screen) throws Exception {
		start(true);
		signIn(newAccount());
		click(R.id.tourist_tab_me);
		waitUntil("me tab", shown(button));
		click(button);
		waitForTop(screen);
	}

	/** Chooses the gallery in the pick dialog and answers the picker with a small image file. */
	private void pickPicture() throws Exception {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		// A 40 by 20 bitmap filled with one colour is written as a PNG to the cache directory.
		File file = new File(activity.getCacheDir(), "picked.png");
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff36c2f0);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The dialog's choice must have started a PICK request, which is answered with the file's
		// URI.
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
	}

	/** The picture pickPicture hands in: one colour, perhaps cropped or scaled. */
	private static boolean isPicked(Bitmap bitmap) {
		// Only the centre pixel is sampled, so cropping or scaling doesn't matter; each channel
		// may differ by less than 12, so a red of 0x36 (54) passes from 43 to 65.
		int c = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		return Math.abs(Color.red(c) - 0x36) < 12 && Math.abs(Color.green(c) - 0xc2) < 12
				&& Math.abs(Color.blue(c) - 0xf0) < 12;
	}

	private Callable<Boolean> shown(final int id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// The view is looked up again on every poll, because the screen may rebuild it.
				return view(id) != null && view(id).isShown();
			}
		};
	}

	private Callable<Boolean> textIs(final int id, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// True only once the view exists and its text equals the given text exactly.
				return view(id) != null && text.equals(((TextView) view(id)).getText().toString());
			}
		};
	}

}
