/*
 * Builds a drop-down filter form and turns its choices into two parallel filter sets when the
 * search button is pressed. The constructor inflates the form and loads each picker's option list
 * from the fragment's DAO; the age brackets are built in place. It then binds a
 * DictionaryPopupWindow to each field, and tapping target shows the form below showPosition. On
 * search, the caller's filterList receives name/value pairs for a query and filterSqlMap receives
 * SQL-clause-to-argument entries, both emptied first. The caller's listener then runs and the form
 * closes, so the caller owns both collections and reads them in that listener.
 */
package cn.quavobex.ui.pop;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.quavobex.BaseFragment;
import cn.quavobex.R;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.model.Dictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class FilterFormPopupWindow extends PopupWindow {
	private BaseFragment mBaseFragment;
	/**
	 * Anchor that the form drops down under, kept so the target's click listener can reach it.
	 */
	private View mShowPosition;
	private Intent data;

	private TextView locator_filter_identity;
	private DictionaryPopupWindow identifyDictionaryPopupWindow;
	private TextView locator_filter_firstLanguage;
	private DictionaryPopupWindow firstLanguageDictionaryPopupWindow;
	private TextView locator_filter_otherLanguage;
	private DictionaryPopupWindow otherLanguageDictionaryPopupWindow;
	private TextView locator_filter_education;
	private DictionaryPopupWindow educationDictionaryPopupWindow;
	private TextView locator_filter_occupation;
	private DictionaryPopupWindow occupationDictionaryPopupWindow;
	private TextView locator_filter_serviceLable;
	private DictionaryPopupWindow serviceLableDictionaryPopupWindow;

	private TextView locator_filter_age_range;
	private DictionaryPopupWindow ageRangeDictionaryPopupWindow;

	private RadioGroup locator_filter_sex;
	private EditText locator_filter_serviceRange;

	public FilterFormPopupWindow(final BaseFragment baseFragment, final View showPosition, View target, final List<BasicNameValuePair> filterList, final Map<String, String> filterSqlMap, final android.view.View.OnClickListener onClickListener) throws NullActivityException {
		// Width fills the parent and height wraps the content. The last false is the initial
		// focusable flag, which setFocusable(true) below overrides so the EditText can take input.
		super(baseFragment.getActivity().getLayoutInflater().inflate(R.layout.locator_filter_form, null), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
		mBaseFragment = baseFragment;
		mShowPosition = showPosition;

		setBackgroundDrawable(new ColorDrawable(0xFFEFEFEF));
		setFocusable(true);
		setOutsideTouchable(true);

		/** identity */
		locator_filter_identity = (TextView) getContentView().findViewById(R.id.locator_filter_identity);
		List<Dictionary> identifyDictionaries = baseFragment.getQuavobexDao().findDictionaries("Identify", "9", "005");
		// The leading entry has a null code and the label 不限 to stand for no restriction. The
		// search handler skips any selection whose code is null, so choosing it adds no filter.
		identifyDictionaries.add(0, new Dictionary(null, "不限"));
		identifyDictionaryPopupWindow = new DictionaryPopupWindow(baseFragment, showPosition, locator_filter_identity, identifyDictionaries);

		/** firstLanguage */
		locator_filter_firstLanguage = (TextView) getContentView().findViewById(R.id.locator_filter_firstLanguage);
		List<Dictionary> firstLanguageDictionaries = baseFragment.getQuavobexDao().findDictionaries("Language", "9", "002");
		firstLanguageDictionaries.add(0, new Dictionary(null, "不限"));
		firstLanguageDictionaryPopupWindow = new DictionaryPopupWindow(baseFragment, showPosition, locator_filter_firstLanguage, firstLanguageDictionaries);

		/** otherLanguage */
		locator_filter_otherLanguage = (TextView) getContentView().findViewById(R.id.locator_filter_otherLanguage);
		// Other language reuses the very same list object as first language, including the 不限
		// entry added above, so both pickers offer identical options.
		List<Dictionary> otherLanguageDictionaries = firstLanguageDictionaries;
		otherLanguageDictionaryPopupWindow = new DictionaryPopupWindow(baseFragment, showPosition, locator_filter_otherLanguage, otherLanguageDictionaries);

		/** education */
		locator_filter_education = (TextView) getContentView().findViewById(R.id.locator_filter_education);
		List<Dictionary> educationDictionaries = baseFragment.getQuavobexDao().findDictionaries("Edu", "9", "003");
		educationDictionaries.add(0, new Dictionary(null, "不限"));
		educationDictionaryPopupWindow = new DictionaryPopupWindow(baseFragment, showPosition, locator_filter_education, educationDictionaries);

		/** occupation */
		locator_filter_occupation = (TextView) getContentView().findViewById(R.id.locator_filter_occupation);
		List<Dictionary> occupationDictionaries = baseFragment.getQuavobexDao().findDictionaries("Profession", "9", "004");
		occupationDictionaries.add(0, new Dictionary(null, "不限"));
		occupationDictionaryPopupWindow = new DictionaryPopupWindow(baseFragment, showPosition, locator_filter_occupation, occupationDictionaries);

		/** serviceLable */
		locator_filter_serviceLable = (TextView) getContentView().findViewById(R.id.locator_filter_serviceLable);
		List<Dictionary> serviceLableDictionaries = baseFragment.getQuavobexDao().findDictionaries("ServiceTags", "9", "001");
		serviceLableDictionaries.add(0, new Dictionary(null, "不限"));
		serviceLableDictionaryPopupWindow = new DictionaryPopupWindow(baseFragment, showPosition, locator_filter_serviceLable, serviceLableDictionaries);

		locator_filter_age_range = (TextView) getContentView().findViewById(R.id.locator_filter_age_range);
		// Each age bracket's code is a birth-year range written as start-end. The search handler
		// splits it on '-' and needs exactly two parts.
		List<Dictionary> ageRangeDictionaries = new ArrayList<Dictionary>();
		ageRangeDictionaries.add(new Dictionary(null, "不限"));
		ageRangeDictionaries.add(new Dictionary("2000-2009", "00后"));
		ageRangeDictionaries.add(new Dictionary("1990-1999", "90后"));
		ageRangeDictionaries.add(new Dictionary("1980-1989", "80后"));
		ageRangeDictionaries.add(new Dictionary("1970-1979", "70后"));
		ageRangeDictionaryPopupWindow = new DictionaryPopupWindow(baseFragment, showPosition, locator_filter_age_range, ageRangeDictionaries);

		/** sex */
		locator_filter_sex = (RadioGroup) getContentView().findViewById(R.id.locator_filter_sex);
		/** serviceRange */
		locator_filter_serviceRange = (EditText) getContentView().findViewById(R.id.locator_filter_serviceRange);

		// Each tap on the target calls showAsDropDown again under the stored anchor.
		target.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAsDropDown(mShowPosition);
			}
		});

		getContentView().findViewById(R.id.locator_filter_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both collections are emptied first, so each search reflects only the current
				// selections and never keeps a filter from an earlier search.
				filterList.clear();
				filterSqlMap.clear();

				// A picker's choice is read as the Dictionary held in its view's tag, which is
				// null until one is stored there. A null tag or a null code means that field adds
				// nothing.
				if (locator_filter_identity.getTag() != null) {
					Dictionary identityDictionary = (Dictionary) locator_filter_identity.getTag();
					if (identityDictionary.getSeqCode() != null) {
						filterList.add(new BasicNameValuePair("u_identity", identityDictionary.getSeqCode()));
						// filterSqlMap keys are SQL fragments starting with "and" and its values
						// are their bound arguments, so each clause appears at most once.
						filterSqlMap.put("and identity = ?", identityDictionary.getSeqCode());
					}
				}

				if (locator_filter_serviceLable.getTag() != null) {
					Dictionary serviceLableDictionary = (Dictionary) locator_filter_serviceLable.getTag();
					if (serviceLableDictionary.getSeqCode() != null) {
						filterList.add(new BasicNameValuePair("service_tags", serviceLableDictionary.getSeqCode()));
						// Service tags match as a substring in the SQL set: a code of 7 becomes
						// the LIKE argument %7%.
						filterSqlMap.put("and serviceLable like ?", "%" + serviceLableDictionary.getSeqCode() + "%");
					}
				}

				if (locator_filter_firstLanguage.getTag() != null) {
					Dictionary firstLanguageDictionary = (Dictionary) locator_filter_firstLanguage.getTag();
					if (firstLanguageDictionary.getSeqCode() != null) {
						filterList.add(new BasicNameValuePair("first_lang", firstLanguageDictionary.getSeqCode()));
						filterSqlMap.put("and firstLanguage = ?", firstLanguageDictionary.getSeqCode());
					}
				}

				if (locator_filter_otherLanguage.getTag() != null) {
					Dictionary otherLanguageDictionary = (Dictionary) locator_filter_otherLanguage.getTag();
					if (otherLanguageDictionary.getSeqCode() != null) {
						filterList.add(new BasicNameValuePair("second_lang", otherLanguageDictionary.getSeqCode()));
						filterSqlMap.put("and otherLanguage = ?", otherLanguageDictionary.getSeqCode());
					}
				}

				if (locator_filter_education.getTag() != null) {
					Dictionary educationDictionary = (Dictionary) locator_filter_education.getTag();
					if (educationDictionary.getSeqCode() != null) {
						filterList.add(new BasicNameValuePair("u_degree", educationDictionary.getSeqCode()));
						filterSqlMap.put("and education = ?", educationDictionary.getSeqCode());
					}
				}

				if (locator_filter_occupation.getTag() != null) {
					Dictionary occupationDictionary = (Dictionary) locator_filter_occupation.getTag();
					if (occupationDictionary.getSeqCode() != null) {
						filterList.add(new BasicNameValuePair("u_profession", occupationDictionary.getSeqCode()));
						filterSqlMap.put("and occupation = ?", occupationDictionary.getSeqCode());
					}
				}

				// The free-text service range is sent as typed under the area name and matched as
				// a LIKE substring in the SQL set. Empty text adds nothing.
				if (!TextUtils.isEmpty(locator_filter_serviceRange.getText())) {
					filterList.add(new BasicNameValuePair("area", locator_filter_serviceRange.getText().toString()));
					filterSqlMap.put("and serviceRange like ?", "%" + locator_filter_serviceRange.getText().toString() + "%");
				}

				if (locator_filter_age_range.getTag() != null) {
					Dictionary ageRangeDictionary = (Dictionary) locator_filter_age_range.getTag();
					if (ageRangeDictionary.getSeqCode() != null) {
						// For 1990-1999 the split gives 1990 and 1999, producing start_age 1990
						// and end_age 1999. The birthday bounds become 1990-01-01 00:00:00 and
						// 1999-12-31 23:59:59, covering both whole years.
						String[] ageRanges = ageRangeDictionary.getSeqCode().split("-");
						filterList.add(new BasicNameValuePair("start_age", ageRanges[0]));
						filterList.add(new BasicNameValuePair("end_age", ageRanges[1]));

						filterSqlMap.put("and birthday >= ?", ageRanges[0] + "-01-01 00:00:00");
						filterSqlMap.put("and birthday <= ?", ageRanges[1] + "-12-31 23:59:59");
					}
				}

				// One button in the group must be checked here. Its tag holds the sex code, and a
				// tag of -1 means any, so it adds no filter.
				RadioButton sexCheckedRadioButton = (RadioButton) locator_filter_sex.findViewById(locator_filter_sex.getCheckedRadioButtonId());
				if (!"-1".equals((String) sexCheckedRadioButton.getTag())) {
					filterList.add(new BasicNameValuePair("sex", (String) sexCheckedRadioButton.getTag()));
					filterSqlMap.put("and sex = ?", (String) sexCheckedRadioButton.getTag());
				}

				// The caller's listener runs only after both collections are filled, and it
				// receives the search button as its view. Only then is the form dismissed.
				onClickListener.onClick(v);
				dismiss();
			}
		});
	}
}
