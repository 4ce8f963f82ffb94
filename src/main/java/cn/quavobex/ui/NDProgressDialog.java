/*
 * A progress dialog whose message and close button come from a custom layout inflated in onCreate,
 * with its window set to the system-alert type. The message text and whether the close button
 * shows can be set before or after creation: the values are kept in fields, applied in onCreate,
 * and pushed straight to the views once they exist. Each constructor records the new dialog in a
 * static weak reference that getInstance reads back.
 */
package cn.quavobex.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.quavobex.R;

import java.lang.ref.WeakReference;

public class NDProgressDialog extends AlertDialog {
	/**
	 * Holds the most recently constructed dialog; each constructor overwrites it. Held weakly, so
	 * the dialog and its activity go once nothing else keeps them.
	 */
	private static WeakReference<NDProgressDialog> instance;
	/**
	 * Kept so a message set before onCreate, when the text view does not exist yet, can still be
	 * applied there.
	 */
	private CharSequence mMessage;
    private TextView    mMessageText;
    private ImageButton progress_btn_close;
    /**
     * True by default; false hides the close button.
     */
    private boolean cancelabled = true;

	public NDProgressDialog(Context context) {
		super(context);
		instance = new WeakReference<NDProgressDialog>(this);
	}

	public NDProgressDialog(Context context, int theme) {
		super(context, theme);
		instance = new WeakReference<NDProgressDialog>(this);
	}

	protected NDProgressDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		instance = new WeakReference<NDProgressDialog>(this);
	}

	public static NDProgressDialog getInstance() {
		// Null when no dialog has been built yet or the last one has been garbage-collected.
		return instance == null ? null : instance.get();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		
		// Puts the window in the system-alert layer instead of the usual application-window layer.
		window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_progress_layout,null);
		window.setContentView(view);
		mMessageText = (TextView) view.findViewById(R.id.progress_msg_text);
		progress_btn_close = (ImageButton) view.findViewById(R.id.progress_btn_close);
		// Applies a message that setMessage stored before the views existed.
		if (mMessage != null && mMessageText != null) {
			mMessageText.setText(mMessage);
		}
		// Honours a setDisabledCanceled call made before creation.
		if(!cancelabled){
			progress_btn_close.setVisibility(View.GONE);
		}
		progress_btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides rather than dismisses, so the same dialog object can be shown again.
				NDProgressDialog.this.hide();
			}
		});
	}

	@Override
	public void setMessage(CharSequence message) {
		super.setMessage(message);
		mMessage = message;
		if (mMessageText != null) {
			mMessageText.setText(message);
		}
	}
	
	public void setDisabledCanceled(boolean disabled){
		cancelabled = !disabled;
		// Before onCreate the button is null, so only the flag is stored for onCreate to use.
		if(progress_btn_close!=null){
			progress_btn_close.setVisibility(cancelabled?View.VISIBLE:View.GONE);
		}
	}

	public void show(CharSequence message) {
		setMessage(message);
		show();
	}

}
