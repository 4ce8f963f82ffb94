/*
 * Shows a drop-down of three sort options, and every click goes to the given fragment, which must
 * implement View.OnClickListener. One listener receives all three clicks, so only the clicked view
 * passed to onClick tells the options apart. The popup does not dismiss itself when an option is
 * chosen.
 */
package cn.quavobex.ui.pop;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import cn.quavobex.BackFragment;
import cn.quavobex.R;

public class OrderPopupWindow extends PopupWindow {

	public OrderPopupWindow(BackFragment backFragment) {
		super(backFragment.getActivity().getLayoutInflater().inflate(R.layout.locator_filter_order, null), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
		setBackgroundDrawable(new ColorDrawable(0xFFEFEFEF));
		setFocusable(true);
		setOutsideTouchable(true);

		View locator_filter_order_better_appraise = getContentView().findViewById(R.id.locator_filter_order_better_appraise);
		View locator_filter_order_hot = getContentView().findViewById(R.id.locator_filter_order_hot);
		View locator_filter_order_count = getContentView().findViewById(R.id.locator_filter_order_count);

		locator_filter_order_better_appraise.setOnClickListener(backFragment);
		locator_filter_order_hot.setOnClickListener(backFragment);
		locator_filter_order_count.setOnClickListener(backFragment);

	}

}
