/*
 * Signs a tourist in and walks every entry of the me tab, each time waiting for its screen and
 * then going back to MainFragment. The nickname is set on the server through QuavobexNao before
 * the app signs in, so the name shown must come from the server.
 */
package cn.quavobex.ui.frame.tourist;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import cn.quavobex.AppTestCase;
import cn.quavobex.QuavobexNao;
import cn.quavobex.R;
import cn.quavobex.model.Tourist;
import cn.quavobex.ui.MessageFragment;
import cn.quavobex.ui.appraise.AppraiseFragment;
import cn.quavobex.ui.frame.MainFragment;
import cn.quavobex.ui.setting.AboutFragment;
import cn.quavobex.ui.setting.CommonFragment;
import cn.quavobex.ui.tourist.TouristNotecaseFragment;
import cn.quavobex.ui.tourist.TravelNotesFragment;
import cn.quavobex.ui.userinfo.MyInfoFragment;

import org.junit.Test;

/** The tourist's "me" tab: the signed-in tourist's name, and each way out of it. */
public class RadioYueyouMEFragmentTest extends AppTestCase {

	@Test
	public void meTabShowsTheNameAndOpensEachScreen() throws Exception {
		start(true);
		String phone = newAccount();
		// the stand-in's record gets a nickname before the app signs in
		QuavobexNao nao = service.getQuavobexNao();
		Tourist tourist = new Tourist();
		tourist.setUsername(phone);
		tourist.setPassword(PASSWORD);
		nao.login(tourist);
		tourist.setNickname("小游");
		nao.editUserInfo(tourist);
		signIn(phone);
		click(R.id.tourist_tab_me);
		waitForTop(MainFragment.class);
		// The nickname must be shown, not the phone.
		assertEquals("小游", ((TextView) view(R.id.radio_yueyou_me_nickname)).getText().toString());
		open(R.id.radio_yueyou_me_headPortrait, MyInfoFragment.class);
		open(R.id.btn_tourist_me_notecase, TouristNotecaseFragment.class);
		open(R.id.btn_tourist_me_appraise, AppraiseFragment.class);
		open(R.id.btn_tourist_me_travelnotes, TravelNotesFragment.class);
		open(R.id.radio_yueyou_me_message, MessageFragment.class);
		open(R.id.radio_yueyou_me_common, CommonFragment.class);
		open(R.id.radio_yueyou_me_about, AboutFragment.class);
	}

	/** Taps an entry of the tab, waits for its screen, and goes back. */
	private void open(int id, Class<? extends Fragment> screen) {
		click(id);
		waitForTop(screen);
		activity.onBackPressed();
		waitForTop(MainFragment.class);
	}

}
