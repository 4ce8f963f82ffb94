/*
 * Builds the main screen: a bottom tab bar chosen by isTourist, and a content area that shows one
 * RadioFragment per tab. The tab fragments are kept in a three-slot array and each is created the
 * first time its tab is used. Tab icons swap between a normal and a selected drawable, cached in a
 * map stored as the RadioGroup's tag. onFragmentResult forwards results to every created tab; when
 * a login result comes back during push handling, it also wakes or cancels the waiting task.
 * onNewIntent reads an order id from a push extra and runs a background task that may first wait
 * for login, then fetches and stores the order and opens a payment screen.
 */
package cn.quavobex.ui.frame;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;
import cn.quavobex.BackFragment;
import cn.quavobex.R;
import cn.quavobex.QuavobexDao;
import cn.quavobex.bean.QuavobexRoot;
import cn.quavobex.exception.NaoException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.Order;
import cn.quavobex.model.OrderDetail;
import cn.quavobex.model.Tourist;
import cn.quavobex.ui.account.LoginFragment;
import cn.quavobex.ui.frame.locator.RadioNotecaseFragment;
import cn.quavobex.ui.frame.tourist.RadioYueyouFragment;
import cn.quavobex.ui.frame.tourist.RadioYueyouMEFragment;
import cn.quavobex.ui.order.PayFragment;
import cn.quavobex.ui.order.RadioOrderFragment;

import com.dorladex.base.utils.SharedPreferencesManager;
import com.fenvoto.di.json.JSONDeserializer;
import com.fenvoto.di.json.ObjectTreatListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：主界面
 */
