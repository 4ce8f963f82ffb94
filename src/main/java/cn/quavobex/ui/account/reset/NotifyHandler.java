/*
 * Drives a once-per-second countdown on a code-request label, then re-enables it. The caller must
 * set count and the label before sending message 1.
 */
package cn.quavobex.ui.account.reset;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

public class NotifyHandler  extends Handler {
	int count = 120;
	TextView find_pass_code_get;
	@Override  
	public void handleMessage(Message msg) {   
		if (msg.what == 1) {
			if (count > 0) {
				// Reschedules before updating. A count of 120 shows 120 down to 1, and then
				// message 2 follows one tick later.
				this.sendMessageDelayed(this.obtainMessage(1), 1000);
				find_pass_code_get.setText(count+"");
				count--;
			} else {
				this.sendMessage(this.obtainMessage(2));
			}
		} else if (msg.what == 2) {
			find_pass_code_get.setEnabled(true);
			find_pass_code_get.setText("获取验证码");
		}
	}
};
