/*
 * Shows an editable journey description that starts from the text given to setJourney. When the
 * edit button is pressed with non-empty text, it puts that text into a result Intent and leaves
 * through simulateBackPressed. setJourney has to be called before the view is built, because
 * initView copies the field into the EditText once and does not read it again.
 */
package cn.quavobex.ui.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.quavobex.BackFragment;
import cn.quavobex.R;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;

public class JourneyFragment extends BackFragment {
    /**
     * Starting text for the description box; changing it after initView has run does not update an
     * EditText that already exists.
     */
    String journey;
    private EditText decription_layout_description;
    private View btn_description_edit;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
            throws NullServiceException, NullActivityException, UnLoginException, BussinessException {
        super.initView(inflater, container, savedInstanceState);
        View fragmentView = inflater.inflate(R.layout.journey_desc_layout, null);
        initTitle(fragmentView, "行程描述");

        btn_description_edit = fragmentView.findViewById(R.id.btn_description_edit);
        // The fragment itself handles the click, and onClick tells the views apart by their ids.
        btn_description_edit.setOnClickListener(this);
        btn_description_edit.setVisibility(View.VISIBLE);

        decription_layout_description = (EditText) fragmentView.findViewById(R.id.decription_layout_description);
        decription_layout_description.setText(journey);

        return fragmentView;
    }

    @Override
    public void onClick(View v) {
        if (R.id.btn_description_edit == v.getId()) {
            // Null or zero-length text only shows an "empty description" toast and keeps the
            // screen open.
            if (TextUtils.isEmpty(decription_layout_description.getText())) {
                showToast("描述为空！");
            } else {
                // data is inherited from BackFragment and is filled before simulateBackPressed is
                // called: REQUESTCODE carries this fragment's tag, RESULT is true and JOURNEY
                // holds the edited text.
                data = new Intent();
                data.putExtra("REQUESTCODE", getTag());
                data.putExtra("RESULT", true);
                data.putExtra("JOURNEY", decription_layout_description.getText().toString());
                simulateBackPressed();
            }
        }
    }

    public void setJourney(String journey) {
        this.journey = journey;
    }

}
