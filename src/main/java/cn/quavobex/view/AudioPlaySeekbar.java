/*
 * Plays one audio file inside an inflated layout with a play/pause button, a seek bar and a time
 * label, and reports start, pause and position to an optional listener. The button acts only while
 * the prepared flag is set and the error flag is clear, and only the prepared callback registered
 * in setAudioPath sets that flag. One main-thread handler carries two messages: SHOW_PROGRESS
 * polls the player once a second while it plays, and SET_PROGRESS applies a delayed seek from a
 * user drag. The dragging flag is shared by the touch listener, the seek bar callbacks and the
 * handler, and it keeps polling from moving the thumb under the user's finger.
 */
package cn.quavobex.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.quavobex.R;

import java.io.IOException;

public class AudioPlaySeekbar extends LinearLayout implements View.OnClickListener {
	private MediaPlayer mMediaPlayer;
	private SeekBar audio_seekbar_layout_audio_seekbar;
	private ImageButton audio_seekbar_layout_play_or_pause;
	private TextView audio_seekbar_layout_text_progress;
	private TextView audio_seekbar_layout_delete;
	/**
	 * Set by the error listener and cleared by setAudioPath; while it is true the play button does
	 * nothing.
	 */
	private boolean mError;
	/**
	 * Set only by the prepared callback from setAudioPath, and cleared again for each new path.
	 */
	private boolean mPrepared;
	private boolean dragging;// 是否在拖动
	AudioPlayListener audioPlayListener;

	public void setAudioPlayListener(AudioPlayListener listener) {
		this.audioPlayListener = listener;
	}

	public interface AudioPlayListener {
		void onPause();

		void onStart();

		void onProgress(int progress);
	}

