/*
 * A dialog built through a nested Builder. The Builder collects the title, message, button texts,
 * listeners and an optional custom view, then create inflates one shared layout and shows, hides
 * or fills each part from what was set. A click on a button calls the stored listener with the
 * dialog and the matching BUTTON_ constant. After that, the positive button dismisses the dialog
 * and the negative button cancels it.
 */
package cn.quavobex.ui.loading;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quavobex.R;

/**
 * 标准对话框
 */
public class StandardAlertDialog extends Dialog {

    public StandardAlertDialog(Context context) {
        super(context);
    }

    public StandardAlertDialog(Context context, int theme) {
        super(context, theme);
    }


    /**
     * Every setter returns the builder so calls can be chained. The int overloads read the
     * resource with context.getText and cast the result to String.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        private View contentView;

        /**
         * Package-private; read by the click handlers that create attaches to the buttons.
         */
        DialogInterface.OnClickListener positiveButtonClickListener, negativeButtonClickListener;

        /**
         * The context is used for inflation and resource lookups, and it is the dialog's own
         * context.
         */
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int message) {
            this.message = (String) context.getText(message);
            return this;
        }

        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setPositiveButton(int positiveButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.positiveButtonText = (String) context
                    .getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.negativeButtonText = (String) context
                    .getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * A non-null message always wins. The content view replaces the children of
         * standard_root_layout only when no message was set, and if neither is set the layout's
         * message area stays as inflated.
         */
        public StandardAlertDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A title selects the title style; without one the plain style is used and the title
            // view is hidden.
            final StandardAlertDialog dialog = new StandardAlertDialog(context,
                    title != null ? R.style.standard_dialog_title_style
                            : R.style.standard_dialog_style);

            View layout = inflater.inflate(R.layout.standard_alertdialog,
                    null);

            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.addContentView(layout, new LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

            // set title
            if (title != null) {
                ((TextView) layout.findViewById(R.id.standard_alertdialog_title))
                        .setText(title);
            } else {
                ((TextView) layout.findViewById(R.id.standard_alertdialog_title))
                        .setVisibility(View.GONE);
            }

            // set the positiveButton dialog
            Button positiveButton = (Button) layout
                    .findViewById(R.id.standard_alertdialog_positiveButton);
            // Without positive text the button is hidden. With text but no listener, the button
            // shows but has no click handler, so clicking it does not close the dialog.
            if (positiveButtonText != null) {
                positiveButton.setText(positiveButtonText);
                // Gives the positive button the initial focus.
                positiveButton.requestFocus();

                if (positiveButtonClickListener != null) {
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            if (positiveButtonClickListener != null) {
                                positiveButtonClickListener.onClick(dialog,
                                        DialogInterface.BUTTON_POSITIVE);
                            }
                            // Dismissed after the listener returns, so the listener still sees an
                            // open dialog.
                            dialog.dismiss();
                        }
                    });
                }
            } else {
                positiveButton.setVisibility(View.GONE);
            }
            // set the negativeButton dialog

            Button negativeButton = (Button) layout
                    .findViewById(R.id.standard_alertdialog_negativeButton);
            // The negative button always gets a handler, even without a listener, so it always
            // closes the dialog. cancel also runs any cancel listener, which dismiss does not.
            if (negativeButtonText != null) {
                negativeButton.setText(negativeButtonText);

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (negativeButtonClickListener != null)
                            negativeButtonClickListener.onClick(dialog,
                                    DialogInterface.BUTTON_NEGATIVE);

                        dialog.cancel();
                    }
                });
            } else {
                // With no negative text the spacer is hidden along with the button, leaving the
                // positive button on its own.
                layout.findViewById(R.id.standard_alertdialog_space)
                        .setVisibility(View.GONE);
                negativeButton.setVisibility(View.GONE);
            }

            // set the content message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.standard_alertdialog_message))
                        .setText(message);
            } else if (contentView != null) {
                // if no message set
                // add the contentView to the dialog body

                ((LinearLayout) layout.findViewById(R.id.standard_root_layout))
                        .removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.standard_root_layout))
                        .addView(contentView, new LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT)
                );
            }

            // Returned unshown; the caller calls show.
            return dialog;
        }
    }
}
