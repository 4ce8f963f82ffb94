/*
 * Runs as a bound Android service that writes log lines from clients into files under the app's
 * files directory, one file per name, and uploads those files every hour. Clients call the
 * binder's v/i/d/w/e methods, and each call finds or lazily creates one file logger per name in
 * the static logsMap. stop() and start() lock the same map to pause and resume every logger.
 * onCreate sets LOG_DIR, registers a receiver and schedules a repeating alarm. Each alarm
 * broadcast queues uploadLog, which waits for a network, pauses the loggers, posts each visible
 * file as multipart/form-data, deletes it on success and then resumes logging.
 */
package com.dorladex.base.logs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.dorladex.base.service.BaseService;
import com.dorladex.base.thread.AsyncRunnable;
import com.dorladex.base.utils.NDConfigure;
import com.fenvoto.log.ALogMethod;
import com.fenvoto.log.LoggerStrategyLogFile;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogService extends BaseService
{
	public static final String START_ACTION = "com.dorladex.base.logs.LogService.START_ACTION";
	
	private Handler handler = new Handler();
	
	/**
	 * Shared by all binder calls and by start/stop. Every access here synchronizes on this map, so
	 * a logger is never created twice for the same name or iterated while another is being added.
	 */
	private static Map<String, ALogMethod> logsMap = new HashMap<String, ALogMethod>();
	
	/**
	 * Set in onCreate from getFilesDir(). Both binder calls and uploadLog read it, so it must be
	 * assigned before the first logger is created.
	 */
	private static String LOG_DIR;

	/**
	 * Each method forwards to the logger for filename. An invalid name surfaces as an
	 * IllegalArgumentException from findOrCreateALogMethod, and nothing is written.
	 */
	private ILogService.Stub binder = new ILogService.Stub()
	{
		
		public void v(String filename, String tag, String msg) throws RemoteException
		{
			ALogMethod aLogMethod = findOrCreateALogMethod(filename);
			aLogMethod.v(tag, msg);
		}
		
		public void i(String filename, String tag, String msg) throws RemoteException
		{
			ALogMethod aLogMethod = findOrCreateALogMethod(filename);
			aLogMethod.i(tag, msg);
		}
		
		public void d(String filename, String tag, String msg) throws RemoteException
		{
			ALogMethod aLogMethod = findOrCreateALogMethod(filename);
			aLogMethod.d(tag, msg);
		}
		
		public void w(String filename, String tag, String msg) throws RemoteException
		{
			ALogMethod aLogMethod = findOrCreateALogMethod(filename);
			aLogMethod.w(tag, msg);
		}
		
		public void e(String filename, String tag, String msg) throws RemoteException
		{
			ALogMethod aLogMethod = findOrCreateALogMethod(filename);
			aLogMethod.e(tag, msg);
		}
		
		// Lookup and creation happen under one lock, so concurrent binder threads share a single
		// logger per name. The path check runs only the first time a name is seen; after that the
		// cached logger is returned directly.
		private ALogMethod findOrCreateALogMethod(String filename)
		{
			synchronized (logsMap)
			{
				ALogMethod aLogMethod = logsMap.get(filename);
				if (aLogMethod == null)
				{
					if (filename != null && !isInsideLogDir(filename))
					{
						throw new IllegalArgumentException("Invalid log file name: " + filename);
					}
					aLogMethod = new LoggerStrategyLogFile(LOG_DIR, filename);
					logsMap.put(filename, aLogMethod);
				}
				return aLogMethod;
			}
		}
		
		// Resolves both paths canonically, which collapses ".." segments, and requires the target
		// to lie strictly below the log directory. For example, with LOG_DIR /base, "app.log"
		// becomes /base/app.log and passes, while "../x" becomes /x and fails. Appending the
		// separator keeps /base2/f from matching /base. An IOException counts as outside the
		// directory.
		private boolean isInsideLogDir(String filename)
		{
			try
			{
				String base = new File(LOG_DIR).getCanonicalPath();
				String target = new File(base, filename).getCanonicalPath();
				return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
			} catch (IOException e)
			{
				return false;
			}
		}
		
	};
	
	
	/**
	 * Shuts down every cached logger so that files are not written while uploadLog reads them. The
	 * loggers stay in the map, so start() can resume them later.
	 */
	public void stop()
	{
		synchronized (logsMap)
		{
			Iterator<String> iterator = logsMap.keySet().iterator();
			while(iterator.hasNext())
			{
				String key = iterator.next();
				Log.e(getClass().getName(), "stop key : " + key);
				logsMap.get(key).shutdown();
			}
		}
	}
	
	/**
	 * Resumes every cached logger. uploadLog calls this in its finally block, so logging restarts
	 * even when an upload fails.
	 */
	public void start()
	{
		synchronized (logsMap)
		{
			Iterator<String> iterator = logsMap.keySet().iterator();
			while(iterator.hasNext())
			{
				String key = iterator.next();
				Log.e(getClass().getName(), "start key : " + key);
				logsMap.get(key).start();
			}
		}
	}
	

	
	private static final String LOGUPLOADURL = NDConfigure.getProperty("LOGUPLOADURL", "http://log-server.example:8080/client/putlog.do");

	/**
	 * Numbers the paths as form fields in list order: ["a.log", "b.log"] gives file0=a.log and
	 * file1=b.log. Because the map is a HashMap, the parts may be sent in any order. Returns null
	 * for a null list.
	 */
	public static String upload(String actionUrl, List<String> filesList) throws Exception
	{
		if(filesList != null)
		{
			Map<String, String> uploadFiles = new HashMap<String, String>();
			int i = 0;
			for(String filename : filesList)
			{
				uploadFiles.put("file" + i++, filename);
			}
			return upload(actionUrl, uploadFiles);
		} else
		{
			return null;
		}
	}
	
	/** 
	* 通过拼接的方式构造请求内容，实现参数传输以及文件传输 
	*  
	* @param actionUrl 
	* @param filesmap 
	* @return 
	*/ 
	public static String upload(String actionUrl, Map<String, String> filesmap) throws Exception
	{ 
	    // Builds the multipart body by hand. Each existing file becomes one part, opened by "--"
	    // plus the boundary and using its map key as the field name, followed by the raw bytes and
	    // a CRLF. A final "--" plus boundary plus "--" closes the body.
	    String end = "\r\n"; 
	    String Hyphens = "--"; 
	    // Builds a random numeric boundary; for example, Math.random() returning 0.25 gives
	    // "---------2500000000".
	    String boundary = "---------"
	    		+ Math.round(Math.random() * Math.pow(10, 10)); 
	  
	    try
	    { 
	    	HttpURLConnection conn = (HttpURLConnection) new URL(actionUrl).openConnection(); 
	    	conn.setDoOutput(true); 
	        conn.setDoInput(true); 
	        conn.setUseCaches(false); 
	        conn.setRequestMethod("POST"); 
	        conn.setRequestProperty("connection", "Keep-Alive"); 
	        conn.setRequestProperty("user-agent",
	        		"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)"); 
	        conn.setRequestProperty("Charset", "UTF-8"); 
	        conn.setRequestProperty("Content-Type", 
	        		"multipart/form-data; boundary="
	        		+ boundary); 

	        DataOutputStream out = new DataOutputStream(
	        		conn.getOutputStream()); 

	        byte[] end_data = (end + Hyphens + boundary + Hyphens + end).getBytes(); 

	        // 上传文件    
	        File file;
	        StringBuilder sb;
	        Set<String> keySet = filesmap.keySet(); 
	        String index;
	        String fname;
	        for (Iterator<String> i = keySet.iterator(); i.hasNext(); ) { 
	            index = i.next(); 
	            fname=filesmap.get(index);
	            file = new File(fname); 
	            // Missing paths are skipped without notice. If none of the files exist, the body
	            // holds only the closing boundary.
	            if(!file.exists())
	            	continue;
	            sb = new StringBuilder(); 
	            sb.append(Hyphens).append(boundary).append(end); 
	            sb.append("Content-Disposition: form-data;".concat("name=\""). 
	            		concat(index).concat("\";filename=\""). 
	            		concat(file.getName()).concat("\"" + end)); 
	            sb.append("Content-Type:application/octet-stream" + end+ end);

	            out.write(sb.toString().getBytes()); 

	            DataInputStream in = new DataInputStream(
	            		new FileInputStream(file)); 
	            // Copies the file in 1 KB chunks, so a large log is streamed rather than loaded
	            // whole into memory.
	            byte[] bufferOut = new byte[1024]; 
	            int bytes = 0; 
	            while ((bytes = in.read(bufferOut)) != -1) { 
	                out.write(bufferOut, 0, bytes); 
	            } 

	            out.write(end.getBytes()); 
	            in.close(); 
	        } 
	        
	        out.write(end_data); 
	        out.flush(); 
	        out.close(); 

	      // 读取返回数据    
	        BufferedReader reader = new BufferedReader(
	        		new InputStreamReader(conn.getInputStream())); 
	        StringBuffer buffer = new StringBuffer(); 
	        String line = "";
	        while ((line = reader.readLine()) != null) { 
	            buffer.append(line); 
	        } 
	        reader.close(); 
	        return buffer.toString(); 
	    } catch (Exception e)
	    { 
	    	// Prints the failure and rethrows it, so callers still receive the original exception.
	    	System.out.println("发送POST请求出现异常！" + e); 
	        e.printStackTrace(); 
	        throw e;
	    } 
	} 

	/**
	 * Receives the hourly UPLOADLOG broadcast and passes uploadLog, wrapped in an AsyncRunnable,
	 * to the service's execute. Broadcasts with any other action are ignored.
	 */
	private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (UPLOADLOG.equals(action))
            {
                execute(new AsyncRunnable()
                {
                    @Override
                    public void run()
                    {
                        uploadLog();
                    }

                });
            }
        }
    };



	private static final String UPLOADLOG = "com.dorladex.base.logs.LogService.UPLOADLOG";

	/**
	 * Returns at once unless the service's mCurrentRunnable is an AsyncRunnable. That runnable's
	 * callbacks report progress: onPreExecute once a network is up, onPostExecute after all files,
	 * onError on an unexpected failure, and onFinally in every case.
	 */
	private void uploadLog()
    {
        if (mCurrentRunnable == null || !(mCurrentRunnable instanceof AsyncRunnable))
        {
            return;
        }
        AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
        try {
            // Blocks the running thread, checking every 10 seconds, until a network is available.
            // There is no upper limit on the wait.
            while(!isNetworkAvailable(this))
            {
                Thread.sleep(10 * 1000);
            }
            asyncRunnable.onPreExecute();

            // Pauses all loggers before the files are read. The finally block restarts them,
            // including after the early return on a null file listing.
            stop();
            File aFile = new File(LOG_DIR);
            File[] listFiles = aFile.listFiles();
            if (listFiles == null)
            {
                return;
            }
            for (int i = 0; i < listFiles.length; i ++)
            {
                if (listFiles[i].isDirectory())
                {
                    continue;
                }
                // 跳过隐藏文件
                if (listFiles[i].getName().startsWith("."))
                {
                    continue;
                }
                // Each file is uploaded on its own under the field name logfile and deleted only
                // if upload returns without throwing. A file that fails stays on disk for the next
                // hourly run, and the loop moves on to the next file.
                try
                {
                    File file = listFiles[i].getAbsoluteFile();
                    Log.e(getClass().getName(), "上传日志：" + file.getAbsolutePath());
                    Map<String, String> filesmap = new LinkedHashMap<String, String>();
                    filesmap.put("logfile", file.toString());
                    String upload = upload(LOGUPLOADURL, filesmap);
                    System.out.println(upload);
                    file.delete();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
            asyncRunnable.onPostExecute();
        } catch (Exception e)
        {
            asyncRunnable.onError(e);
            e.printStackTrace();
        } finally
        {
            asyncRunnable.onFinally();
            start();
        }
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
		// LOG_DIR must be set before the first binder call creates a logger. The alarm is
		// scheduled only after the receiver is registered, so the first broadcast has a listener.
		LOG_DIR = getFilesDir().getAbsolutePath();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UPLOADLOG);
        registerReceiver(alarmReceiver, intentFilter);
		startPoll();
	};

	@Override
	public void onDestroy()
	{
	    stopPoll();
        unregisterReceiver(alarmReceiver);
		super.onDestroy();
	}

	/**
	 * Schedules a wake-up alarm on the elapsed-realtime clock that first fires 5 seconds from now
	 * and then repeats hourly, each time broadcasting UPLOADLOG to alarmReceiver.
	 */
	private void startPoll()
    {
        AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(UPLOADLOG);
        PendingIntent pendIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, (int)(SystemClock.elapsedRealtime() + 1000 * 5), AlarmManager.INTERVAL_HOUR, pendIntent);
    }

	/**
	 * Rebuilds a PendingIntent with the same action and request code 0, so AlarmManager matches it
	 * to the one set in startPoll and cancels that alarm.
	 */
	private void stopPoll()
    {
        AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(UPLOADLOG);
        PendingIntent pendIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.cancel(pendIntent);
    }

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding clients receive the stub whose methods write to the log files.
		return binder;
	}

	/**
	 * 判断网络是否可用
	 */
	public static boolean isNetworkAvailable(Context ctx)
	{
		// Returns false when there is no active network or when the lookup throws, so uploadLog
		// keeps waiting in both cases.
		boolean bn = false;
		try {
			ConnectivityManager connMgr = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (connMgr.getActiveNetworkInfo() != null) {
				bn = connMgr.getActiveNetworkInfo().isAvailable();
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}

		return bn;
	}

}
