package cn.quavobex.ui.frame.locator;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import cn.quavobex.AppTestCase;
import cn.quavobex.R;
import cn.quavobex.ui.MoneyDetailFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;

/** C1: the guide's month income on the home page and its detail list. */
public class IncomeTest extends AppTestCase {

	@Test
	public void monthIncomeOpensItsDetail() throws Exception {
		start(false);
		signIn(newAccount());
		waitUntil("the month's income", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "0.0（元）".equals(text(R.id.radio_locator_notecase_income_query_month));
			}
		});
		click(R.id.btn_radio_locator_notecase_query);
		waitForTop(MoneyDetailFragment.class);
		final String month = new SimpleDateFormat("yyyy-MM").format(new Date());
		waitUntil("the detail header", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				TextView head = (TextView) view(R.id.money_detail_totals_yearMonth);
				return head != null && head.getText().toString().contains(month);
			}
		});
		assertTrue(text(R.id.money_detail_totals_countMonth).contains("0.0"));
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}
}
