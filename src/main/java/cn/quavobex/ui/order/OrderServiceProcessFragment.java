/*
 * Lists the service-progress steps of one order. initView attaches an adapter backed by
 * viewOrderServiceProcesses and calls refresh. refresh fetches on a background task, then on the
 * UI thread copies mOrder's process list into the backing list and notifies the adapter. The first
 * row is drawn as the finished step, with darker text, no upper connector and the finish icon;
 * every later row uses lighter text, a visible connector and the in-progress icon. setOrder must
 * be called before the view is built.
 */
package cn.quavobex.ui.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.quavobex.R;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.Order;
import cn.quavobex.model.OrderServiceProcess;
import cn.quavobex.ui.account.LoginNeedFragment;

import com.dorladex.base.thread.AsyncRunnable;

import java.util.ArrayList;
import java.util.List;

public class OrderServiceProcessFragment extends LoginNeedFragment {
    /**
     * Owned by the fragment and changed only on the UI thread in onPostExecute. It starts empty,
     * so the list shows no rows until the first refresh completes.
     */
    private List<OrderServiceProcess> viewOrderServiceProcesses = new ArrayList<OrderServiceProcess>();
    private OrderServiceProcessBaseAdapter orderServiceProcessBaseAdapter;
    private Order mOrder;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
            throws NullServiceException, NullActivityException, UnLoginException, BussinessException {
        super.initView(inflater, container, savedInstanceState);
        View fragmentView = inflater.inflate(R.layout.order_service_process, null);
        initTitle(fragmentView, getString(R.string.title_service_progress));

        ScrollView order_service_process_scrollview = (ScrollView) fragmentView.findViewById(R.id.order_service_process_scrollview);
        // Starts the surrounding ScrollView at its top.
        order_service_process_scrollview.smoothScrollTo(0, 0);

        ListView order_service_process_listview = (ListView) fragmentView.findViewById(R.id.order_service_process_listview);
        // The adapter is stored in the field as it is attached, because refresh's UI callback
        // notifies it through that field.
        order_service_process_listview.setAdapter(orderServiceProcessBaseAdapter = new OrderServiceProcessBaseAdapter());
        refresh();

        return fragmentView;
    }

    /**
     * Queues the fetch and returns at once; the backing list changes later, on the UI thread.
     */
    private void refresh() throws NullServiceException, NullActivityException {
        getQuavobexService().execute(new AsyncRunnable() {
            @Override
            public void run() {
                try {
                    // Nothing is returned; the UI step reads the result back from
                    // mOrder.getOrderServiceProcesses.
                    getQuavobexService().getOrderServiceProcess(mOrder);
                } catch (NullServiceException e) {
                    e.printStackTrace();
                } catch (NullActivityException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                try {
                    getMyActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<OrderServiceProcess> orderServiceProcesses = mOrder.getOrderServiceProcesses();
                            // The list is cleared before addAll, so each refresh replaces the rows
                            // instead of appending duplicates.
                            viewOrderServiceProcesses.clear();
                            viewOrderServiceProcesses.addAll(orderServiceProcesses);
                            // Called after the backing list changes, so the ListView reads the new
                            // count and rows.
                            orderServiceProcessBaseAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (NullActivityException e) {
                    e.printStackTrace();
                }
            }

        });


    }

    public void setOrder(Order order) {
        this.mOrder = order;
    }

    /**
     * Inner adapter that reads the fragment's backing list directly, so it always reflects the
     * most recent refresh.
     */
    class OrderServiceProcessBaseAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return viewOrderServiceProcesses.size();
        }

        @Override
        public Object getItem(int position) {
            return viewOrderServiceProcesses.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Out-of-range positions are mapped: with 3 entries, position 5 gives id 0, -1 gives
            // id 3, and 2 stays 2.
            if (position >= viewOrderServiceProcesses.size()){
                position = 0;
            } else if (position < 0){
                position = viewOrderServiceProcesses.size();
            }
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A row is inflated, with the list's own context, only when there is no recycled view.
            // Otherwise the ViewHolder is taken from the view's tag.
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                ViewGroup itemViewGroup = (ViewGroup) layoutInflater.inflate(R.layout.order_service_process_item, null);


                ImageView order_service_process_item_upline = (ImageView) itemViewGroup.findViewById(R.id.order_service_process_item_upline);

                ImageView order_service_process_item_tag = (ImageView) itemViewGroup.findViewById(R.id.order_service_process_item_tag);
                TextView order_service_process_item_remark = (TextView) itemViewGroup.findViewById(R.id.order_service_process_item_remark);
                TextView order_service_process_item_createTime = (TextView) itemViewGroup.findViewById(R.id.order_service_process_item_createTime);



                viewHolder = new ViewHolder();
                viewHolder.order_service_process_item_upline = order_service_process_item_upline;
                viewHolder.order_service_process_item_tag = order_service_process_item_tag;
                viewHolder.order_service_process_item_remark = order_service_process_item_remark;
                viewHolder.order_service_process_item_createTime = order_service_process_item_createTime;

                convertView = itemViewGroup;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // position indexes the backing list, so it must stay below getCount.
            OrderServiceProcess orderServiceProcess = viewOrderServiceProcesses.get(position);
            viewHolder.order_service_process_item_remark.setText(orderServiceProcess.getRemark());
            viewHolder.order_service_process_item_createTime.setText(orderServiceProcess.getCreateTime());
            // Both branches set the colors, connector visibility and icon, because a recycled row
            // still carries the settings of whatever row it showed before. Row 0 has no row above
            // it, so its upper connector is hidden.
            if (position == 0) {
                // Opaque ARGB grays: 0xFF626262 for the first row is darker than the 0xFFAFAFAF
                // used for the other rows.
                viewHolder.order_service_process_item_remark.setTextColor(0xFF626262);
                viewHolder.order_service_process_item_createTime.setTextColor(0xFF626262);
                viewHolder.order_service_process_item_upline.setVisibility(View.GONE);
                viewHolder.order_service_process_item_tag.setImageResource(R.drawable.fwjd_finish);
            } else {
                viewHolder.order_service_process_item_remark.setTextColor(0xFFAFAFAF);
                viewHolder.order_service_process_item_createTime.setTextColor(0xFFAFAFAF);
                viewHolder.order_service_process_item_upline.setVisibility(View.VISIBLE);
                viewHolder.order_service_process_item_tag.setImageResource(R.drawable.fwjd_course);
            }

            return convertView;
        }

        /**
         * Holds a row's four child views in the row's tag, so recycled rows skip findViewById.
         */
        class ViewHolder {
            ImageView order_service_process_item_upline;
            ImageView order_service_process_item_tag;
            TextView order_service_process_item_remark;
            TextView order_service_process_item_createTime;
        }
    }

}
