package cn.quavobex.ui.appraise;

import static org.junit.Assert.assertEquals;

import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RatingBar;

import cn.quavobex.R;
import cn.quavobex.model.Appraise;
import cn.quavobex.ui.frame.MainFragment;
import cn.quavobex.ui.order.OrderTestCase;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The tourist reviews a finished order with a photo; the review and its photo show among those
 * given in the tourist app and among those received in the guide app.
 */
public class AppraiseTest extends OrderTestCase {

	@Test
	public void reviewShowsInTheTouristsAndTheGuidesLists() throws Exception {
		book(true);
		serve(true);
		start(true);
		openOrders(touristPhone);
		tap(R.string.order_label_orderStatus_closed, R.id.btn_order_item_appraise);
		waitForTop(AddAppraiseFragment.class);
		((RatingBar) view(R.id.add_appraise_score)).setRating(4);
		((EditText) view(R.id.add_appraise_content)).setText("讲解很细致");
		pickPicture(view(R.id.add_appraise_image_item));
		waitUntil("picture uploaded", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((AdapterView<?>) view(R.id.appraise_add_imageList)).getAdapter().getCount() == 1;
			}
		});
		click(R.id.appraise_publish);
		waitForTop(MainFragment.class);
		click(R.id.tourist_tab_me);
		click(R.id.btn_tourist_me_appraise);
		waitForTop(AppraiseFragment.class);
		click(R.id.appraise_tab_send);
		waitForReview();
		switchTo(false);
		signIn(guidePhone);
		click(R.id.setting_layout_appraise);
		waitForTop(AppraiseFragment.class);
		waitForReview();
	}

	/** Waits for the review to show in the list, and checks that it carries its one photo. */
	private void waitForReview() {
		waitForText(R.id.appraise_listview, "讲解很细致");
		Adapter rows = ((AdapterView<?>) view(R.id.appraise_listview)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof Appraise && "讲解很细致".equals(((Appraise) rows.getItem(i)).getContent())) {
				assertEquals(1, ((Appraise) rows.getItem(i)).getImageList().size());
				return;
			}
		}
		throw new AssertionError("no review in the list");
	}
}