public class MainFragment extends BackFragment {
    /**
     * Slot 0 is the first tab (RadioYueyouFragment for tourists, RadioNotecaseFragment otherwise),
     * slot 1 is RadioOrderFragment and slot 2 is RadioYueyouMEFragment, used only by tourists. A
     * slot is null until its tab is first shown.
     */
    private RadioFragment[] subFragments;
    private RadioGroup radioGroup;
    /**
     * task is the push-order job that waits for the login screen; it sets itself there, so a later
     * push cannot take its place. reciveMessage is true while a push is handled, and only then are
     * login results passed to task.
     */
    private AsyncTask<Object, Integer, Object> task;
    private boolean reciveMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Allocated here, so onCreateView depends on onCreate having run first; three slots cover
        // the tourist bar, and the other bar uses only slots 0 and 1.
        subFragments = new RadioFragment[3];
    }

    public RadioFragment[] getSubFragments() {
        return subFragments;
    }

    public RadioGroup getRadioGroup() {
        return radioGroup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(R.layout.main_layout, null);

        LinearLayout radioGroupLayout;
        if (isTourist)
            radioGroupLayout = (LinearLayout) inflater.inflate(R.layout.bottom_tourist_bar, null);
        else
            radioGroupLayout = (LinearLayout) inflater.inflate(R.layout.bottom_locator_bar, null);
        RelativeLayout mainLayoutBottom = (RelativeLayout) mainLayout.findViewById(R.id.main_layout_bottom);
        // The bar spans the full width at its own height inside the bottom area.
        mainLayoutBottom.addView(radioGroupLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Slot 0 is created fresh each time the view is built, replacing any earlier one, and is
        // shown before any tab is tapped.
        if (isTourist)
            subFragments[0] = (RadioFragment) Fragment.instantiate(getActivity(), RadioYueyouFragment.class.getName(), null);
        else
            subFragments[0] = (RadioFragment) Fragment.instantiate(getActivity(), RadioNotecaseFragment.class.getName(), null);
        subFragments[0].setParent(this);
        transaction.replace(R.id.main_layout_content, subFragments[0]);
        transaction.commit();

        radioGroup = (RadioGroup) mainLayout.findViewById(R.id.main_tab_group);
        // Map shape: button id to {key: normal icon, key + "_selected": selected icon}, where key
        // is the button's String tag.
        if (radioGroup.getTag() == null) {
            radioGroup.setTag(new HashMap<Integer, Map<String, Drawable>>());
        }
        // Every button is first set to its normal look, and then the one checked in the layout, if
        // any, is highlighted.
        resetRadioButtons(radioGroup);
        RadioButton radioButton = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
        if (null != radioButton)
            selectedRadioButton(radioGroup, radioGroup.getCheckedRadioButtonId());
        // Each check change restyles the buttons and then picks the fragment for checkedId,
        // creating it on demand. An id that matches no tab for the current bar leaves
        // radioFragment null, and no transaction runs.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                resetRadioButtons(group);
                selectedRadioButton(group, checkedId);
                RadioFragment radioFragment = null;
                if (isTourist) {
                    if (R.id.tourist_tab_yueyou == checkedId) {
                        if (subFragments[0] == null) {
                            subFragments[0] = (RadioFragment) Fragment.instantiate(getActivity(), RadioYueyouFragment.class.getName(), null);
                        }
                        radioFragment = subFragments[0];
                    } else if (R.id.tourist_tab_banyou == checkedId) {
                        if (subFragments[1] == null) {
                            subFragments[1] = (RadioFragment) Fragment.instantiate(getActivity(), RadioOrderFragment.class.getName(), null);
                        }
                        radioFragment = subFragments[1];
                    } else if (R.id.tourist_tab_me == checkedId) {
                        if (subFragments[2] == null) {
                            subFragments[2] = (RadioFragment) Fragment.instantiate(getActivity(), RadioYueyouMEFragment.class.getName(), null);
                        }
                        radioFragment = subFragments[2];
                    }
                } else {
                    if (R.id.main_tab_notecase == checkedId) {
                        if (subFragments[0] == null) {
                            subFragments[0] = (RadioFragment) Fragment.instantiate(getActivity(), RadioNotecaseFragment.class.getName(), null);
                        }
                        radioFragment = subFragments[0];
                    } else if (R.id.main_tab_order == checkedId) {
                        if (subFragments[1] == null) {
                            subFragments[1] = (RadioFragment) Fragment.instantiate(getActivity(), RadioOrderFragment.class.getName(), null);
                        }
                        radioFragment = subFragments[1];
                    }
                }
                if (radioFragment != null) {
                    // Set on every switch because fragments created in the listener have not had a
                    // parent set yet.
                    radioFragment.setParent(MainFragment.this);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_layout_content, radioFragment);
                    transaction.commit();
                }
            }
        });
        return mainLayout;
    }

    @SuppressWarnings("unchecked")
    private void resetRadioButtons(RadioGroup group) {
        // Every child of the group is cast to RadioButton.
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton radioButton = (RadioButton) group.getChildAt(i);
            // Replaces any earlier click listener with one that does nothing; tab switching still
            // goes through the group's check listener.
            radioButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
            try {
                String key = (String) radioButton.getTag();
                Map<String, Drawable> tagMap = ((Map<Integer, Map<String, Drawable>>) group.getTag()).get(radioButton.getId());
                if (tagMap == null) {
                    tagMap = new HashMap<String, Drawable>();
                    ((Map<Integer, Map<String, Drawable>>) group.getTag()).put(radioButton.getId(), tagMap);
                }
                // The normal icon is taken from the button's current top drawable the first time
                // the button is seen, before this method or selectedRadioButton swaps it. If it
                // were captured later, it would store the selected icon instead.
                if (tagMap.get(key) == null) {
                    tagMap.put(key, radioButton.getCompoundDrawables()[1]);
                }
                if (tagMap.get(key + "_selected") == null) {
                    // The selected icon is the drawable resource that getResId returns for the tag
                    // key, loaded once and then cached.
                    Drawable drawable = getMyActivity().getResources().getDrawable(getResId("drawable", key));
                    tagMap.put(key + "_selected", drawable);
                }
                // Opaque gray marks an unselected tab; selectedRadioButton uses an opaque blue.
                radioButton.setTextColor(0xff939393);
                radioButton.setCompoundDrawablesWithIntrinsicBounds(null, tagMap.get(key), null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void selectedRadioButton(RadioGroup group, int checkedId) {
        // An unknown checkedId gives null here, and the NullPointerException that follows is
        // caught and printed below.
        RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
        try {
            String key = (String) radioButton.getTag();
            Map<String, Drawable> tagMap = ((Map<Integer, Map<String, Drawable>>) group.getTag()).get(checkedId);
            if (tagMap == null) {
                tagMap = new HashMap<String, Drawable>();
                ((Map<Integer, Map<String, Drawable>>) group.getTag()).put(checkedId, tagMap);
            }
            if (tagMap.get(key) == null) {
                tagMap.put(key, radioButton.getCompoundDrawables()[1]);
            }
            if (tagMap.get(key + "_selected") == null) {
                Drawable drawable = getMyActivity().getResources().getDrawable(getResId("drawable", key));
                tagMap.put(key + "_selected", drawable);
            }
            radioButton.setTextColor(0xff36c2f0);
            // The same caching steps as resetRadioButtons, so a button first seen here still gets
            // its normal icon stored before it is changed.
            radioButton.setCompoundDrawablesWithIntrinsicBounds(null, tagMap.get(key + "_selected"), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onFragmentResult(Intent data) {
        super.onFragmentResult(data);
        // Every tab created so far gets the result, whether or not it is on screen.
        for (int i = 0; subFragments != null && i < subFragments.length; i++) {
            if (subFragments[i] != null) {
                subFragments[i].onFragmentResult(data);
            }
        }
        // Acts only on a result from the login screen while a push is handled and a task is
        // waiting.
        if (data != null && getTarget(getTag(), LoginFragment.class).equals(data.getStringExtra("REQUESTCODE"))
                && task != null && reciveMessage) {
            if (data.getBooleanExtra("RESULT", false)) {
                // doInBackground is a synchronized method of the task object, so wait() there
                // holds and releases this same monitor; notifying under it lets the background
                // thread go on with the order.
                synchronized (task) {
                    task.notify();
                }
            } else {
                // A failed or cancelled login cancels with interrupt, so wait() throws
                // InterruptedException, the task returns null and onCancelled clears
                // reciveMessage.
                task.cancel(true);
            }
            // Cleared so a later login result cannot wake or cancel a task that has already
            // finished.
            task = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Never consumes the back press here; LocatorMainFragment overrides this to close its
        // menu.
        return false;
    }

    public void onNewIntent(Intent intent) {
        try {
            reciveMessage = true;
            Bundle bundle = intent.getExtras();
            // Expects JSON with a string "order_id" holding an integer, e.g. {"order_id":"42"}
            // gives order id 42. A parse failure is printed below, and no task starts.
            String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
            JSONObject jsonObject = new JSONObject(extra);
            final Order order = new Order();
            order.setId(Integer.parseInt(jsonObject.getString("order_id")));
            AsyncTask<Object, Integer, Object> pushTask = new AsyncTask<Object, Integer, Object>() {
                @Override
                protected void onCancelled(Object object) {
                    super.onCancelled(object);
                    reciveMessage=false;
                }

                @Override
                protected synchronized Object doInBackground(Object... params) {
                    try {
                        if (!getQuavobexService().isLogin()) {
                            final AsyncTask<Object, Integer, Object> waiting = this;
                            // The login screen must be added on the UI thread while this thread
                            // blocks; the login result goes to this task.
                            getMyActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    task = waiting;
                                    reciveMessage = true;
                                    addFragment(new LoginFragment());
                                }
                            });
                            // Resumed by onFragmentResult once the login screen returns
                            wait();
                        }
                        // The order and its details are loaded from the local store before the
                        // server is asked for its info.
                        final QuavobexDao dao = getQuavobexService().getQuavobexDao();
                        dao.loadObjectById(order);
                        order.setOrderDetails(dao.findAssociateObjects(OrderDetail.class, order, "orderId"));
                        String result = getQuavobexService().getQuavobexNao().getOrderInfo(order);
                        JSONDeserializer deserializer = new JSONDeserializer();
                        QuavobexRoot orderInfo = deserializer.deserialize(QuavobexRoot.class, new JSONObject(result));
                        // Status 0 is success; 1000 empties the stored SESSIONID and throws
                        // UnLoginException, and any other status throws NaoException with the
                        // server message. Both are caught below, so no payment screen opens.
                        if (orderInfo.getStatus() != 0) {
                            if (orderInfo.getStatus() == 1000) {
                                SharedPreferencesManager.getInstance().put("SESSIONID", "");
                                throw new UnLoginException();
                            } else {
                                throw new NaoException(orderInfo.getMessage());
                            }
                        } else {
                            JSONObject object = new JSONObject(result);
                            // The same payload is read again as a Tourist, with its "result" value
                            // also exposed under the "createOrder" key.
                            object.put("createOrder", object.get("result"));
                            // These listeners save each Order and OrderDetail the deserializer
                            // builds, so the server's copy is written to the local store during
                            // deserialize.
                            deserializer.addObjectTreatListener(new ObjectTreatListener<Order>() {
                                @Override
                                public String getSimpleClassName() {
                                    return Order.class.getSimpleName();
                                }

                                @Override
                                public void treatObject(Order object) {
                                    dao.saveOrUpdate(object);
                                }
                            });
                            deserializer.addObjectTreatListener(new ObjectTreatListener<OrderDetail>() {
                                @Override
                                public String getSimpleClassName() {
                                    return OrderDetail.class.getSimpleName();
                                }

                                @Override
                                public void treatObject(OrderDetail object) {
                                    dao.saveOrUpdate(object);
                                }
                            });
                            Tourist tourist = deserializer.deserialize(Tourist.class, object);
                            if (tourist.getStatus() != 0) {
                                if (tourist.getStatus() == 1000) {
                                    SharedPreferencesManager.getInstance().put("SESSIONID", "");
                                    throw new UnLoginException();
                                } else {
                                    throw new NaoException(tourist.getMessage());
                                }
                            } else {
                                // Reloaded after saving, so the payment screen gets the stored
                                // values, not the pre-request ones.
                                dao.loadObjectById(order);
                                order.setOrderDetails(getQuavobexDao().findAssociateObjects(OrderDetail.class, order, "orderId"));
                            }
                        }
                        // A non-null result is what tells onPostExecute to open the payment
                        // screen.
                        return true;
                    } catch (NullServiceException e) {
                        e.printStackTrace();
                    } catch (NullActivityException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NaoException e) {
                        e.printStackTrace();
                    } catch (UnLoginException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object object) {
                    // PayFragment is opened only on success, and reciveMessage is cleared either
                    // way.
                    if (object != null) {
                        PayFragment payFragment = new PayFragment();
                        payFragment.setOrder(order);
                        addFragment(payFragment);
                    }
                    reciveMessage=false;
                }
            };
            pushTask.execute();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
