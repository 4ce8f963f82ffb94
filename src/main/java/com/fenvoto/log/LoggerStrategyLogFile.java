/*
 * Writes log lines to one file opened in append mode, so earlier lines survive. Opening, closing
 * and writing are synchronized on the instance, so lines from several threads never interleave and
 * the shared date format is used by one thread at a time.
 */
package com.fenvoto.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends each line, with its time and level, to the file fileName in logDir. shutdown closes the
 * file, so that it can be uploaded and deleted; start, or the next line, opens it again.
 */
public class LoggerStrategyLogFile extends ALogMethod {

	private final File file;

	private Writer writer;

	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	public LoggerStrategyLogFile(String logDir, String fileName) {
		file = new File(logDir, fileName);
	}

	@Override
	public void v(String tag, String msg) {
		write("V", tag, msg);
	}

	@Override
	public void i(String tag, String msg) {
		write("I", tag, msg);
	}

	@Override
	public void d(String tag, String msg) {
		write("D", tag, msg);
	}

	@Override
	public void w(String tag, String msg) {
		write("W", tag, msg);
	}

	@Override
	public void e(String tag, String msg) {
		write("E", tag, msg);
	}

	@Override
	public synchronized void start() {
		if (writer == null) {
			try {
				file.getParentFile().mkdirs();
				// If opening fails, the error is printed and writer stays null, so write drops
				// lines until a later open works.
				writer = new FileWriter(file, true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public synchronized void shutdown() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			writer = null;
		}
	}

	private synchronized void write(String level, String tag, String msg) {
		start();
		if (writer == null) {
			return;
		}
		try {
			writer.write(format.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n");
			// Flushed after each line, so the file holds every line written so far.
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
