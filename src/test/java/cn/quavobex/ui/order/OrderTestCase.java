/*
 * Shared setup for the order tests, done the way the apps' own screens do it. book registers a
 * guide in the guide app and uploads the three identity pictures. It then registers a tourist in
 * the tourist app and creates tomorrow's order, paying it when asked. serve moves that order on
 * through the Nao. SESSIONID is the one session store: session fills it, and book, serve and
 * switchTo clear it, so the app under test must sign in on its own. The other helpers find the
 * order's row, tap its buttons and confirm dialogs, settling queued work first.
 */
package cn.quavobex.ui.order;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.quavobex.AppTestCase;
import cn.quavobex.QuavobexNao;
import cn.quavobex.R;
import cn.quavobex.model.Locator;
import cn.quavobex.model.Order;
import cn.quavobex.model.PicAttach;
import cn.quavobex.model.Tourist;
import cn.quavobex.model.User;

import com.dorladex.base.utils.SharedPreferencesManager;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Orders made as the booking screens make them, for the order screens to carry on: a guide who
 * may be booked (identity approved) and a tourist, each registered in its own app, and the
 * tourist's order with the guide for tomorrow.
 */
public abstract class OrderTestCase extends AppTestCase {

	/**
	 * Fields filled by book and read by the tests and by serve; orderId goes into Nao calls, and
	 * orderCode is matched against list rows.
	 */
	protected String guidePhone;
	protected String touristPhone;
	protected String guideCode;
	/**
	 * Each Nao is taken from the service right after its app is started.
	 */
	protected QuavobexNao guideNao;
	protected QuavobexNao touristNao;
	protected int orderId;
	protected String orderCode;

