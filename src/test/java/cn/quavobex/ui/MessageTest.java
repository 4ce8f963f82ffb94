/*
 * Checks the tourist's message screen against five user messages stored on the stub server: paging
 * through them, then switching to the system tab.
 */
package cn.quavobex.ui;

import static org.junit.Assert.assertEquals;

import cn.quavobex.AppTestCase;
import cn.quavobex.R;
import cn.quavobex.model.QuavobexMessage;

import com.dorladex.base.view.AbPullListView;

import java.util.concurrent.Callable;

import org.junit.Test;

import stubserver.QuavobexServer;

public class MessageTest extends AppTestCase {

	@Test
	public void touristPagesUserMessagesAndReadsSystemMessages() throws Exception {
		start(true);
		signIn(newAccount());
		String me = service.getCurrentUser().getUserCode();
		for (int i = 1; i <= 5; i++) {
			QuavobexServer.putMessage(me, "User", "消息" + i);
		}
		click(R.id.tourist_tab_me);
		click(R.id.radio_yueyou_me_message);
		final MessageFragment messages = waitForTop(MessageFragment.class);
		// The first page holds four rows, newest first, so the last stored message leads.
		waitForRows(messages, 4);
		assertEquals("消息5", messages.viewMessages.get(0).getContent());
		((AbPullListView) view(R.id.message_listview)).getFooterView().performClick();
		waitForRows(messages, 5);
		assertEquals("消息1", messages.viewMessages.get(4).getContent());
		click(R.id.message_tab_system);
		waitForRows(messages, 1);
	}

	/**
	 * Polls the fragment's own list of messages, not the drawn rows.
	 */
	private void waitForRows(final MessageFragment messages, final int rows) {
		waitUntil(rows + " rows", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return messages.viewMessages.size() == rows;
			}
		});
	}

}
