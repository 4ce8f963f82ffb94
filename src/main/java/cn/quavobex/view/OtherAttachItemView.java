/*
 * Row for one extra attachment. It inflates other_attach_item into this LinearLayout and exposes
 * the name field, the image upload view and the remove button through getters. It sets no
 * listeners or values itself.
 */
package cn.quavobex.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OtherAttachItemView extends LinearLayout {
	private EditText other_attach_item_attachName;
	private UploadImageView other_attach_item_imagview;
	private TextView btn_other_attach_item_remove;

	public OtherAttachItemView(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * The context must be an Activity for the cast to succeed. The layout is inflated without a
	 * parent and then added filling this view.
	 */
	private void initView(Context context) {
		LayoutInflater layoutInflater = ((Activity) context)
				.getLayoutInflater();
		ViewGroup itemViewGroup = (ViewGroup) layoutInflater.inflate(
				cn.quavobex.R.layout.other_attach_item, null);
		
		other_attach_item_attachName = (EditText) itemViewGroup.findViewById(cn.quavobex.R.id.other_attach_item_attachName);
		other_attach_item_imagview = (UploadImageView) itemViewGroup.findViewById(cn.quavobex.R.id.other_attach_item_imagview);
		btn_other_attach_item_remove = (TextView) itemViewGroup.findViewById(cn.quavobex.R.id.btn_other_attach_item_remove);

		addView(itemViewGroup, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/**
	 * Each getter returns the child found once in initView, or null if the layout lacks that id.
	 */
	public TextView getBtn_other_attach_item_remove() {
		return btn_other_attach_item_remove;
	}

	public EditText getOther_attach_item_attachName() {
		return other_attach_item_attachName;
	}

	public UploadImageView getOther_attach_item_imagview() {
		return other_attach_item_imagview;
	}

	
}
