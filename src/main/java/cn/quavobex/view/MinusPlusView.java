/*
 * A horizontal counter widget: a minus image button, a read-only number field and a plus image
 * button, added in that order to this LinearLayout. The value lives in number. Each click moves it
 * by one within [min, max] and rewrites the field, and getNumber reads it back. The field is
 * disabled, so only the buttons change what it shows.
 */
package cn.quavobex.view;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class MinusPlusView extends LinearLayout {
    /**
     * These are inclusive bounds and the current value. With the defaults the counter starts at 1
     * and can move between 0 and 5.
     */
    private int max = 5;
    private int min = 0;
    private int number = 1;
    private EditText numberEditText;

    public MinusPlusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MinusPlusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Builds the three children and wires both click handlers. Both constructors call it, so every
     * instance gets the same layout. Widths, padding and margins are raw pixels and are not scaled
     * for screen density.
     */
    private void init(Context context) {
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        ImageButton minusButton = new ImageButton(context);
        minusButton.setBackgroundColor(Color.TRANSPARENT);
        minusButton.setImageResource(cn.quavobex.R.drawable.number_reduce_normal);
        minusButton.setPadding(10, 10, 0, 10);
        addView(minusButton, layoutParams);

        LayoutParams layoutParams1 = new LayoutParams(60,
                LayoutParams.WRAP_CONTENT);
        layoutParams1.gravity = Gravity.CENTER_VERTICAL;
        numberEditText = new EditText(context);
        layoutParams1.leftMargin = 10;
        layoutParams1.rightMargin = 10;
        layoutParams1.topMargin = 10;
        layoutParams1.bottomMargin = 10;
        numberEditText.setBackgroundResource(cn.quavobex.R.drawable.number_btn);
        numberEditText.setGravity(Gravity.CENTER);
        // Caps the field at ten characters and asks for a numeric keyboard, but with the field
        // disabled the text changes only through setText.
        InputFilter[] filters = { new InputFilter.LengthFilter(10) };
        numberEditText.setFilters(filters);
        numberEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        numberEditText.setSingleLine(true);
        numberEditText.setText(String.valueOf(number));

        numberEditText.setTextColor(0xff3a3a3a);
        numberEditText.setTextSize(16);
        numberEditText.setEnabled(false);

        addView(numberEditText, layoutParams1);

        LayoutParams layoutParams2 = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams2.gravity = Gravity.CENTER_VERTICAL;
        ImageButton plusButton = new ImageButton(context);
        plusButton.setBackgroundColor(Color.TRANSPARENT);
        plusButton.setImageResource(cn.quavobex.R.drawable.number_add_pre);
        plusButton.setPadding(0, 10, 10, 10);
        addView(plusButton, layoutParams2);

        minusButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The check comes before the decrement, so a click at min does nothing. For
                // example, with min 0 and number 0 the value stays 0.
                if (number > min) {
                    number--;
                    numberEditText.setText(String.valueOf(number));
                }
            }
        });

        plusButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (number < max) {
                    number++;
                    numberEditText.setText(String.valueOf(number));
                }
            }
        });
    }

    /**
     * Only later clicks are bounded by the new value. The current number and its text are not
     * adjusted, so a value outside the new range stays until clicks move it.
     */
    public void setMin(int min) {
        this.min = min;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getNumber() {
        return number;
    }

}
