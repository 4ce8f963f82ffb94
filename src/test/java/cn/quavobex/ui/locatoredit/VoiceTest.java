/*
 * Exercises the guide's voice introduction on the album screen using Robolectric's media player
 * shadow. A short press records nothing, while a longer press leads to a player, and reopening the
 * screen sets that player to the server's copy of the voice. The test then plays the voice, seeks
 * by dragging the seek bar, pauses, and plays on to the end, checking the play button's drawable
 * and that the CycleImageButton animation thread ends. The main looper is advanced by explicit
 * durations, so timer and progress changes happen at known points.
 */
package cn.quavobex.ui.locatoredit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.quavobex.AppTestCase;
import cn.quavobex.QuavobexNao;
import cn.quavobex.R;
import cn.quavobex.model.Locator;
import cn.quavobex.ui.locatorinfo.LocatorInfoFragment;
import cn.quavobex.view.AudioPlaySeekbar;
import cn.quavobex.view.CycleImageButton;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The guide's voice introduction, recorded, uploaded and played back. */
public class VoiceTest extends AppTestCase {

	/**
	 * Set by the media info provider to the last data source a player was given; it is reset to
	 * null before reopening, so the wait sees only the new screen's source.
	 */
	private DataSource played;

	@Test
	public void recordUploadAndPlayBack() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				played = source;
				// Every source reports a length of 3000 ms, which the seek to 80% and the 3100 ms
				// run to the end below depend on.
				return new ShadowMediaPlayer.MediaInfo(3000, 0);
			}
		});
		Locator guide = openGuidePage();
		click(R.id.locator_info_top_show_albums);
		waitForTop(AlbumFragment.class);
		waitUntil("no voice yet", shown(R.id.album_layout_audio_recode_layout));

		View record = view(R.id.album_layout_audio_recode);
		// a short tap records nothing, and its timer stops
		long down = SystemClock.uptimeMillis();
		record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 100, 0));
		// The 100 ms hold makes a short tap; the 2000 ms idle that follows would move a running
		// chronometer, so equal text shows the timer stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		TextView timer = (TextView) view(R.id.album_layout_audio_recode_chronometer);
		String stopped = timer.getText().toString();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(stopped, timer.getText().toString());
		assertEquals(View.VISIBLE, view(R.id.album_layout_audio_recode_layout).getVisibility());

		down = SystemClock.uptimeMillis();
		record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 100, 0));
		// Held for 1500 ms, the press leads to a recording and then to the player.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		waitUntil("the player", shown(R.id.activity_main_audioplayseekbar));

		// reopened, the screen plays what the server keeps for the guide; the closed screen's player is released
		waitForTasks();
		idle();
		// The player is captured before leaving, so its shadow state can be checked once the
		// screen has closed; END is the state MediaPlayer enters after release.
		final MediaPlayer closed = player();
		click(R.id.btn_title_layout_back);
		waitForTop(LocatorInfoFragment.class);
		waitUntil("the closed screen's player released", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(closed).getState() == ShadowMediaPlayer.State.END;
			}
		});
		played = null;
		click(R.id.locator_info_top_show_albums);
		waitForTop(AlbumFragment.class);
		waitUntil("the player", shown(R.id.activity_main_audioplayseekbar));
		waitUntil("the voice set to play", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return played != null;
			}
		});
		// The first result of getGuideAttach, called with argument 2, supplies the attach_code;
		// the reopened screen must have set its player to the download URL built from PREFIXURL
		// and that code.
		JSONObject attach = new JSONObject(service.getQuavobexNao().getGuideAttach(guide.getUserCode(), 2))
				.getJSONArray("result").getJSONObject(0);
		assertEquals(DataSource.toDataSource(QuavobexNao.PREFIXURL + "/quavobex/otherApi/downloadfile.do?attachCode="
				+ attach.getString("attach_code")), played);
		ImageButton play = (ImageButton) view(R.id.audio_seekbar_layout_play_or_pause);
		play.performClick();
		idle();
		assertEquals(R.drawable.my_voice_pause_selector, shadowOf(play.getDrawable()).getCreatedFromResId());
		// dragged to 80% as the second's progress update comes, the voice goes on from there
		MediaPlayer player = player();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(950));
		SeekBar bar = (SeekBar) view(R.id.audio_seekbar_layout_audio_seekbar);
		long at = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.8f, y, 0));
		// The finger stays down for 200 ms across the one-second mark, so a progress update
		// arriving mid-drag must not pull the bar back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		bar.dispatchTouchEvent(MotionEvent.obtain(at, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, bar.getWidth() * 0.8f, y, 0));
		idle();
		// 80% of the 3000 ms length is 2400 ms; both checks ask only for at least 2000 ms, on the
		// bar and on the player.
		assertTrue(bar.getProgress() >= 2000);
		assertTrue(player.getCurrentPosition() >= 2000);
		// paused, as a tap does, the playing animation's thread ends
		play.performClick();
		idle();
		assertEquals(R.drawable.my_voice_play_selector, shadowOf(play.getDrawable()).getCreatedFromResId());
		// played on to its end, the voice stops the animation as a pause does
		play.performClick();
		// Resumed from about 2400 ms, 3100 ms of idling runs past the 3000 ms end, so completion
		// has fired.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals(R.drawable.my_voice_play_selector, shadowOf(play.getDrawable()).getCreatedFromResId());
		waitUntil("the playing animation's thread to end", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Any live thread whose class is nested in CycleImageButton counts as the
				// animation still running.
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					if (thread.getClass().getEnclosingClass() == CycleImageButton.class) {
						return false;
					}
				}
				return true;
			}
		});
	}

	/** The player of the voice on the album screen on top. */
	private MediaPlayer player() throws Exception {
		// mMediaPlayer is read by reflection from the AudioPlaySeekbar on screen, so renaming that
		// field breaks this helper.
		Field field = AudioPlaySeekbar.class.getDeclaredField("mMediaPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(view(R.id.activity_main_audioplayseekbar));
	}

	private Callable<Boolean> shown(final int id) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view(id).getVisibility() == View.VISIBLE;
			}
		};
	}
}
