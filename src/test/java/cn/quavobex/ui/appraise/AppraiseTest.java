package cn.quavobex.ui.appraise;

import android.widget.EditText;
import android.widget.RatingBar;

import cn.quavobex.R;
import cn.quavobex.ui.frame.MainFragment;
import cn.quavobex.ui.order.OrderTestCase;

import org.junit.Test;

/**
 * The tourist reviews a finished order; the review shows among those given in the tourist app
 * and among those received in the guide app.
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
		click(R.id.appraise_publish);
		waitForTop(MainFragment.class);
		click(R.id.tourist_tab_me);
		click(R.id.btn_tourist_me_appraise);
		waitForTop(AppraiseFragment.class);
		click(R.id.appraise_tab_send);
		waitForText(R.id.appraise_listview, "讲解很细致");
		switchTo(false);
		signIn(guidePhone);
		click(R.id.setting_layout_appraise);
		waitForTop(AppraiseFragment.class);
		waitForText(R.id.appraise_listview, "讲解很细致");
	}
}
