/*
 * Robolectric smoke tests for both sides of the app: start picks the side, then each test waits
 * for its first screen, checks one key view and saves a screenshot.
 */
package cn.quavobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import cn.quavobex.ui.account.LoginFragment;
import cn.quavobex.ui.frame.MainFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * Each app starts from its launcher to its first screen. Also the README's start commands: each
 * saves a picture of that screen in target/screens.
 */
public class AppStartTest extends AppTestCase {

	@Test
	public void touristAppStartsToTheHomeTab() throws Exception {
		start(true);
		MainFragment main = waitForTop(MainFragment.class);
		assertTrue(main.isVisible());
		// isShown also needs every parent to be visible, so this checks that the home list is
		// really on screen.
		assertTrue(view(R.id.radio_yueyou_main_listview).isShown());
		save("tourist");
	}

	@Test
	public void guideAppStartsToLogin() throws Exception {
		start(false);
		waitForTop(LoginFragment.class);
		assertEquals(View.VISIBLE, view(R.id.btn_login).getVisibility());
		save("guide");
	}

	private void save(String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Draws the decor view at its laid-out size; the path is relative to the directory the
		// tests run from.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

}
