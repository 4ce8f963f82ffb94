/*
 * Shows a detail page for one locator: country as stored, city name looked up in the area
 * dictionary by the city's sequence code, and first language, second language, education and
 * occupation turned from dictionary codes into node names. setLocator must be called before the
 * view is built, because initView reads the locator without a null check.
 */
package cn.quavobex.ui.locatorinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.quavobex.BackFragment;
import cn.quavobex.R;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NullActivityException;
import cn.quavobex.exception.NullServiceException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.Dictionary;
import cn.quavobex.model.Locator;
import cn.quavobex.ui.userinfo.BaseInfoFragment;
import cn.quavobex.view.ServiceLableView;

public class MoreInfoFragment extends BackFragment{
	private Locator mLocator;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) throws NullServiceException,
			NullActivityException, UnLoginException, BussinessException {
		super.initView(inflater,container,savedInstanceState);
		
		View mView = inflater.inflate(R.layout.more_info_layout,null);
		TextView more_info_country = (TextView)mView.findViewById(R.id.more_info_country);
		initTitle(mView, "详细信息");
		TextView more_info_city = (TextView)mView.findViewById(R.id.more_info_city);
		TextView more_info_education = (TextView)mView.findViewById(R.id.more_info_education);
		TextView more_info_occupation = (TextView)mView.findViewById(R.id.more_info_occupation);
		TextView more_info_firstLanguage = (TextView)mView.findViewById(R.id.more_info_firstLanguage);
		TextView more_info_otherLanguage = (TextView)mView.findViewById(R.id.more_info_otherLanguage);
		// 更新服务标签
		ServiceLableView more_info_serviceLable = (ServiceLableView) mView.findViewById(R.id.more_info_serviceLable);
		// Service labels are rendered from the locator's stored label string through the DAO.
		more_info_serviceLable.updateLable(getQuavobexDao(), mLocator.getServiceLable());
		
		more_info_country.setText(mLocator.getCountry());
		// The stored city is a sequence code, so it is turned into a name through the area
		// dictionary held by the service.
		more_info_city.setText(BaseInfoFragment.getNodenameBySeqCode(getQuavobexService().getAreaDictionary(),mLocator.getCity()));
		
		// Each code is looked up separately; a code with no dictionary entry leaves its field with
		// null text instead of failing.
		Dictionary dictionary = null;
		//获取一语
		dictionary = getQuavobexDao().findDictionaryByCode(mLocator.getFirstLanguage());
		more_info_firstLanguage.setText(dictionary == null ? null : dictionary.getNodeName());
		//获取二语
		dictionary = getQuavobexDao().findDictionaryByCode(mLocator.getOtherLanguage());
		more_info_otherLanguage.setText(dictionary == null ? null : dictionary.getNodeName());
		//获取教育程度
		dictionary = getQuavobexDao().findDictionaryByCode(mLocator.getEducation());
		more_info_education.setText(dictionary == null ? null : dictionary.getNodeName());
		//获取行业
		dictionary = getQuavobexDao().findDictionaryByCode(mLocator.getOccupation());
		more_info_occupation.setText(dictionary == null ? null : dictionary.getNodeName());
		
		
		return mView;
	}

	/**
	 * Must be set before the fragment builds its view.
	 */
	public void setLocator(Locator mLocator) {
		this.mLocator = mLocator;
	}
}