	/** Books the order, and pays it when asked; nobody stays signed in. */
	protected void book(boolean pay) throws Exception {
		// The guide is registered first, in the guide app, because the order needs its user code.
		start(false);
		guidePhone = newAccount();
		guideNao = service.getQuavobexNao();
		guideCode = session(guideNao, new Locator(), guidePhone);
		List<PicAttach> pics = new ArrayList<PicAttach>();
		// Three pictures are uploaded, with orders 0, 1 and 2; their addresses become the identity
		// attachments.
		for (int i = 0; i < 3; i++) {
			PicAttach pic = new PicAttach();
			pic.setPicAddr(stubserver.QuavobexServer.putFile("id" + i + ".png", new byte[] { (byte) 0x89, 'P', 'N', 'G' }));
			pic.setPicOrder(i);
			pics.add(pic);
		}
		// ok fails the test unless the server answers with status 0.
		ok(guideNao.updateIdentifyInfo(pics, 1));
		start(true);
		// The tourist app's startup requests must finish before the Nao calls below use the shared
		// client.
		settle();
		touristPhone = newAccount();
		touristNao = service.getQuavobexNao();
		session(touristNao, new Tourist(), touristPhone);
		Locator guide = new Locator();
		guide.setUserCode(guideCode);
		Order order = new Order();
		order.setManNum(1);
		// The order runs from 10:00 to 12:00 tomorrow; a run on 2024-03-31 sends "2024-04-01
		// 10:00" and "2024-04-01 12:00".
		String day = LocalDate.now().plusDays(1).toString();
		// The create reply carries the new order under result.order_info, with its id and
		// order_code.
		JSONObject info = ok(touristNao.createOrder(guide, order, day + " 10:00", day + " 12:00"))
				.getJSONObject("result").getJSONObject("order_info");
		orderId = info.getInt("id");
		orderCode = info.getString("order_code");
		if (pay) {
			// Payment is reported the way the pay screen reports it, as an order_id and a
			// resultStatus pair.
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("order_id", String.valueOf(orderId)));
			pairs.add(new BasicNameValuePair("resultStatus", "9000"));
			ok(touristNao.payReturn(pairs));
		}
		// With no session kept, each test's openOrders has to sign in through the app.
		SharedPreferencesManager.getInstance().put("SESSIONID", "");
		settle();
	}

	/**
	 * Waits for the work the running app's service has queued, in a few rounds, before the other
	 * app starts: the apps share one HTTP client, which serves one request at a time.
	 */
	protected void settle() throws InterruptedException {
		// A marker task queued on the service runs only after the work queued before it. Callbacks
		// run during a round may queue more work, which the next round waits for, up to three
		// levels deep.
		for (int round = 0; round < 3; round++) {
			final CountDownLatch done = new CountDownLatch(1);
			service.execute(new Runnable() {
				@Override
				public void run() {
					done.countDown();
				}
			});
			// The main looper keeps running while the marker waits, so posts the worker depends on
			// are delivered and nothing deadlocks.
			while (!done.await(20, TimeUnit.MILLISECONDS)) {
				idle();
			}
			idle();
		}
	}

	/**
	 * Moves the paid order on as the apps do: the guide accepts it and starts the service, then
	 * the tourist ends it when asked.
	 */
	protected void serve(boolean end) throws Exception {
		// Accepting and starting need the guide's session; ending needs the tourist's.
		session(guideNao, new Locator(), guidePhone);
		ok(guideNao.acceptOrder(orderId));
		ok(guideNao.startService(orderId));
		if (end) {
			session(touristNao, new Tourist(), touristPhone);
			ok(touristNao.endService(orderId));
		}
		SharedPreferencesManager.getInstance().put("SESSIONID", "");
	}

	/**
	 * Starts the other app once this one's work is done; each app keeps its own session, as two
	 * apps on a phone do.
	 */
	protected void switchTo(boolean tourist) throws InterruptedException {
		// Settling first keeps the leaving app's requests from running against the next app's
		// session.
		settle();
		SharedPreferencesManager.getInstance().put("SESSIONID", "");
		start(tourist);
	}

	/** Signs in through the Nao for a setup call; returns the user code. */
	protected String session(QuavobexNao nao, User user, String phone) throws Exception {
		// Every test account signs in with PASSWORD; a refused login fails in ok.
		user.setUsername(phone);
		user.setPassword(PASSWORD);
		JSONObject result = ok(nao.login(user)).getJSONObject("result");
		// The cookie goes into SESSIONID, where the Nao's later calls read it.
		SharedPreferencesManager.getInstance().put("SESSIONID", result.getString("cookie"));
		return result.getString("user_code");
	}

	/**
	 * Parses a reply, asserts status 0 with the whole reply as the failure message, and returns
	 * the parsed object; a reply that is not JSON throws.
	 */
	protected JSONObject ok(String reply) throws Exception {
		JSONObject o = new JSONObject(reply);
		assertEquals(reply, 0, o.getInt("status"));
		return o;
	}

	/** Signs in to the running app and opens its order tab. */
	protected void openOrders(String phone) {
		signIn(phone);
		// The tourist field set by start chooses which app's order tab is clicked.
		click(tourist ? R.id.tourist_tab_banyou : R.id.main_tab_order);
		waitForTop(cn.quavobex.ui.frame.MainFragment.class);
	}

	/** Waits for the order's row in the list to show the status label, and returns the row. */
	protected View row(final String code, final int status) {
		// A one-slot array carries the matching row out of the anonymous callable.
		final View[] found = new View[1];
		waitUntil("order " + code + " " + activity.getString(status), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ViewGroup list = (ViewGroup) activity.findViewById(R.id.order_listview);
				// The list is null until the order screen is built, so the check returns false and
				// waitUntil tries again.
				for (int i = 0; list != null && i < list.getChildCount(); i++) {
					View row = list.getChildAt(i);
					TextView orderCode = (TextView) row.findViewById(R.id.order_item_orderCode);
					TextView label = (TextView) row.findViewById(R.id.order_item_orderStatus);
					// Code and label must both match: a row still showing the old status does not
					// count, so a call waits for the new one.
					if (orderCode != null && code.equals(orderCode.getText().toString())
							&& activity.getString(status).equals(label.getText().toString())) {
						found[0] = row;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	/** Opens a row of a list as a tap on it does. */
	protected void open(View row) {
		// The row's parent must be the ListView; the position comes from the view, and the id
		// comes from the adapter at that position.
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Waits for a text to show in a view of the screen on top. */
	protected void waitForText(final int listId, final String text) {
		waitUntil(text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The fragment on top may not have built its view yet; until then the check fails
				// and is retried.
				return top().getView() != null && contains(view(listId), text);
			}
		});
	}

	/**
	 * Searches the view tree depth first and returns true at the first TextView whose text
	 * contains the string.
	 */
	private static boolean contains(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (contains(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Taps a button in the order's row, once the app's queued work is done: a refresh still
	 * running would replace the row's order after the tap.
	 */
	protected void tap(int status, int button) throws InterruptedException {
		settle();
		View b = row(orderCode, status).findViewById(button);
		// A hidden button means the row is in a state where this action isn't offered, so the test
		// fails here rather than clicking nothing.
		assertEquals(View.VISIBLE, b.getVisibility());
		b.performClick();
		idle();
	}

	/** Confirms the dialog on top. */
	protected void confirm() {
		// The latest dialog has to be an AlertDialog; any other kind fails the cast.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}
}