	public AudioPlaySeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AudioPlaySeekbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// After an error the player goes back to idle, and mError blocks the button until
				// setAudioPath loads a new source; returning false reports the error as not
				// handled.
				mMediaPlayer.reset();
				mError = true;
				return false;
			}
		});
	}

	protected void onFinishInflate() {
		audio_seekbar_layout_play_or_pause = (ImageButton) findViewById(R.id.audio_seekbar_layout_play_or_pause);
		audio_seekbar_layout_play_or_pause.setOnClickListener(this);
		audio_seekbar_layout_delete = (TextView) findViewById(R.id.audio_seekbar_layout_delete);
		audio_seekbar_layout_audio_seekbar = (SeekBar) findViewById(R.id.audio_seekbar_layout_audio_seekbar);
		audio_seekbar_layout_audio_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				dragging = false;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				dragging = true;
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only the user's own moves while dragging reach a seek. SHOW_PROGRESS updates are
				// not from the user, so they never seek the player. Removing the pending message and
				// delaying 100 ms means only the last position of a quick drag is sought.
				if (dragging && fromUser) {
					mHandler.removeMessages(SET_PROGRESS);
					Message msg = mHandler.obtainMessage(SET_PROGRESS, progress);
					mHandler.sendMessageDelayed(msg, 100);
				}
			}
		});

		audio_seekbar_layout_audio_seekbar.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Sets dragging on press and clears it on release, and returns that same flag, so
				// the press is reported as handled and the release is not.
				boolean result = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					dragging = true;
					result = dragging;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					dragging = false;
					result = dragging;
				}
				return result;
			}

		});
		audio_seekbar_layout_text_progress = (TextView) findViewById(R.id.audio_seekbar_layout_text_progress);
	}

	/**
	 * The view is gone for good: its pending updates are dropped and the player's native resources
	 * are released. A voice still playing stops, and the listener hears it as a pause.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mHandler.removeCallbacksAndMessages(null);
		if (mMediaPlayer.isPlaying() && audioPlayListener != null) {
			audioPlayListener.onPause();
		}
		mMediaPlayer.release();
	}

	public void onClick(View v) {
		if (R.id.audio_seekbar_layout_play_or_pause == v.getId()) {
			// Without a prepared, error-free source the tap is ignored.
			if (!mError && mPrepared) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					if (audioPlayListener != null) {
						audioPlayListener.onPause();
					}
					audio_seekbar_layout_play_or_pause.setImageResource(R.drawable.my_voice_play_selector);
				} else {
					mMediaPlayer.start();
					if (audioPlayListener != null) {
						audioPlayListener.onStart();
					}
					// Starts the once-a-second polling loop; the loop ends by itself once the
					// player stops playing, so each start must post it again.
					mHandler.sendEmptyMessage(SHOW_PROGRESS);
					audio_seekbar_layout_play_or_pause.setImageResource(R.drawable.my_voice_pause_selector);
				}
			}
		}
	}

	public void setAudioPath(String audioPath) throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException {
		// The flags are cleared first so a tap during loading does nothing; reset returns the
		// player to idle so a new source can be set, whatever state the last one left.
		mPrepared = false;
		mError = false;
		mMediaPlayer.reset();
		mMediaPlayer.setDataSource(getContext(), Uri.parse(audioPath), null);
		// prepare blocks the calling thread until the source is ready, and throws IOException if
		// the source can't be read.
		mMediaPlayer.prepare();
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mPrepared = true;
				mMediaPlayer.seekTo(0);
				// The seek bar's max is the duration in milliseconds, so its progress, the
				// SET_PROGRESS payloads and the onProgress values all use that unit.
				audio_seekbar_layout_audio_seekbar.setMax(mMediaPlayer.getDuration());
			}
		});
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (audioPlayListener != null) {
					audioPlayListener.onPause();
				}
				audio_seekbar_layout_play_or_pause.setImageResource(R.drawable.my_voice_play_selector);
			}
		});
	}

	protected static final int SET_PROGRESS = 1;
	private static final int SHOW_PROGRESS = 2;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SET_PROGRESS:
				// The payload is the dragged progress in milliseconds; obtainMessage boxed it and
				// it is unboxed here.
				mMediaPlayer.seekTo((int) msg.obj);
				break;
			case SHOW_PROGRESS:
				if (mMediaPlayer.isPlaying()) {
					int currentPosition = mMediaPlayer.getCurrentPosition();
					// The thumb stays where the user drags it.
					if (!dragging) {
						audio_seekbar_layout_audio_seekbar.setProgress(currentPosition);
					}
					if (audioPlayListener != null) {
						audioPlayListener.onProgress(currentPosition);
					}
					// A zero duration shows only the elapsed time; otherwise the label shows
					// elapsed/total, e.g. 65000 of 200000 ms gives 00:01:05/00:03:20.
					if (mMediaPlayer.getDuration() == 0) {
						audio_seekbar_layout_text_progress.setText(showTimeCount(currentPosition));
					} else {
						audio_seekbar_layout_text_progress.setText(showTimeCount(currentPosition) + "/"
								+ showTimeCount(mMediaPlayer.getDuration()));
					}
					// Re-posted only while playing; after a pause or completion no message is
					// sent, and polling ends.
					sendMessageDelayed(obtainMessage(SHOW_PROGRESS), 1000);
				}
				break;
			default:
				break;
			}
		};
	};

	public TextView getAudio_seekbar_layout_delete() {
		return audio_seekbar_layout_delete;
	}

	/**
	 * 时间转换
	 */
	public String showTimeCount(long time) {
		// Formats milliseconds as HH:MM:SS and drops the part below one second; 100 hours or more
		// gives 00:00:00.
		if (time >= 360000000) {
			return "00:00:00";
		}
		String timeCount = "";
		long hourc = time / 3600000;
		String hour = "0" + hourc;
		// Prefixing a zero and keeping the last two characters pads to two digits, so 5 becomes 05
		// and 12 stays 12.
		hour = hour.substring(hour.length() - 2, hour.length());

		long minuec = (time - hourc * 3600000) / (60000);
		String minue = "0" + minuec;
		minue = minue.substring(minue.length() - 2, minue.length());

		// Example: 3725000 ms gives 1 hour, (3725000-3600000)/60000 = 2 minutes and
		// (125000-120000)/1000 = 5 seconds, so 01:02:05.
		long secc = (time - hourc * 3600000 - minuec * 60000) / 1000;
		String sec = "0" + secc;
		sec = sec.substring(sec.length() - 2, sec.length());
		timeCount = hour + ":" + minue + ":" + sec;
		return timeCount;
	}

}
