/*
 * Checks the data layer against inline JSON replies. JSONDeserializer fills the models, nested
 * ones included, and calls each listener registered under a model's simple class name.
 * JSONSerializer writes a model back under its server keys, and a Locator survives a Parcel round
 * trip. QuavobexDao, opened on the test application, must hold imported countries, merge partial
 * saves into one row and query albums by their owner.
 */
package com.fenvoto.di.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import cn.quavobex.AppTestCase;
import cn.quavobex.QuavobexDao;
import cn.quavobex.bean.QuavobexRoot;
import cn.quavobex.model.Album;
import cn.quavobex.model.Country;
import cn.quavobex.model.Locator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The JSON mapping onto the models and the SQLite layer under them, as QuavobexService joins them.
 */
public class DataLayerTest extends AppTestCase {

	private static final String REPLY = "{\"status\":0,\"message\":\"ok\",\"result\":[1],"
			+ "\"locator\":{\"user_code\":\"g1\",\"nickname\":\"小李\",\"review_score\":4.5,\"has_car\":true,"
			+ "\"albums\":[{\"id\":7,\"p_name\":\"湖\",\"guide_code\":\"g1\"},{\"id\":8,\"p_name\":\"山\",\"guide_code\":\"g1\"}]}}";

	@Test
	public void nestedReplyReachesEachListenerChildrenFirst() throws Exception {
		// Listeners append here as they are called, so the final list shows the order of
		// treatment.
		final List<String> treated = new ArrayList<String>();
		JSONDeserializer deserializer = new JSONDeserializer();
		deserializer.addObjectTreatListener(new ObjectTreatListener<Album>() {
			@Override
			public void treatObject(Album object) {
				treated.add("album " + object.getName());
			}

			@Override
			public String getSimpleClassName() {
				return Album.class.getSimpleName();
			}
		});
		deserializer.addObjectTreatListener(new ObjectTreatListener<Locator>() {
			@Override
			public void treatObject(Locator object) {
				treated.add("locator " + object.getAlbums().size());
			}

			@Override
			public String getSimpleClassName() {
				return Locator.class.getSimpleName();
			}
		});
		QuavobexRoot root = deserializer.deserialize(QuavobexRoot.class, new JSONObject(REPLY));

		assertEquals(0, root.getStatus());
		assertEquals("ok", root.getMessage());
		// "result" is an array here, where Case declares an object: it is skipped, not fatal.
		assertEquals(null, root.getResult());
		Locator locator = root.getLocator();
		assertEquals("g1", locator.getUserCode());
		assertEquals(4.5f, locator.getReviewScore(), 0f);
		assertTrue(locator.isHasCar());
		// Both albums come before the locator, and "locator 2" shows that its album list was
		// already filled when its own listener ran.
		assertEquals("[album 湖, album 山, locator 2]", treated.toString());
		assertEquals("g1", locator.getJsonObject().getString("user_code"));
	}

	@Test
	public void serializerWritesTheServerKeysOfTheRuntimeClass() throws Exception {
		Locator locator = new JSONDeserializer().deserialize(Locator.class,
				new JSONObject("{\"u_identity\":\"3\",\"nickname\":\"小李\",\"area\":\"上海\"}"));
		JSONObject json = new JSONSerializer().serializerJSONObject(locator);
		assertEquals("3", json.getString("u_identity"));
		assertEquals("小李", json.getString("nickname"));
		// truename was never in the source reply, so the serializer leaves it out.
		assertFalse(json.has("truename"));
	}

	@Test
	public void aLocatorComesBackWholeFromAParcel() throws Exception {
		Locator locator = new JSONDeserializer().deserialize(Locator.class,
				new JSONObject("{\"user_code\":\"g4\",\"nickname\":\"小张\",\"has_car\":true}"));
		Parcel parcel = Parcel.obtain();
		locator.writeToParcel(parcel, 0);
		// Rewinds to the start; without this, createFromParcel would read from the end of what was
		// written.
		parcel.setDataPosition(0);
		Locator back = Locator.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals("g4", back.getUserCode());
		assertEquals("小张", back.getNickname());
		assertTrue(back.isHasCar());
	}

	@Test
	public void daoImportsCountriesAndRoundTripsAModel() throws Exception {
		QuavobexDao dao = new QuavobexDao(RuntimeEnvironment.getApplication());
		List<Country> countries = dao.findAssociateObjects(Country.class);
		assertTrue(countries.size() > 100);
		Country china = null;
		for (Country country : countries) {
			if ("China".equals(country.getNameEn())) {
				china = country;
			}
		}
		// If no country has that English name, china stays null and this line fails with a
		// NullPointerException.
		assertEquals("86", china.getCode());

		Locator locator = new JSONDeserializer().deserialize(Locator.class,
				new JSONObject("{\"user_code\":\"g2\",\"nickname\":\"老王\"}"));
		dao.saveOrUpdate(locator);
		// Only the columns the reply held are written: a partial reply keeps the other columns.
		dao.saveOrUpdate(new JSONDeserializer().deserialize(Locator.class,
				new JSONObject("{\"user_code\":\"g2\",\"area\":\"杭州\"}")));
		// Only the key is set here; loadObjectById fills in the rest and returns whether a row was
		// found.
		Locator loaded = new Locator();
		loaded.setUserCode("g2");
		assertTrue(dao.loadObjectById(loaded));
		assertEquals("老王", loaded.getNickname());
		// The reply's "area" key lands in serviceRange.
		assertEquals("杭州", loaded.getServiceRange());

		// Albums 1 and 2 belong to g2, and album 3 belongs to g3.
		for (int id = 1; id <= 3; id++) {
			dao.saveOrUpdate(new JSONDeserializer().deserialize(Album.class,
					new JSONObject("{\"id\":" + id + ",\"p_name\":\"p" + id + "\",\"guide_code\":\"" + (id < 3 ? "g2" : "g3") + "\"}")));
		}
		// The assertions expect albums whose guideCode equals loaded's key, highest id first: ids
		// 2 then 1, so p2 leads and album 3 is left out.
		List<Album> albums = dao.findAssociateObjects(Album.class, loaded, "guideCode", "order by id desc");
		assertEquals(2, albums.size());
		assertEquals("p2", albums.get(0).getName());
	}

}
