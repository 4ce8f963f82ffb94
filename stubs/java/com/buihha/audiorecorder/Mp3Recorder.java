package com.buihha.audiorecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import android.os.SystemClock;

/**
 * Stand-in for the app's MP3 recorder (a modified com.buihha.audiorecorder with native LAME),
 * which no registry serves. No microphone is read: stopRecording writes silent MPEG-1 Layer III
 * frames (mono, 44.1 kHz, 128 kbit/s) covering the time recorded, and the listener hears level 0
 * every 200 ms from a recorder thread while recording.
 */
public class Mp3Recorder {

	/** Level listener; called on the recorder thread. */
	public interface OnRecoderListener {
		/** level is 0 (silence) to 5 (loud). */
		void onMicStatusChange(int level);
	}

	private static final int LEVEL_INTERVAL_MS = 200;
	/** 1152 samples at 44100 Hz. */
	private static final double FRAME_MS = 1152 * 1000.0 / 44100;
	/** 144 * 128000 / 44100, no padding. */
	private static final int FRAME_BYTES = 417;

	private String recodeFile;
	private long startTime;
	private long audioLength;
	private volatile boolean recording;
	private OnRecoderListener onRecoderListener;

	/** Creates (or empties) filePath and starts timing. */
	public void startRecording(String filePath) throws IOException {
		if (recording) {
			return;
		}
		// The file stays empty until stopRecording writes every frame at once, unlike a live
		// encoder, which adds frames as it records.
		new FileOutputStream(filePath).close();
		recodeFile = filePath;
		audioLength = 0;
		startTime = SystemClock.elapsedRealtime();
		recording = true;
		Thread levels = new Thread("Mp3Recorder") {
			@Override
			public void run() {
				while (recording) {
					OnRecoderListener listener = onRecoderListener;
					if (listener != null) {
						listener.onMicStatusChange(0);
					}
					try {
						Thread.sleep(LEVEL_INTERVAL_MS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		levels.setDaemon(true);
		levels.start();
	}

	/** Stops timing and writes the silent frames for the time recorded. */
	public void stopRecording() throws IOException {
		if (!recording) {
			return;
		}
		recording = false;
		audioLength = SystemClock.elapsedRealtime() - startTime;
		int frames = (int) Math.ceil(audioLength / FRAME_MS);
		byte[] frame = new byte[FRAME_BYTES];
		// MPEG-1 Layer III, no CRC, 128 kbit/s, 44.1 kHz, mono; zero side info and data is silence
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0xC4;
		FileOutputStream out = new FileOutputStream(recodeFile);
		try {
			for (int i = 0; i < frames; i++) {
				out.write(frame);
			}
		} finally {
			out.close();
		}
	}

	/** The path given to startRecording. */
	public String getRecodeFile() {
		return recodeFile;
	}

	/** Milliseconds from start to stop; while recording, up to now. */
	public long getAudioLength() {
		if (recording) {
			return SystemClock.elapsedRealtime() - startTime;
		}
		return audioLength;
	}

	public void setOnRecoderListener(OnRecoderListener onRecoderListener) {
		this.onRecoderListener = onRecoderListener;
	}
}
