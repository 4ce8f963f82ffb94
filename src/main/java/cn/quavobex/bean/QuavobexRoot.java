/*
 * Target type for parsing a reply body; its getters let a caller pull out whichever of the
 * locator, the countries or the app info a given request returned.
 */
package cn.quavobex.bean;

import cn.quavobex.model.Country;
import cn.quavobex.model.Locator;
import cn.quavobex.model.Tourist;

import com.dorladex.base.bean.Case;
import com.fenvoto.di.json.annotations.ItemType;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of a parsed reply: besides the envelope it holds the objects the client puts under the keys
 * "locator", "tourist", "appInfo", and the "countries" of /assets/area.json.
 */
public class QuavobexRoot extends Case {

	private Locator locator;

	// Only filled so that the Tourist listener sees it
	private Tourist tourist;

	/**
	 * ItemType names the element class, which generic erasure hides from the parser at runtime;
	 * the list starts empty rather than null.
	 */
	@ItemType(Country.class)
	private List<Country> countries = new ArrayList<Country>();

	private AppInfo appInfo;

	public Locator getLocator() {
		return locator;
	}

	public List<Country> getCountries() {
		return countries;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

}
