/*
 * Base for log outputs: the level methods take a tag and a message, and each subclass decides
 * where lines go and what start and shutdown do.
 */
package com.fenvoto.log;

/**
 * A place that log lines go to, one method per level; start and shutdown open and close it.
 */
public abstract class ALogMethod {

	public abstract void v(String tag, String msg);

	public abstract void i(String tag, String msg);

	public abstract void d(String tag, String msg);

	public abstract void w(String tag, String msg);

	public abstract void e(String tag, String msg);

	public abstract void start();

	public abstract void shutdown();

}
