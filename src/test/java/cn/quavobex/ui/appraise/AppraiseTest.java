/*
 * Needs an order that OrderTestCase has booked and served, both with true, so that the tourist's
 * order list shows it under the closed status with a review button. The tourist writes a rated
 * review with two uploaded pictures and publishes it while the worker is held busy. The same
 * review is then looked for on the tourist's sent tab. It is looked for again on the guide's list,
 * after switching to the guide app and signing in as the guide.
 */
package cn.quavobex.ui.appraise;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.quavobex.R;
import cn.quavobex.ui.frame.MainFragment;
import cn.quavobex.ui.order.OrderTestCase;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * The tourist reviews a finished order with two photos; the review shows with its photos among
 * those given in the tourist app, under the guide's name, and among those received in the guide
 * app, under the tourist's.
 */
public class AppraiseTest extends OrderTestCase {

	@Test
	public void reviewShowsInTheTouristsAndTheGuidesLists() throws Exception {
		book(true);
		serve(true);
		start(true);
		openOrders(touristPhone);
		// Taps the review button in the row that shows the closed status label.
		tap(R.string.order_label_orderStatus_closed, R.id.btn_order_item_appraise);
		waitForTop(AddAppraiseFragment.class);
		((RatingBar) view(R.id.add_appraise_score)).setRating(4);
		((EditText) view(R.id.add_appraise_content)).setText("讲解很细致");
		pickPictures(2);
		// the review waits behind other work while a long click takes a photo off: it still sends
		// the two photos shown when publish was tapped
		CountDownLatch busy = holdWorker();
		// Publishing is queued behind the held worker, so the long click below changes the picture
		// list before the review is sent.
		click(R.id.appraise_publish);
		((ViewGroup) view(R.id.appraise_add_imageList)).getChildAt(0).performLongClick();
		// The worker is released only after the long click, so the removal is sure to happen
		// first.
		busy.countDown();
		waitForTop(MainFragment.class);
		click(R.id.tourist_tab_me);
		click(R.id.btn_tourist_me_appraise);
		waitForTop(AppraiseFragment.class);
		click(R.id.appraise_tab_send);
		// given: the reviewed guide, who has no nickname and goes by phone
		waitForReview(guidePhone);
		switchTo(false);
		signIn(guidePhone);
		click(R.id.setting_layout_appraise);
		waitForTop(AppraiseFragment.class);
		// received: the writer
		waitForReview(touristPhone);
	}

	/** Picks the pictures one after another, each once the one before it is uploaded. */
	private void pickPictures(int count) throws Exception {
		for (int i = 1; i <= count; i++) {
			pickPicture(view(R.id.add_appraise_image_item));
			// Copied to a final local so the anonymous callable can use it; after pick i the list
			// must hold exactly i pictures before pick i+1 starts.
			final int uploaded = i;
			waitUntil("picture " + i + " uploaded", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return ((AdapterView<?>) view(R.id.appraise_add_imageList)).getAdapter().getCount() == uploaded;
				}
			});
		}
	}

	/** Waits for the list's last load, then checks that the review's row names the user and shows both photos. */
	private void waitForReview(String name) {
		// Waits for pending loads first, so the list checked is the final one and not an earlier
		// draw.
		waitForTasks();
		waitForText(R.id.appraise_listview, "讲解很细致");
		ViewGroup list = (ViewGroup) view(R.id.appraise_listview);
		// Only rows that are currently laid out are searched; a review scrolled out of view ends
		// in the error below.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView content = (TextView) row.findViewById(R.id.appraise_item_content);
			if (content != null && "讲解很细致".equals(content.getText().toString())) {
				assertEquals(name, ((TextView) row.findViewById(R.id.appraise_item_fromOrToMan_nickname)).getText().toString());
				assertEquals(2, ((ViewGroup) row.findViewById(R.id.appraise_item_imageList)).getChildCount());
				return;
			}
		}
		throw new AssertionError("no review in the list");
	}
}
