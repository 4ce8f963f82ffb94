/*
 * Gives the app a singleton logger that writes each message to logcat when DEBUG is on. Once bound
 * to LogService, it also forwards each message over the binder into a file named after the app's
 * package. bindService must be called first; until onServiceConnected sets tService, messages
 * reach logcat only.
 */
package com.dorladex.base.logs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.dorladex.base.utils.NDConfigure;

public class Logger
{
	private static Logger instance = new Logger();
	
	/**日志文件名（取包名）*/
	private String filename;

	
	/**
	 * Reads the DEBUG property with a default of "true". An empty value counts as true, and any
	 * value except "false" in any letter case enables logging, so "FALSE" disables it and "no"
	 * enables it. NET_DEBUG follows the same rule.
	 */
	private final static boolean DEBUG = TextUtils.isEmpty(NDConfigure.getProperty("DEBUG", "true")) ? true : !NDConfigure.getProperty("DEBUG", "true").equalsIgnoreCase("false");
	
	private final static boolean NET_DEBUG = TextUtils.isEmpty(NDConfigure.getProperty("NET_DEBUG", "true")) ?  true : !NDConfigure.getProperty("NET_DEBUG", "true").equalsIgnoreCase("false");
	
	private ILogService tService;
	
	private Logger()
	{
	}
	
	public static Logger getInstance()
	{
		return instance;
	}
	
	public void d(String tag, String msg)
	{
		//原生日志
		if(DEBUG)
		{
			Log.d(tag, msg);
		}
		
		// Remote failures, including the service rejecting the file name, are printed and caught,
		// so a failed forward never throws to the caller.
		try {
			//内部日志
			if(NET_DEBUG && tService != null)
			{
				tService.d(filename, tag, msg);
			}
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public void e(String tag, String msg)
	{
		//原生日志
		if(DEBUG)
		{
			Log.e(tag, msg);
		}
		
		try {
			//内部日志
			if(NET_DEBUG && tService != null)
			{
				tService.e(filename, tag, msg);
			}
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Writes to logcat at debug level only; nothing is forwarded to the service.
	 */
	public void e(String tag, String msg, Throwable tr)
	{
		//原声日志
		if(DEBUG)
		{
			Log.d(tag, msg);
		}
	}
	
	public void i(String tag, String msg)
	{
		//原声日志
		if(DEBUG)
		{
			Log.i(tag, msg);
		}
		
		try {
			//内部日志
			if(NET_DEBUG && tService != null)
			{
				tService.i(filename, tag, msg);
			}
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public void v(String tag, String msg)
	{
		//原声日志
		if(DEBUG)
		{
			Log.v(tag, msg);
		}
		
		try {
			//内部日志
			if(NET_DEBUG && tService != null)
			{
				tService.v(filename, tag, msg);
			}
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public void w(String tag, String msg)
	{
		//原声日志
		if(DEBUG)
		{
			Log.w(tag, msg);
		}
		 
		try {
			//内部日志 
			if(NET_DEBUG && tService != null)
			{
				tService.w(filename, tag, msg);
			}
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public void bindService(Context context)
	{
		try
		{
			// Uses the package name as the log file name. This is a plain relative name, which the
			// service's directory check accepts.
			filename = context.getPackageName();
			// Skips binding when a connection already exists.
			if(tService == null)
			{
				context.bindService(new Intent(context, LogService.class), connection, Context.BIND_AUTO_CREATE);
			}
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public void unbindService(Context context)
	{
		try
		{
			context.unbindService(connection);
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Stores the proxy when the service connects and clears it on disconnect, which turns
	 * forwarding off until the service reconnects.
	 */
	private ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			tService = ILogService.Stub.asInterface(service);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			tService = null;
		}
	};
	


}
