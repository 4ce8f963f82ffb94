/*
 * Shows a picker over the service's level-3 area dictionary, fetched inside initView. If the
 * service returns no array, initView fails with BussinessException. Each JSON entry is filed by
 * the first Latin letter of its NODE_NAME into 27 sections (A to Z, then #). A
 * CustomSectionIndexer built from those counts drives the section headings, the pinned header and
 * the side letter bar. Tapping an entry returns its SEQ_CODE and NODE_NAME under the COUNTRY_CODE
 * and COUNTRY_NAMEZH keys.
 */
package cn.quavobex.ui.locatorinfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.quavobex.BackFragment;
import cn.quavobex.R;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.view.BladeView;
import cn.quavobex.view.CustomSectionIndexer;
import cn.quavobex.view.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DictionarySelectFragment extends BackFragment {

	private static final String TAG = "DictionarySelectFragment";

	private PinnedHeaderListView mListView;
	private ContactsAdapter mAdapter;
	private CustomSectionIndexer mCustomSectionIndexer;
	private View mSelectCardItem;
	private String[] sections = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	/**
	 * counts[i] is the number of entries whose NODE_NAME sorts under sections[i]. initView refills
	 * it from the dictionary.
	 */
	private int[] counts;

	private static final String ALL_CHARACTER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
	/**
	 * Sort key of the first entry, shown by the pinned header at the top. It stays "#" when the
	 * array is empty or reading the entries fails.
	 */
	private String mSortKey = "#";

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws NullServiceException, NullActivityException, UnLoginException, BussinessException {
		super.initView(inflater, container, savedInstanceState);

		View fragmentView = inflater.inflate(R.layout.country_select_layout, null);
		mListView = (PinnedHeaderListView) fragmentView.findViewById(R.id.address_contactlist);

		counts = new int[sections.length];

        // A null array stops the screen being built. An empty array still builds it, with no rows,
        // all counts zero and mSortKey "#".
        JSONArray mAreaJSONArray = getQuavobexService().getAreaDictionary_level3();
        if(mAreaJSONArray == null){
            throw new BussinessException("地区数据为空！");
        }

        List<JSONObject> jsonObjects = new ArrayList<JSONObject>();

        // A JSONException ends the loop at the entry that caused it. Earlier entries stay listed
        // and counted, later ones are dropped, and mSortKey is left at "#".
        try {
            JSONObject json = null;
            for(int i=0;i<mAreaJSONArray.length();i++){
                json = mAreaJSONArray.getJSONObject(i);
                // The entry is added before its NODE_NAME is read. If that read throws, the entry
                // is listed but not counted, so the list holds one more row than the counts cover.
                jsonObjects.add(json);
                //初始化排序字母分界点与对应的个数
                String firstCharacter = getSortKey(json.getString("NODE_NAME"));
                int index = ALL_CHARACTER.indexOf(firstCharacter);
                counts[index] ++;
            }

            if(mAreaJSONArray.length() != 0){
                mSortKey = getSortKey(mAreaJSONArray.getJSONObject(0).getString("NODE_NAME"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

		mCustomSectionIndexer = new CustomSectionIndexer(sections, counts);

		mSelectCardItem = View.inflate(getActivity(), R.layout.country_select_head, null);
		TextView startCard = (TextView) mSelectCardItem.findViewById(R.id.card_item_tv);
		startCard.setGravity(Gravity.CENTER);
		startCard.setText(R.string.edit_add_contacts);
		mListView.addHeaderView(mSelectCardItem);
		mAdapter = new ContactsAdapter(getActivity());
		mListView.setAdapter(mAdapter);


		// The adapter gets the parsed list, so an entry skipped by the exception never appears.
		mAdapter.setData(jsonObjects, mCustomSectionIndexer);
		mListView.setOnScrollListener(mAdapter);
		mListView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.header_item_cator, mListView, false));

		//添加item点击事件监听
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header row, so tapping it is ignored.
				if(position != 0){
                    try {
                        JSONObject json = mAdapter.getItem(position-1);
                        if(json != null){
                            // data is replaced before the fields are read. If SEQ_CODE or
                            // NODE_NAME is missing, getString throws, the Intent is left without
                            // those extras, and simulateBackPressed is not reached.
                            data = new Intent();
                            data.putExtra("REQUESTCODE",getTag());
                            data.putExtra("RESULT", true);
                            data.putExtra("COUNTRY_CODE",json.getString("SEQ_CODE"));
                            data.putExtra("COUNTRY_NAMEZH", json.getString("NODE_NAME"));
                            simulateBackPressed();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
			}
		});

		BladeView mLetterListView = (BladeView) fragmentView.findViewById(R.id.mLetterListView);
		// 右侧字母slide监听
		mLetterListView.setOnItemClickListener(new BladeView.OnItemClickListener() {

			@Override
			public void onItemClick(String s) {
				if (s != null && ALL_CHARACTER != null && mCustomSectionIndexer != null) {
					// Maps the tapped letter to its section. For example, "Z" gives 25 and "#"
					// gives 26. The selection adds 1 to skip the header row.
					int section = ALL_CHARACTER.indexOf(s);
					// 该字母首次出现的位置
					int position = mCustomSectionIndexer.getPositionForSection(section);
					if (position != -1) {
						mListView.setSelection(position + 1);
					}
				}
			}
		});

		return fragmentView;
	}

	/**
	 * Same rule as the country picker: an ASCII first letter is upper-cased, everything else gives
	 * "#". Examples: "beijing" gives "B", "北京" gives "#", null gives "#".
	 */
	public String getSortKey(String jpName) {
		String chineseRegex = "^[A-Za-z]+$";
		String sortKey = "#";
		if (jpName != null && jpName.trim().length() > 0) {
			String key = jpName.substring(0, 1);
	        Pattern pt = Pattern.compile(chineseRegex);
	        Matcher mt = pt.matcher(key);
			if (mt.matches()) {
				sortKey = key.toUpperCase();
			}
		}
		return sortKey;
	}

	/**
	 * Rows are the raw JSON objects. The adapter also serves as the list's scroll listener and
	 * pinned-header adapter, and all of these read mIndexer.
	 */
	class ContactsAdapter extends ArrayAdapter<JSONObject> implements PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener {

		Context mContext;
		CustomSectionIndexer mIndexer;

		public ContactsAdapter(Context context) {
			super(context, 0);
			this.mContext = context;
		}

		/**
		 * The indexer is stored as given, so it must have been built from this same list. Clearing
		 * does not notify, and each add does.
		 */
		public void setData(List<JSONObject> data, CustomSectionIndexer indexer) {
			this.mIndexer = indexer;
			setNotifyOnChange(false);
			clear();
			setNotifyOnChange(true);
			if (data != null) {
				for (JSONObject appEntry : data) {
					add(appEntry);
				}
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder mViewHolder = null;
			// Only a recycled view tagged with a ViewHolder is reused. Any other view is inflated
			// fresh.
			if (convertView == null || convertView.getTag() == null) {
				view = View.inflate(mContext, R.layout.country_select_item, null);
				mViewHolder = new ViewHolder();
				mViewHolder.country_select_item_category = (TextView) view.findViewById(R.id.country_select_item_category);
				mViewHolder.country_select_item_nameZh = (TextView) view.findViewById(R.id.country_select_item_nameZh);

				view.setTag(mViewHolder);
			} else {
				view = convertView;
				mViewHolder = (ViewHolder) view.getTag();
			}

			JSONObject json = getItem(position);
			if (json != null) {
                try {
                    // The heading shows only where a section starts. If NODE_NAME is missing,
                    // getString throws and a recycled row keeps the text it showed before.
                    int section = mIndexer.getSectionForPosition(position);
                    if (mIndexer.getPositionForSection(section) == position) {
                        mViewHolder.country_select_item_category.setVisibility(View.VISIBLE);
                        mViewHolder.country_select_item_category.setText(getSortKey(json.getString("NODE_NAME")));
                    } else
                        mViewHolder.country_select_item_category.setVisibility(View.GONE);
                    mViewHolder.country_select_item_nameZh.setText(json.getString("NODE_NAME"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
			return view;
		}

		class ViewHolder {
			TextView country_select_item_category;
			TextView country_select_item_nameZh;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// firstVisibleItem includes the header row, so the pinned-header callbacks shift it
			// back by one.
			if (view instanceof PinnedHeaderListView) {
				((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
			}
		}

		private int mLocationPosition = -1;

		// 0: header gone, 1: header visible, 2: header pushed up
		@Override
		public int getPinnedHeaderState(int position) {
			// Returns 0 above the first entry and 2 on the last row of a section. For example, if
			// section C starts at row 5, list position 5 is row 4 and gets 2. Every other row gets
			// 1.
			int realPosition = position - 1;
			if (realPosition < 0 || (mLocationPosition != -1 && mLocationPosition == realPosition)) {
				return 0;
			}
			mLocationPosition = -1;
			int section = mIndexer.getSectionForPosition(realPosition);
			int nextSectionPosition = mIndexer.getPositionForSection(section + 1);
			if (nextSectionPosition != -1 && realPosition == nextSectionPosition - 1) {
				return 2;
			}
			return 1;
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			// List position 1 (the first entry) uses mSortKey. Later positions read the sort key
			// of the entry at position - 1. A missing NODE_NAME leaves the previous header text in
			// place.
			int realPosition = position;
			position = position - 1;
			if (position >= 0) {
				TextView headView = (TextView) header.findViewById(R.id.country_select_item_category);
				if (position == 0) {
					headView.setText(mSortKey);
				} else {
					JSONObject item = getItem(position);
					if (item != null) {
                        try {
                            headView.setText(getSortKey(item.getString("NODE_NAME")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
					int section = mIndexer.getSectionForPosition(realPosition);
					String title = (String) mIndexer.getSections()[section];
				}
			}
		}
	}
}
