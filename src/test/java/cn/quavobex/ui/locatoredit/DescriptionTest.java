/*
 * Checks that a guide's self-description, typed into the description form and saved, is loaded
 * into the form again when it is reopened, and is the text a tourist reads on the same guide's
 * page. The flow goes from the guide page to the form, then save, back to the page, into the form
 * again, and finally to the tourist's view of the guide, opened by its user code.
 */
package cn.quavobex.ui.locatoredit;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import cn.quavobex.AppTestCase;
import cn.quavobex.R;
import cn.quavobex.model.Locator;
import cn.quavobex.ui.locatorinfo.LocatorInfoFragment;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The guide's self-description, from the guide's page. */
public class DescriptionTest extends AppTestCase {

	private static final String TEXT = "老北京，带你走胡同";

	@Test
	public void savedDescriptionShowsAgainAndToTourists() throws Exception {
		Locator guide = openGuidePage();
		click(R.id.locator_info_description_edit);
		waitForTop(DescriptionFragment.class);
		// Waits for the save button to turn enabled, which the test takes to mean the form is
		// ready, before any text is typed.
		waitUntil("the form", enabled());
		((EditText) view(R.id.decription_layout_description)).setText(TEXT);
		click(R.id.btn_description_edit);
		waitForTop(LocatorInfoFragment.class);

		click(R.id.locator_info_description_edit);
		waitForTop(DescriptionFragment.class);
		waitUntil("the form", enabled());
		assertEquals(TEXT, ((EditText) view(R.id.decription_layout_description)).getText().toString());

		final LocatorInfoFragment page = openAsTourist(guide.getUserCode());
		waitUntil("the tourist reads the description", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return TEXT.equals(((TextView) page.getView().findViewById(R.id.locator_info_description)).getText()
						.toString());
			}
		});
	}

	private Callable<Boolean> enabled() {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view(R.id.btn_description_edit).isEnabled();
			}
		};
	}
}
