/*
 * Android service that, alongside its server calls, listens for device position updates, queues
 * each usable position for upload on one background thread and broadcasts every update to the app.
 * The login and profile methods keep mUser and the SESSIONID preference in step. isLogin needs
 * both, and a reply status of 1000 clears the session through onError. After login the user code
 * travels through mHandler to the push library as an alias, and a timeout reply reposts the same
 * message a minute later. Area lists are cached on external storage with an md5 so an unchanged
 * list is not downloaded again. onCreate wires quavobexDao and quavobexNao before any server call,
 * and only onStartCommand, not binding, starts position updates.
 */
package cn.quavobex;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.quavobex.bean.QuavobexRoot;
import cn.quavobex.exception.BussinessException;
import cn.quavobex.exception.NaoException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.Album;
import cn.quavobex.model.Appraise;
import cn.quavobex.model.Attach;
import cn.quavobex.model.BankCounter;
import cn.quavobex.model.Country;
import cn.quavobex.model.Dictionary;
import cn.quavobex.model.DiscountCard;
import cn.quavobex.model.IdentifyApplyRecord;
import cn.quavobex.model.LocDate;
import cn.quavobex.model.Locator;
import cn.quavobex.model.Order;
import cn.quavobex.model.OrderDetail;
import cn.quavobex.model.OrderServiceProcess;
import cn.quavobex.model.OrderShow;
import cn.quavobex.model.PicAttach;
import cn.quavobex.model.Tourist;
import cn.quavobex.model.User;
import cn.quavobex.model.QuavobexMessage;
import cn.quavobex.view.calendar.DateStatusBinder;

import com.dorladex.base.bean.Case;
import com.dorladex.base.bean.SplitPage;
import com.dorladex.base.service.BaseService;
import com.dorladex.base.thread.AsyncRunnable;
import com.dorladex.base.utils.NDConfigure;
import com.dorladex.base.utils.SharedPreferencesManager;
import com.fenvoto.di.json.DBUtils;
import com.fenvoto.di.json.JSONDeserializer;
import com.fenvoto.di.json.ObjectTreatListener;
import com.qihoo.linker.logcollector.utils.LogCollectorUtility;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bound service that holds the session state (current user, countries, dictionary tree, area
 * arrays) and wraps every server call. Most public methods share one pattern. They act only when
 * the base class's mCurrentRunnable is an AsyncRunnable. They load cached rows from quavobexDao and
 * call onPreExecute so the caller can show them. They fetch through quavobexNao and let
 * ObjectTreatListener callbacks save each parsed object. Then they reread from quavobexDao and call
 * onPostExecute. onFinally runs on every path, and failures go to onError instead of being thrown.
 * Calls run on the caller's thread and wait for the server reply.
 */
public class QuavobexService extends BaseService implements LocationListener{
    
    /**
     * Log tag shared by every Log call here, including the push alias callback and the area-list
     * timing lines.
     */
    private static final String TAG = "QuavobexService";
    
    /**
     * Action of the broadcast sent from onLocationChanged; receivers read the position from the
     * LATITUDE and LONGITUDE double extras.
     */
    private static final String LOCATION_ACTION = "YEEBERSERVICE_LOCATION_ACTION";
    
    /**
     * Local store borrowed from the application in onCreate. Methods read cached rows from it
     * before a request so the caller can show them, ObjectTreatListener callbacks write parsed
     * objects into it, and the same query is run again afterwards to pick up what was saved.
     */
    private QuavobexDao quavobexDao;
    
    /**
     * Network client built in onCreate with this service as its context; each call blocks and
     * returns the raw reply string that the calling method parses with JSONDeserializer.
     */
    private QuavobexNao quavobexNao;
    
    /**
     * Session user, set by login, setUser or autoLogin and set to null by logout. At runtime it
     * may be a Locator or a Tourist, and many methods test or cast that type, so a call made for
     * the other type ends in UnLoginException or a ClassCastException passed to onError.
     */
    private User mUser;
    
    /**
     * Held for callers through setLocators and getLocators; no other method in this class reads or
     * writes it.
     */
    private List<Locator> locators;
    
    /**
     * Starts as an empty list so findCountrise can treat size 0 as not loaded yet; once filled
     * from the store it is reused for the life of the service.
     */
    private List<Country> countries = new ArrayList<Country>();
    
    /**
     * Replaced by getDictionary twice per call, first with the stored tree and then with the tree
     * read again after the server rows are saved; it holds the tree of the last dictionary type
     * requested.
     */
    private Dictionary treeDictionary;
    
    /**
     * The "result" array of the full area list. Non-null means already loaded in this instance,
     * and getAreaList then returns without touching disk or network.
     */
    private JSONArray areaDictionary;
    
    /**
     * Same role as areaDictionary for the level "3" request, filled by getAreaListLevel3 from its
     * own cache files.
     */
    private JSONArray areaDictionary_level3;
    
    /**
     * Assigned only in initLocation; this service is registered on it as the listener and removed
     * again in onDestroy.
     */
    private LocationManager locationManager;
    
    /**
     * Single worker thread for position uploads, so uploadLocation calls never overlap and run in
     * the order the positions arrived.
     */
    private ThreadPoolExecutor locationThread;
    
    //设置jpush标签
    private static final int MSG_SET_ALIAS = 1001;
    
    /**
     * Read once per instance from the ISTOURIST configuration property, false when absent or not
     * "true". It is independent of the runtime type of mUser: getOrderList uses it to pick
     * touristCode or locatorCode, and getSchList and updateSch use it to decide whether mUser
     * replaces the locator passed in.
     */
    private boolean isTourist = Boolean.parseBoolean(NDConfigure.getProperty("ISTOURIST", "false"));
    
    /**
     * Runs before any bind or start request, so the DAO, the network client and the upload
     * executor exist by the time a client can call a method.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Core and maximum size 1 with keep-alive 0 and an unbounded LinkedBlockingQueue: uploads
        // run one at a time, queue without limit, and execute never rejects a task while the
        // executor is running.
        locationThread = new ThreadPoolExecutor(1, 1, 0L,
				TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        // The DAO belongs to the application object, so every service instance shares the same
        // store.
        QuavobexApplication app = (QuavobexApplication) getApplication();
        quavobexDao = app.getQuavobexDao();
        // Gives the DAO a reference back to this service; this must happen before any query the
        // DAO runs on the service's behalf.
        quavobexDao.setQuavobexService(this);
        // Every method that talks to the server goes through this object, so it must be created
        // here before any of them is called.
        quavobexNao = new QuavobexNao(this);
    }
    
    /**
     * Each start request calls initLocation again and registers this same listener once more; a
     * service that is only bound never starts position updates.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, which is the thread whose looper later delivers
        // onLocationChanged, because requestLocationUpdates is called without an explicit looper.
        initLocation();
    	return super.onStartCommand(intent, flags, startId);
    }
    
	/**
	 * Receives each position on the main thread. A usable position is queued for upload on
	 * locationThread so the network call never blocks this callback, and every call ends with the
	 * LOCATION_ACTION broadcast.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "Get the current position \n" + location);
		// A null location gives 0 for both values, which the check below treats as no position.
		double latitude = location == null ? 0d : location.getLatitude();
		double longitude = location == null ? 0d : location.getLongitude();
		Log.d("Location", "Latitude: " +latitude);
		Log.d("Location", "Longitude: " +longitude);
		// Both values must be nonzero to queue an upload; for example latitude 0.0 with longitude
		// 116.4 is broadcast but not uploaded.
		if (latitude != 0 && longitude != 0) {
			// Copied into final locals so the anonymous Runnable can capture them.
			final double lat = latitude;
			final double lng = longitude;
			// uploadLocation blocks on the network, so it runs on the single worker; its boolean
			// result is dropped and no callback reports the outcome.
			locationThread.execute(new Runnable() {
				
				@Override
				public void run() {
					uploadLocation(lat, lng);
				}
			});
		}
		// The broadcast goes out whether or not an upload was queued, so listeners in the app see
		// every position the provider delivers.
		Intent intent = new Intent();
		intent.setAction(LOCATION_ACTION);
		intent.putExtra("LATITUDE", location.getLatitude());
		intent.putExtra("LONGITUDE", location.getLongitude());
		sendBroadcast(intent);
	}
    
	/**
	 * Required by LocationListener; status changes, and the provider enable and disable events
	 * below, are ignored and do not re-register updates.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	
	}
	
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	
	@Override
	public void onProviderDisabled(String provider) {
	
	}
	
	/**
	 * Registers for updates with minimum time 0 and minimum distance 0, so the provider delivers
	 * every position it produces. getProvider returns null only when the device has no such
	 * provider, so a network provider that exists but is switched off is still chosen over GPS.
	 */
	private void initLocation() {
		locationManager = (LocationManager) this.getSystemService(android.content.Context.LOCATION_SERVICE);
		// The network provider wins whenever it exists; GPS is used only when the device has no
		// network provider at all.
		if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, this);
		} else if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this);
		} else {
			// With neither provider present, a short toast tells the user that location is
			// unavailable, and no listener is registered, so onDestroy's removeUpdates has nothing
			// to remove.
			Toast.makeText(this, "无法定位", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Local binder for clients in the same process: getService hands back this instance so they
	 * can call its methods directly, on their own thread.
	 */
	public class QuavobexServiceBinder extends Binder {
        public QuavobexService getService() {
            return QuavobexService.this;
        }
    }
    
    /**
     * Each bind returns a fresh binder object, but every one of them leads to the same service
     * instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        
        return new QuavobexServiceBinder();
    }
    
    /**
     * Updates are removed before the executor shuts down because onLocationChanged calling execute
     * on a shut-down executor would throw RejectedExecutionException.
     */
    @Override
    public void onDestroy() {
		// locationManager is assigned only in initLocation, so it is null when the service was
		// only bound, never started.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		// Uploads already queued still run; then the thread ends.
		locationThread.shutdown();
        super.onDestroy();
    }

	/**
	 * Null before login and after logout; use isLogin to know whether a session exists, since
	 * mUser can be set while SESSIONID is empty.
	 */
	public User getCurrentUser() {
        return mUser;
    }
    
    /**
     * Replaces the session user without touching SESSIONID, so isLogin still depends on a stored
     * session id.
     */
    public void setUser(User user) {
        this.mUser = user;
    }

    public void setLocators(List<Locator> locators) {
        this.locators = locators;
    }
    
    public List<Locator> getLocators() {
        return locators;
    }
    
    public QuavobexDao getQuavobexDao() {
        return quavobexDao;
    }

    /**
     * Exposes the same network client the service uses, for callers that need a request this class
     * does not wrap.
     */
    public QuavobexNao getQuavobexNao() {
        return quavobexNao;
    }
    
    public List<Country> getCountries() {
        return countries;
    }
    
    public Dictionary getTreeDictionary() {
        return treeDictionary;
    }
    
    public JSONArray getAreaDictionary() {
        return areaDictionary;
    }
    
    public JSONArray getAreaDictionary_level3() {
        return areaDictionary_level3;
    }
    
    //检测Sim卡的运营商
    public void requestPhoneCheck() {
    	
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		
    	telephonyManager.getLine1Number();
    	String imsi = telephonyManager.getSubscriberId();
    	System.out.println(imsi);
    	
    	if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46001")) {
			
		}else if (imsi.startsWith("46003")) {
			
		}
    	
    	
    }
    
    /**
     * Turns the status of any parsed reply into an exception; QuavobexRoot, User, Locator, Tourist
     * and Order replies all pass in as Case. Status 0 returns quietly, so code after an onError
     * call runs only on a good reply. Callers wrap this in their try, so the exception reaches the
     * runnable's onError.
     */
    private void onError(Case mCase) throws UnLoginException, NaoException {
        if (mCase.getStatus() != 0) {
            // 1000: 会话失效
            if (mCase.getStatus() == 1000) {
                // Clearing SESSIONID makes isLogin false on the next check even though mUser stays
                // set.
                SharedPreferencesManager.getInstance().put("SESSIONID", "");
                // Status 1000 is the session-expired code named in the comment above; it becomes
                // UnLoginException rather than NaoException so callers can tell the two apart.
                throw new UnLoginException();
            }
            // Any other nonzero status carries the server's own message, for example status 5 with
            // message text M throws NaoException(M).
            throw new NaoException(mCase.getMessage());
        }
    }
    
    /**
     * Registration checks the reply status itself instead of calling onError, so a status of 1000
     * here does not clear SESSIONID. Nothing is stored locally; true means status 0, and any
     * failure, including a reply that is not JSON, goes to the runnable's onError and returns
     * false.
     */
    public boolean registUser(User user) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                asyncRunnable.onPreExecute();
                // Blocking request on the caller's thread; onPreExecute has already run, so the
                // caller's progress display is up while this waits.
                String result = quavobexNao.regist(user);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                // Only the envelope status and message are needed from this reply.
                QuavobexRoot quavobexRoot = jsonDeserializer.deserialize(QuavobexRoot.class,new JSONObject(result));
                if (quavobexRoot.getStatus() != 0) {
                    throw new NaoException(quavobexRoot.getMessage());
                }
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                // Every exception ends here, so registUser never throws to its caller; onFinally
                // still runs after this.
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        } else {
            return false;
        }
    }
    
    /**
     * Two round trips. The login call returns user_code and a cookie, which becomes SESSIONID;
     * then getUserInfo fetches the profile, which a typed listener saves and loadObjectById reads
     * back into the same user object. mUser is set before the second request, so a failure in the
     * profile step leaves mUser and SESSIONID set and isLogin already true.
     */
    public boolean login(final User user) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                asyncRunnable.onPreExecute();
                // The login reply's status is checked directly below, so a status of 1000 here
                // gives NaoException without clearing SESSIONID.
                String result = quavobexNao.login(user);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot = jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                if (quavobexRoot.getStatus() != 0) {
                    throw new NaoException(quavobexRoot.getMessage());
                }
                // From here resultObject is the inner result object; getString throws
                // JSONException when user_code or cookie is missing, and the catch turns that into
                // onError and false.
                resultObject = resultObject.getJSONObject("result");
                user.setUserCode(resultObject.getString("user_code"));
                // A status of 0 with an empty cookie still fails the login, and SESSIONID is left
                // as it was.
                if (TextUtils.isEmpty(resultObject.getString("cookie"))) {
                    throw new UnLoginException("登录失败");
                }
                // isLogin reads this value back, so from this line on a session exists as soon as
                // mUser is set.
                SharedPreferencesManager.getInstance().put("SESSIONID", resultObject.getString("cookie"));
                // Fills the caller's user object from any row already stored under its id before
                // the profile is fetched.
                quavobexDao.loadObjectById(user);
                
                // Set before the profile request so the typed branch below can test the runtime
                // type of the user.
                mUser = user;
                // Second request of the login; it runs after SESSIONID is stored above.
                result  = quavobexNao.getUserInfo();
                jsonDeserializer = new JSONDeserializer();
                resultObject = new JSONObject(result);
                if (mUser instanceof Locator) {
                    // The profile is copied under the key for the user type so the deserializer
                    // builds that typed object inside QuavobexRoot and the listener below saves it.
                    resultObject.put("locator", resultObject.get("result"));
                    jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<Locator>() {
                        @Override
                        public String getSimpleClassName() {
                            return Locator.class.getSimpleName();
                        }

                        @Override
                        public void treatObject(Locator object) {
                            quavobexDao.saveOrUpdate(object);
                        }
                    });
                } else if (mUser instanceof Tourist) {
                    resultObject.put("tourist", resultObject.get("result"));
                    jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<Tourist>() {
                        @Override
                        public String getSimpleClassName() {
                            return Tourist.class.getSimpleName();
                        }

                        @Override
                        public void treatObject(Tourist object) {
                            quavobexDao.saveOrUpdate(object);
                        }
                    });
                }
                // This second parse of the profile reply is what fires the typed listener, so the
                // profile is saved before loadObjectById below reads it back; a user that is
                // neither Locator nor Tourist gets no listener and nothing is saved.
                quavobexRoot = jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                // Reloads mUser, which is the caller's user object, from the row just saved.
                quavobexDao.loadObjectById(mUser);
                //设置jpush的标签
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, mUser.getUserCode()));
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        } else {
            return false;
        }
    }
    
    /**
     * 获取认证信息 
     * @param type 认证类型 1:身份证 2:其他证件
     */
    public boolean getIdentifyInfo(int type) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                // Login is checked before onPreExecute, so a call without a session goes straight
                // to onError and onFinally with no pre-execute step.
                if (!isLogin()) {
                    throw new UnLoginException();
                }
                // Newest record of this type for mUser: rows linked by userCode, filtered on type
                // with the number bound as its decimal string (type 2 binds "2"), highest id
                // first.
                List<IdentifyApplyRecord> identifyApplyRecords = quavobexDao.findAssociateObjects(
                        IdentifyApplyRecord.class, mUser, "userCode" ,
                        new String[] { "and type = ?" },  
                        new String[] { new StringBuilder().append(type).toString() },
                        "order by id desc" , 0, 0);
                // With no stored record the slot below is set to null, which clears any record
                // left there by an earlier call.
                IdentifyApplyRecord record = null;
                if (identifyApplyRecords.size() > 0) {
                    record = identifyApplyRecords.get(0);
                }
                // Type 1 fills the ID-card slot and every other value the other-document slot,
                // matching the 1 and 2 listed in the javadoc.
                if (type == 1) {
                    mUser.setIdRecord(record);
                } else {
                    mUser.setOtherRecord(record);
                }
                // Images are attached only when a record exists, in picOrder order.
                if (record != null) {
                    List<PicAttach> attachs = quavobexDao.findAssociateObjects(PicAttach.class, record , "recordId" , null , null , "order by picOrder" , 0 , 0);
                    record.setAttachs(attachs);
                }
                
                // Pre-execute runs after the cached record is on mUser, so the caller can show it
                // while the request is in flight.
                asyncRunnable.onPreExecute();
                String result = quavobexNao.getIdentifyInfo(mUser.getUserCode(), type);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot = jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                // A nonzero status stops here, before any listener is registered, so a failed
                // reply saves nothing.
                onError(quavobexRoot);
                // The result object is copied under idRecord so parsing the reply as a User builds
                // an IdentifyApplyRecord, and any PicAttach objects inside it, and the two
                // listeners below save each one.
                resultObject.put("idRecord", resultObject.getJSONObject("result"));
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<IdentifyApplyRecord>() {
                    @Override
                    public String getSimpleClassName() {
                        return IdentifyApplyRecord.class.getSimpleName();
                    }
                    @Override
                    public void treatObject(IdentifyApplyRecord object) {
                        quavobexDao.saveOrUpdate(object);
                    }
                });
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<PicAttach>() {
                    @Override
                    public String getSimpleClassName() {
                        return PicAttach.class.getSimpleName();
                    }
                    @Override
                    public void treatObject(PicAttach object) {
                        quavobexDao.saveOrUpdate(object);
                    }
                });
                // The parsed User is checked only for its status; the new data reaches mUser
                // through the store queries that follow.
                User user = jsonDeserializer.deserialize(User.class, resultObject);
                onError(user);
                // Same query as before the request, now returning the rows just saved, so mUser
                // ends with the newest record of this type.
                identifyApplyRecords = quavobexDao.findAssociateObjects(
                        IdentifyApplyRecord.class, mUser, "userCode" ,
                        new String[] { "and type = ?" },  
                        new String[] { new StringBuilder().append(type).toString() },
                        "order by id desc" , 0, 0);
                record = null;
                if (identifyApplyRecords.size() > 0) {
                    record = identifyApplyRecords.get(0);
                }
                if (type == 1) {
                    mUser.setIdRecord(record);
                } else {
                    mUser.setOtherRecord(record);
                }
                if (record != null) {
                    List<PicAttach> attachs = quavobexDao.findAssociateObjects(PicAttach.class, record , "recordId" , null , null , "order by picOrder" , 0 , 0);
                    record.setAttachs(attachs);
                }
                asyncRunnable.onPostExecute();
                // The result is false on every path of this method, so callers learn the outcome
                // from the runnable callbacks and from mUser.
                return false;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        } else {
            return false;
        }
    }
    
    /**
     * Uploads the images for one document type and checks only the reply status; nothing is stored
     * locally and the result is false on every path.
     */
    public boolean updateIdentifyInfo(List<PicAttach> picAttachs ,int type) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin()) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                String result = quavobexNao.updateIdentifyInfo(picAttachs, type);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot = jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                asyncRunnable.onPostExecute();
                return false;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        } else {
            return false;
        }
    }
    
    public boolean registTourist(Tourist tourist) {
        
        return false;
    }
    
    /**
     * Has no try, no network call and no onPreExecute, onError or onFinally: countries come only
     * from the store, loaded while the list is empty, and both onPostExecute forms are called, the
     * second with the list.
     */
    public void findCountrise() {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            // An empty store result keeps size 0, so the store is queried again on every call
            // until it returns rows.
            if (countries.size() == 0) {
                countries = quavobexDao.findAssociateObjects(Country.class, null, null);
            }
            // The no-argument callback runs first, then the one that receives the country list.
            asyncRunnable.onPostExecute();
            asyncRunnable.onPostExecute(countries);
        }
    }
    
    /**
     * Paged messages of one type for mUser, matched on toMan and msgType. The offset is
     * currentPage times pageSize, so page 2 with size 10 skips 20 rows; pages therefore count from
     * 0. Returns the reply's paging, or null on any failure.
     */
    public SplitPage getMessage(final String msgType,SplitPage splitPage) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin()) {
                    throw new UnLoginException();
                }
                // Cached page for this type, put on mUser before onPreExecute so the caller can
                // show it.
                List<QuavobexMessage> quavobexMessages = this.quavobexDao.findAssociateObjects(QuavobexMessage.class, mUser, "toMan", new String[] { "and msgType = ?" }, new String[] {msgType}, null, splitPage.getCurrentPage() * splitPage.getPageSize(), splitPage.getPageSize());
                mUser.setQuavobexMessages(quavobexMessages);
                
                asyncRunnable.onPreExecute();
                String result = quavobexNao.getMessage(msgType, splitPage);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                QuavobexRoot quavobexRoot = jsonDeserializer.deserialize(QuavobexRoot.class, new JSONObject(result));
                // The listener is registered after the QuavobexRoot parse, so that pass saves
                // nothing; only the parse into mUser below triggers it.
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<QuavobexMessage>() {

                    @Override
                    public void treatObject(QuavobexMessage object) {
                        // Each message is tagged with the requested type and that column is added
                        // to what is saved, because the reread below filters on msgType.
                        object.setMsgType(msgType);
                        object.addPersitentColumns("msgType");
                        quavobexDao.saveOrUpdate(object);
                    }

                    @Override
                    public String getSimpleClassName() {
                        return QuavobexMessage.class.getSimpleName();
                    }
                });
                // Checked after the listener is set up but before anything is parsed into mUser,
                // so a failed reply saves no message.
                onError(quavobexRoot);
                
                //反序列化处理页面数据
                JSONObject resultObject = quavobexRoot.getResult().getJsonObject();
                // A fresh wrapper holding only the list under quavobexMessages, so parsing into
                // the existing mUser fills that one property and fires the listener once per
                // message.
                JSONObject livingObject = new JSONObject();
                livingObject.put("quavobexMessages", resultObject.get("list"));
                // The cast follows mUser's runtime type; a user that is neither Tourist nor
                // Locator fails the cast and ends in onError.
                if (mUser instanceof Tourist) {
                    jsonDeserializer.deserialize(Tourist.class, (Tourist)mUser, livingObject);
                } else {
                    jsonDeserializer.deserialize(Locator.class, (Locator)mUser, livingObject);
                }
                
                // Same paged query as before the request, now including the messages just saved.
                quavobexMessages = this.quavobexDao.findAssociateObjects(QuavobexMessage.class, mUser, "toMan", new String[] { "and msgType = ?" }, new String[] {msgType}, null, splitPage.getCurrentPage() * splitPage.getPageSize(), splitPage.getPageSize());
                mUser.setQuavobexMessages(quavobexMessages);
                
                asyncRunnable.onPostExecute();
                // Paging comes from the reply, not from the splitPage passed in.
                return quavobexRoot.getResult().getSplitPage();
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return null;
            } finally {
                asyncRunnable.onFinally();
            }
        } else {
            return null;
        }
    }
    
    /**
     * Sends mUser's current fields to the server; the caller edits mUser before calling.
     */
    public void editUserInfo() {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin()) {
                    throw new UnLoginException();
                }
                // Saved locally before the request, so the local row keeps the edit even when the
                // server later rejects it.
                quavobexDao.saveOrUpdate(mUser);
                asyncRunnable.onPreExecute();
                String result = quavobexNao.editUserInfo(mUser);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot = jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                asyncRunnable.onPostExecute();
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
            } finally {
                asyncRunnable.onFinally();
            }
        }
    }
    
    /**
     * Runs without an AsyncRunnable and reports nothing. SESSIONID and mUser are cleared only
     * after quavobexNao.logout returns normally; when no session exists or the request throws one
     * of the listed exceptions, the trace is printed and the session stays as it was.
     */
    public void logout() {
        try {
            if (!isLogin()) {
                throw new UnLoginException();
            }
            // Sent while SESSIONID is still stored, since the clearing comes after.
            quavobexNao.logout();
            SharedPreferencesManager.getInstance().put("SESSIONID", "");
            mUser = null;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UnLoginException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (NaoException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Needs both a user object and a non-empty SESSIONID; onError's status 1000 clears only the
     * id, which turns this false while mUser is still set.
     */
    public boolean isLogin() {
        return mUser != null && !TextUtils.isEmpty(SharedPreferencesManager
                .getInstance().getString("SESSIONID"));
    }
    
    /**
     * Takes the user from the store with no request and no SESSIONID check, so isLogin becomes
     * true only if a session id is already stored.
     */
    public void autoLogin() {
        mUser = quavobexDao.autoLogin();
    }
    
    /**
     * Refreshes the profile of the logged-in user, the same way as login's second step: the result
     * goes under locator or tourist by mUser's type, the typed listener saves it, and mUser is
     * reloaded from the store.
     */
    public void loadBaseInfo() {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin()) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                String result = quavobexNao.getUserInfo();
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot = jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                if (mUser instanceof Locator) {
                    resultObject.put("locator", resultObject.get("result"));
                    jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<Locator>() {
                        @Override
                        public String getSimpleClassName() {
                            return Locator.class.getSimpleName();
                        }

                        @Override
                        public void treatObject(Locator object) {
                            quavobexDao.saveOrUpdate(object);
                        }
                    });
                } else if (mUser instanceof Tourist) {
                    resultObject.put("tourist", resultObject.get("result"));
                    jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<Tourist>() {
                        @Override
                        public String getSimpleClassName() {
                            return Tourist.class.getSimpleName();
                        }

                        @Override
                        public void treatObject(Tourist object) {
                            quavobexDao.saveOrUpdate(object);
                        }
                    });
                }
                // Second parse of the same reply; the typed listeners are registered only now, so
                // this is the parse that saves the profile.
                quavobexRoot = jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                // Reads the saved profile back into mUser.
                quavobexDao.loadObjectById(mUser);
                // Checks the status of the second parse after the reload.
                onError(quavobexRoot);
                asyncRunnable.onPostExecute();
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
            } finally {
                asyncRunnable.onFinally();
            }
        }
    }
    
    /**
     * Schedule days of one locator for a month. ym is used as a LIKE prefix, so a value such as
     * the year and month joined by a dash matches every schDate starting with it. Login is not
     * required, and the cached days go to the caller before the request.
     */
    public void getSchList(Locator mLocator,String ym) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
            	// When the configuration says tourist, the locator passed in is used; otherwise a
            	// Locator mUser replaces it, and any other mUser leaves the argument in place.
            	if(isTourist){
            		Log.d(TAG, "isTourist:"+isTourist);
            	} else if (mUser instanceof Locator) {
                    mLocator = (Locator)mUser;
                }
                // Cached days for the month are put on the locator before onPreExecute.
                mLocator.setLocDates(quavobexDao.findAssociateObjects(LocDate.class, mLocator, "userCode", new String[]{"and schDate like ?"}, new String[]{ym+"%"}));
                asyncRunnable.onPreExecute();
                String result = quavobexNao.getSchList(mLocator.getUserCode(), ym);
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Calendar gc = Calendar.getInstance();
                gc.add(Calendar.MONTH, -1);
                gc.set(Calendar.DATE, 1);
                String firstDay = sdf.format(gc.getTime());
                System.out.println("-----1------firstDay:" + firstDay);
                gc = Calendar.getInstance();         
                gc.set(Calendar.DAY_OF_MONTH, 0);
                sdf.format(gc.getTime());  
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                // The result array is copied under locDates so parsing the reply as a Locator
                // builds one LocDate per entry and fires the listener below.
                resultObject.put("locDates", resultObject.getJSONArray("result"));
                mLocator.getUserCode();
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<LocDate>() {
                    @Override
                    public String getSimpleClassName() {
                        return LocDate.class.getSimpleName();
                    }

                    @Override
                    public void treatObject(LocDate object) {
                        try {
                            // Keeps only the text before the first space, so a value with a time
                            // part is stored as its date part and the LIKE prefix still matches;
                            // an exception for one entry, for example a null schDate, is printed
                            // and skips only that entry's save.
                            object.setSchDate(object.getSchDate().split(" ")[0]);
                            object.addPersitentColumns("schDate");
                            quavobexDao.saveOrUpdate(object);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The temporary Locator is only checked for status; data reaches mLocator through
                // the store query below.
                Locator temp_mLocator = jsonDeserializer.deserialize(Locator.class, resultObject);
                onError(temp_mLocator);
                // Same month query as before, now including the days just saved.
                mLocator.setLocDates(quavobexDao.findAssociateObjects(LocDate.class, mLocator, "userCode", new String[]{"and schDate like ?"}, new String[]{ym+"%"}));
                asyncRunnable.onPostExecute();
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
            } finally {
                asyncRunnable.onFinally();
            }
        }
    }
    
    /**
     * Sends the date and status of every map entry as two comma-joined strings built in the same
     * iteration, so the nth date pairs with the nth status. Login is required.
     */
    public void updateSch(Locator mLocator,Map<String,DateStatusBinder> stringDateMap) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin()) {
                    throw new UnLoginException();
                }
                if(isTourist){
            		Log.d(TAG, "isTourist:"+isTourist);
            	} else if (mUser instanceof Locator) {
                    mLocator = (Locator)mUser;
                }
                // Runs before the empty-map test, so an empty map still gets onPreExecute and
                // onFinally but no onPostExecute.
                asyncRunnable.onPreExecute();
                String result = null;
                StringBuilder schDateSB = new StringBuilder();
                StringBuilder statusSB = new StringBuilder();
                // Each append adds a leading comma; for two entries the builders hold ",d1,d2" and
                // ",s1,s2".
                for(String key : stringDateMap.keySet()){
                	DateStatusBinder binder = stringDateMap.get(key);
                	schDateSB.append(","+binder.getBinderSchDate());
                	statusSB.append(","+binder.getBinderDateStatus());
                }
                // An empty map sends no request at all.
                if(schDateSB.length() > 0){
                	// substring(1) drops the first comma, so the request carries "d1,d2" and
                	// "s1,s2".
                	result = quavobexNao.updateSch(mLocator.getUserCode(), schDateSB.substring(1), statusSB.substring(1));
                	JSONDeserializer jsonDeserializer = new JSONDeserializer();
                	JSONObject resultObject = new JSONObject(result);
                	QuavobexRoot quavobexRoot = jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                	onError(quavobexRoot);
                	asyncRunnable.onPostExecute();
                }
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
            } finally {
                asyncRunnable.onFinally();
            }
        }
    }

    /**
     * Paged orders of mUser, newest first, with caller-supplied extra conditions and their
     * parameters used both locally and, in part, as the state sent to the server. Returns the
     * reply's paging, or null on failure or when no AsyncRunnable is current.
     */
    public SplitPage getOrderList(String[] expresssions, String[] selectPara,
            SplitPage splitPage) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin()) {
                    throw new UnLoginException();
                }
                // The link column follows the configuration, not mUser's type: touristCode when it
                // says tourist, locatorCode otherwise.
                String type = "touristCode";
                if (!isTourist) {
                    type = "locatorCode";
                }
                // Offset is currentPage times pageSize, so page 1 with size 20 skips 20 rows.
                List<Order> orders = quavobexDao.findAssociateObjects(Order.class,
                        mUser, type, expresssions, selectPara,
                        "order by id desc" ,
                        splitPage.getCurrentPage() * splitPage.getPageSize(),
                        splitPage.getPageSize() );
                mUser.setMyOrders(orders);
                // Details are loaded with one query per order.
                for (Order order : orders) {
                    List<OrderDetail> orderDetails = quavobexDao.findAssociateObjects(OrderDetail.class, order, "orderId");
                    order.setOrderDetails(orderDetails);
                }
                asyncRunnable.onPreExecute();
                String state = null;
                // One parameter is sent as is, two are joined as "a,b", and any other count sends
                // no state.
                if (selectPara != null) {
                    if (selectPara.length == 1) {
                        state = selectPara[0];
                    } else if (selectPara.length == 2) {
                        state = new StringBuilder().append(selectPara[0]).append(",").append(selectPara[1]).toString();
                    }
                }
                // Third argument: null when there are no parameters, "1" when the first parameter
                // is "999", otherwise null; for example {"999"} sends state "999" and "1".
                String result = quavobexNao.getOrderList(splitPage, state,selectPara == null || selectPara.length == 0? null : "999".equals(selectPara[0])?"1":null);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot = jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                // The list is copied under myOrders so parsing as a User creates every Order and
                // OrderDetail and fires both savers.
                resultObject.put("myOrders", resultObject.getJSONObject("result").getJSONArray("list"));
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<Order>() {
                    @Override
                    public String getSimpleClassName() {
                        return Order.class.getSimpleName();
                    }

                    @Override
                    public void treatObject(Order object) {
                        quavobexDao.saveOrUpdate(object);
                    }
                });
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<OrderDetail>() {
                    @Override
                    public String getSimpleClassName() {
                        return OrderDetail.class.getSimpleName();
                    }

                    @Override
                    public void treatObject(OrderDetail object) {
                        quavobexDao.saveOrUpdate(object);
                    }
                });
                // The parsed User carries the paging returned at the end; the orders themselves
                // reach mUser through the reread below.
                User user = jsonDeserializer.deserialize(User.class, resultObject);
                onError(user);
                orders = quavobexDao.findAssociateObjects(Order.class,
                        mUser, type, expresssions, selectPara,
                        "order by id desc" ,
                        splitPage.getCurrentPage() * splitPage.getPageSize(),
                        splitPage.getPageSize() );
                mUser.setMyOrders(orders);
                for (Order order : orders) {
                    List<OrderDetail> orderDetails = quavobexDao.findAssociateObjects(OrderDetail.class, order, "orderId");
                    order.setOrderDetails(orderDetails);
                }
                asyncRunnable.onPostExecute();
                // Paging comes from the second parse of the same reply.
                return user.getResult().getSplitPage();
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return null;
    }
    
    /**
     * Hot guides, shown from the store before the request and again after the server list is
     * saved. Login is not required. The list is put on mUser when it is a Tourist, otherwise on a
     * new Tourist that only carries it to the callbacks.
     */
    public SplitPage getRecommendGuideList(SplitPage splitPage) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                Tourist tempTourist = null;
                String orderBy = null;
                // Maps the server field in the order-by clause to the local field: "order by",
                // "asc" and "desc" are removed and the rest trimmed to get the serialized name,
                // DBUtils gives the Locator field for it, and that name is swapped into the
                // clause. For example "order by price desc" gives the name price, and if the field
                // is guidePrice the clause becomes "order by guidePrice desc".
                if (splitPage.getProperty() != null && !TextUtils.isEmpty(splitPage.getProperty().getOrderBy())) {
                    Class<Locator> userClass = Locator.class;
                    orderBy = splitPage.getProperty().getOrderBy();
                    String fieldName = DBUtils.getFieldNameBySerializedName(userClass,orderBy.replace("order by", "").replace("asc", "").replace("desc", "").trim());
                    orderBy = orderBy.replace(orderBy.replace("order by", "").replace("asc", "").replace("desc", "").trim(), fieldName);
                }
                // A logged-in Tourist gets the list on its own object; otherwise a new Tourist
                // carries it.
                if (mUser != null && mUser instanceof Tourist) {
                    tempTourist = (Tourist)mUser;
                } else {
                    tempTourist = new Tourist();
                }
                // Only hot guides that are not deleted, not locked and have identity set; without
                // a mapped order the rows come in userCode ascending order.
                tempTourist.setRecommendGuideLocators(quavobexDao.findAssociateObjects(Locator.class, null, null, new String[] { "and isHot=1","and bdelete = 0" , "and lock = 0","and bidentity = 1" }, null , orderBy == null ? "order by userCode asc" : orderBy, splitPage.getCurrentPage() * splitPage.getPageSize(), splitPage.getPageSize()));
                // The holder goes to onPreExecute so the caller can show cached guides while the
                // request runs.
                asyncRunnable.onPreExecute(tempTourist);
                String result = quavobexNao.getRecommendGuideList(splitPage);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                // The list is copied under recommendGuideLocators so parsing as a Tourist builds
                // each Locator and fires the saver.
                resultObject.put("recommendGuideLocators", resultObject.getJSONObject("result").get("list"));
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<Locator>() {
                    @Override
                    public String getSimpleClassName() {
                        return Locator.class.getSimpleName();
                    }

                    @Override
                    public void treatObject(Locator object) {
                        quavobexDao.saveOrUpdate(object);
                    }
                });
                Tourist resultTourist = jsonDeserializer.deserialize(Tourist.class, resultObject);
                onError(resultTourist);
                // The reply's paging is what this method returns.
                SplitPage result_splitPage = resultTourist.getResult().getSplitPage();
                if (result_splitPage.getProperty() != null && !TextUtils.isEmpty(result_splitPage.getProperty().getOrderBy())) {
                    Class<Locator> userClass = Locator.class;
                    orderBy = result_splitPage.getProperty().getOrderBy();
                    String fieldName = DBUtils.getFieldNameBySerializedName(userClass,orderBy.replace("order by", "").replace("asc", "").replace("desc", "").trim());
                    orderBy = orderBy.replace(orderBy.replace("order by", "").replace("asc", "").replace("desc", "").trim(), fieldName);
                }
                // The reread uses the request's page numbers with the order-by from the reply when
                // it has one, or else the one mapped from the request.
                tempTourist.setRecommendGuideLocators(quavobexDao.findAssociateObjects(Locator.class, null, null, new String[] { "and isHot=1","and bdelete = 0" , "and lock = 0","and bidentity = 1" }, null , orderBy == null ? "order by userCode asc" : orderBy, splitPage.getCurrentPage() * splitPage.getPageSize(), splitPage.getPageSize()));
                asyncRunnable.onPostExecute(tempTourist);
                return result_splitPage;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return null;
    }
    
    /**
     * Guide search: like getRecommendGuideList without the hot filter. map narrows the local
     * query, parameters go to the server, and a key_word parameter, if present, is stored on every
     * saved guide. Returns the reply's paging or null.
     */
    public SplitPage getGuideList(SplitPage splitPage,Map<String,String> map,List<BasicNameValuePair> parameters) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                BasicNameValuePair nameValuepair = null;
                // Only the first key_word parameter counts; the loop stops at it.
                for (BasicNameValuePair basicNameValuePair : parameters) {
                    if ("key_word".equals(basicNameValuePair.getName())) {
                        nameValuepair = basicNameValuePair;
                        break;
                    }
                }
                final BasicNameValuePair finalKeyNameValue = nameValuepair;
                Tourist tempTourist = null;
                String orderBy = null;
                if (splitPage.getProperty() != null && !TextUtils.isEmpty(splitPage.getProperty().getOrderBy())) {
                    Class<Locator> userClass = Locator.class;
                    orderBy = splitPage.getProperty().getOrderBy();
                    String fieldName = DBUtils.getFieldNameBySerializedName(userClass,orderBy.replace("order by", "").replace("asc", "").replace("desc", "").trim());
                    orderBy = orderBy.replace(orderBy.replace("order by", "").replace("asc", "").replace("desc", "").trim(), fieldName);
                }
                if (mUser != null && mUser instanceof Tourist) {
                    tempTourist = (Tourist)mUser;
                } else {
                    tempTourist = new Tourist();
                }
                // The local query adds the caller's map to the fixed conditions for deleted,
                // locked and identity.
                tempTourist.setLocators(quavobexDao.findAssociateObjects(Locator.class, null, null,map, new String[] {"and bdelete = 0" , "and lock = 0","and bidentity = 1" }, null , orderBy == null ? "order by userCode asc" : orderBy, splitPage.getCurrentPage() * splitPage.getPageSize(), splitPage.getPageSize()));
                asyncRunnable.onPreExecute(tempTourist);
                // The server gets the raw parameters, while the local query gets map, so the
                // caller fills both for the same search.
                String result = quavobexNao.getGuideList(splitPage,parameters);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                resultObject.put("locators", resultObject.getJSONObject("result").getJSONArray("list"));
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<Locator>() {
                    @Override
                    public String getSimpleClassName() {
                        return Locator.class.getSimpleName();
                    }

                    @Override
                    public void treatObject(Locator object) {
                        // With a key word, each saved guide records it in keyWord and that column
                        // is added to what is written; without one, keyWord is left as parsed.
                        if (finalKeyNameValue != null) {
                            object.setKeyWord(finalKeyNameValue.getValue());
                            object.addPersitentColumns("keyWord");
                        }
                        quavobexDao.saveOrUpdate(object);
                    }
                });
                // Parsing into a new Tourist saves the guides; tempTourist is filled only by the
                // reread below.
                Tourist resultTourist = jsonDeserializer.deserialize(Tourist.class, resultObject);
                onError(resultTourist);
                SplitPage result_splitPage = resultTourist.getResult().getSplitPage();
                if (result_splitPage.getProperty() != null && !TextUtils.isEmpty(result_splitPage.getProperty().getOrderBy())) {
                    Class<Locator> userClass = Locator.class;
                    orderBy = result_splitPage.getProperty().getOrderBy();
                    String fieldName = DBUtils.getFieldNameBySerializedName(userClass,orderBy.replace("order by", "").replace("asc", "").replace("desc", "").trim());
                    orderBy = orderBy.replace(orderBy.replace("order by", "").replace("asc", "").replace("desc", "").trim(), fieldName);
                }
                tempTourist.setLocators(quavobexDao.findAssociateObjects(Locator.class, null, null,map, new String[] {"and bdelete = 0" , "and lock = 0","and bidentity = 1" }, null , orderBy == null ? "order by userCode asc" : orderBy, splitPage.getCurrentPage() * splitPage.getPageSize(), splitPage.getPageSize()));
                asyncRunnable.onPostExecute(tempTourist);
                return result_splitPage;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return null;
    }
    
    /**
     * Works without login. The reply's result is moved under "locator" and the listener is
     * registered before the QuavobexRoot parse, so the guide is saved during that parse, before the
     * status check; then the caller's locator is reloaded from the store.
     */
    public void getGuideInfo(Locator locator) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                // Loads what is stored for this guide into the caller's object before the request,
                // so onPreExecute can show it.
                quavobexDao.loadObjectById(locator);
                asyncRunnable.onPreExecute();
                String result = quavobexNao.getGuideInfo(locator);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                // opt returns null when result is missing, and org.json's put with a null value
                // removes the key, so no locator is built or saved.
                resultObject.put("locator", resultObject.opt("result"));
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<Locator>() {
                    @Override
                    public String getSimpleClassName() {
                        return Locator.class.getSimpleName();
                    }

                    @Override
                    public void treatObject(Locator object) {
                        quavobexDao.saveOrUpdate(object);
                    }
                });
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                // Reloads the caller's locator from the row saved during the parse.
                quavobexDao.loadObjectById(locator);
                asyncRunnable.onPostExecute();
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
            } finally {
                asyncRunnable.onFinally();
            }
        }
    }
    
    /**
     * Creates an order from the pending order held on a logged-in Tourist, for the given guide and
     * time range; the server's order_info, with its details, is saved locally and replaces the
     * pending order on mUser. True only after a status 0 reply.
     */
    public boolean createOrder(Locator locator,String startTime,String endTime) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                // A Locator mUser is rejected with UnLoginException as well, even though a session
                // exists.
                if (!isLogin() || !(mUser instanceof Tourist)) {
                    throw new UnLoginException();
                }
                Tourist tourist = (Tourist)mUser;
                asyncRunnable.onPreExecute();
                // The pending order held on the tourist is sent together with the guide and the
                // time range.
                String result = quavobexNao.createOrder(locator,tourist.getCreateOrder(),startTime,endTime);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                // order_info is copied under createOrder so parsing as a Tourist builds the Order
                // and its OrderDetails and the two listeners save each one.
                resultObject.put("createOrder", resultObject.getJSONObject("result").get("order_info"));
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<Order>() {
                    @Override
                    public String getSimpleClassName() {
                        return Order.class.getSimpleName();
                    }
                    @Override
                    public void treatObject(Order object) {
                        quavobexDao.saveOrUpdate(object);
                    }
                });
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<OrderDetail>() {
                    @Override
                    public String getSimpleClassName() {
                        return OrderDetail.class.getSimpleName();
                    }

                    @Override
                    public void treatObject(OrderDetail object) {
                        quavobexDao.saveOrUpdate(object);
                    }
                });
                // The variable is reused for the parsed reply; its createOrder then replaces the
                // pending order on mUser.
                tourist = jsonDeserializer.deserialize(Tourist.class, resultObject);
                onError(tourist);
                ((Tourist) mUser).setCreateOrder(tourist.getCreateOrder());
                if (tourist.getStatus() != 0) {
                    return false;
                }
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false ;
    }
    
	/**
	 * Price quote: the reply's result is parsed as a Tourist's createOrder, put on mUser and
	 * returned, and nothing is saved since no listener is registered. Needs login, and the cast
	 * expects a Tourist, so any other mUser ends in onError. Returns null on failure.
	 */
	public Order getOrderMoney(Locator locator, String startTime, String endTime) {
		if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
			AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
			try {
				if (!isLogin()) {
					throw new UnLoginException();
				}
				asyncRunnable.onPreExecute();
				String result = quavobexNao.getOrderMoney(locator, startTime,
						endTime);
				JSONDeserializer jsonDeserializer = new JSONDeserializer();
				JSONObject resultObject = new JSONObject(result);
				
				QuavobexRoot quavobexRoot = jsonDeserializer.deserialize(
						QuavobexRoot.class, resultObject);
				onError(quavobexRoot);
				
				// Copying result under createOrder is what lets the Tourist parse build the quoted
				// Order.
				resultObject.put("createOrder",
						resultObject.get("result"));
				Tourist tourist = jsonDeserializer.deserialize(Tourist.class,
						resultObject);
				onError(tourist);
				((Tourist) mUser).setCreateOrder(tourist
						.getCreateOrder());
				asyncRunnable.onPostExecute();
				// The returned order is the same object now held on mUser.
				return tourist.getCreateOrder();
			} catch (Exception e) {
				asyncRunnable.onError(e);
				e.printStackTrace();
			} finally {
				asyncRunnable.onFinally();
			}
		}
		return null;
	}
    
    /**
     * Reviews written by tourists about this guide: rows linked by toUserCode with appraiseType
     * equal to the tourist type key, newest first and paged. Login is not required. Returns the
     * reply's paging or null.
     */
    public SplitPage getGuideReciveReviewList(Locator locator,SplitPage splitPage) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                String expressions[] = new String[] { "and appraiseType = ?" };
                // The type key is bound as its string form.
                String selectPara[] = new String[] {Appraise.Type.type_tourist.getKey().toString()};
                locator.setAppraises(quavobexDao.findAssociateObjects(Appraise.class, locator, "toUserCode", expressions, selectPara, "order by id desc", splitPage.getCurrentPage() * splitPage.getPageSize(), splitPage.getPageSize()));
                asyncRunnable.onPreExecute();
                // selectPara always holds one element here, so the type key is always sent as the
                // review type.
                String result = quavobexNao.getReviewList(locator, selectPara.length == 0 ? null : selectPara[0],splitPage);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                resultObject.put("appraises", resultObject.getJSONObject("result").getJSONArray("list"));
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<Appraise>() {
                    @Override
                    public String getSimpleClassName() {
                        return Appraise.class.getSimpleName();
                    }

                    @Override
                    public void treatObject(Appraise object) {
                        quavobexDao.saveOrUpdate(object);
                    }
                });
                // Parsing as a User saves every Appraise in the list; the reread then puts the
                // page on the caller's locator.
                User tempUser = jsonDeserializer.deserialize(User.class, resultObject);
                onError(tempUser);
                locator.setAppraises(quavobexDao.findAssociateObjects(Appraise.class, locator, "toUserCode", expressions, selectPara, "order by id desc", splitPage.getCurrentPage() * splitPage.getPageSize(), splitPage.getPageSize()));
                asyncRunnable.onPostExecute();
                return tempUser.getResult().getSplitPage();
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return null;
    }
    
    /**
     * General review list: the caller picks the link column paraKey, the extra conditions and
     * their parameters; the first parameter, when there is one, is also sent to the server as the
     * review type, and each review gets its images by appraiseId. Returns the reply's paging or
     * null.
     */
    public SplitPage getReviewList(User user,String expressions[],String paraKey,String selectPara[],SplitPage splitPage) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                user.setAppraises(quavobexDao.findAssociateObjects(Appraise.class, user, paraKey, expressions, selectPara, "order by id desc", splitPage.getCurrentPage() * splitPage.getPageSize(), splitPage.getPageSize()));
                // Images are loaded with one query per review.
                for (Appraise appraise : user.getAppraises()) {
                    appraise.setImageList(quavobexDao.findAssociateObjects(PicAttach.class, appraise, "appraiseId"));
                }
                asyncRunnable.onPreExecute();
                // An empty parameter array sends no review type.
                String result = quavobexNao.getReviewList(user, selectPara.length == 0 ? null : selectPara[0],splitPage);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                resultObject.put("appraises", resultObject.getJSONObject("result").getJSONArray("list"));
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<Appraise>() {
                    @Override
                    public String getSimpleClassName() {
                        return Appraise.class.getSimpleName();
                    }

                    @Override
                    public void treatObject(Appraise object) {
                        quavobexDao.saveOrUpdate(object);
                    }
                });
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<PicAttach>() {
                    @Override
                    public String getSimpleClassName() {
                        return PicAttach.class.getSimpleName();
                    }

                    @Override
                    public void treatObject(PicAttach object) {
                        quavobexDao.saveOrUpdate(object);
                    }
                });
                User tempUser = jsonDeserializer.deserialize(User.class, resultObject);
                onError(tempUser);
                user.setAppraises(quavobexDao.findAssociateObjects(Appraise.class, user, paraKey, expressions, selectPara, "order by id desc", splitPage.getCurrentPage() * splitPage.getPageSize(), splitPage.getPageSize()));
                for (Appraise appraise : user.getAppraises()) {
                    appraise.setImageList(quavobexDao.findAssociateObjects(PicAttach.class, appraise, "appraiseId"));
                }
                asyncRunnable.onPostExecute();
                return tempUser.getResult().getSplitPage();
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return null;
    }
    
    /**
     * Only a logged-in Locator may accept. After a status 0 reply the order's status becomes
     * Order.Status.SWAITING and the order is saved locally; a nonzero status has already thrown in
     * onError, so the status test below is reached only with 0.
     */
    public boolean acceptOrder(Order order) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin() || !(mUser instanceof Locator)) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                String result = quavobexNao.acceptOrder(order.getId());
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                // The local status is set on the caller's order object and written to the store.
                order.setOrderStatus(Order.Status.SWAITING.getKey());
                quavobexDao.saveOrUpdate(order);
                if (quavobexRoot.getStatus() != 0) {
                    return false;
                }
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    /**
     * Locator only. The order's own reject reason is sent, and after a status 0 reply the local
     * order becomes CANCEL.
     */
    public boolean rejectOrder(Order order) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin() || !(mUser instanceof Locator)) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                // The reason is read from the order, so the caller sets it before calling.
                String result = quavobexNao.rejectOrder(order.getId(), order.getRejectReason());
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                // Rejection shares CANCEL with cancelOrder and terminateService.
                order.setOrderStatus(Order.Status.CANCEL.getKey());
                quavobexDao.saveOrUpdate(order);
                if (quavobexRoot.getStatus() != 0) {
                    return false;
                }
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    /**
     * Tourist only. After a status 0 reply the order is saved as passed in, with no status change.
     */
    public boolean alarmAccept(Order order) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin() || !(mUser instanceof Tourist)) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                String result = quavobexNao.alarmAccept(order.getId());
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                // Saves whatever the caller's order object holds.
                quavobexDao.saveOrUpdate(order);
                if (quavobexRoot.getStatus() != 0) {
                    return false;
                }
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    /**
     * Locator only, and like alarmAccept it saves the order unchanged after a status 0 reply.
     */
    public boolean alarmPay(Order order) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin() || !(mUser instanceof Locator)) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                String result = quavobexNao.alarmPay(order.getId());
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                quavobexDao.saveOrUpdate(order);
                if (quavobexRoot.getStatus() != 0) {
                    return false;
                }
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    /**
     * Tourist only. The order's cancel reason is sent, and after a status 0 reply the local order
     * becomes CANCEL.
     */
    public boolean cancelOrder(Order order) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin() || !(mUser instanceof Tourist)) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                // The reason comes from the order object, so it is set before the call.
                String result = quavobexNao.cancelOrder(order.getId(),order.getCancelReson());
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                // The status is written to the caller's object and then saved.
                order.setOrderStatus(Order.Status.CANCEL.getKey());
                quavobexDao.saveOrUpdate(order);
                if (quavobexRoot.getStatus() != 0) {
                    return false;
                }
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    /**
     * Locator only. After a status 0 reply the local order becomes SERVING.
     */
    public boolean startService(Order order) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin() || !(mUser instanceof Locator)) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                String result = quavobexNao.startService(order.getId());
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                // Only the status field changes before the save.
                order.setOrderStatus(Order.Status.SERVING.getKey());
                quavobexDao.saveOrUpdate(order);
                if (quavobexRoot.getStatus() != 0) {
                    return false;
                }
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    /**
     * Tourist only. The order's terminate reason is sent, and after a status 0 reply the local
     * order becomes CANCEL.
     */
    public boolean terminateService(Order order) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin() || !(mUser instanceof Tourist)) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                String result = quavobexNao.terminateService(order.getId(), order.getTerminateReason());
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                // A terminated service ends in the same CANCEL status as a cancelled order.
                order.setOrderStatus(Order.Status.CANCEL.getKey());
                quavobexDao.saveOrUpdate(order);
                if (quavobexRoot.getStatus() != 0) {
                    return false;
                }
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    
    /**
     * Tourist only. After a status 0 reply the local order becomes CLOSE.
     */
    public boolean endService(Order order) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin() || !(mUser instanceof Tourist)) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                String result = quavobexNao.endService(order.getId());
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                // CLOSE is set only here and in no other method of this class.
                order.setOrderStatus(Order.Status.CLOSE.getKey());
                quavobexDao.saveOrUpdate(order);
                if (quavobexRoot.getStatus() != 0) {
                    return false;
                }
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    /**
     * Dictionary tree for one type: the stored tree is read, the server's entries under parentCode
     * are saved, and the tree is read again. Login is not required.
     */
    public void getDictionary(String parentCode,final String mDictionary) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                // The cached tree is on treeDictionary before onPreExecute, so the caller can show
                // it.
                treeDictionary = quavobexDao.findTreeTypeDictionaryTree(mDictionary);
                asyncRunnable.onPreExecute();
                String result = quavobexNao.getDictionary(parentCode, mDictionary);
                JSONObject resultObject = new JSONObject(result);
                // The result array is copied under children so parsing as a Dictionary builds one
                // child node per entry and the listener saves each.
                resultObject.put("children", resultObject.get("result"));
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<Dictionary>() {
                    @Override
                    public String getSimpleClassName() {
                        return Dictionary.class.getSimpleName();
                    }

                    @Override
                    public void treatObject(Dictionary object) {
                        quavobexDao.saveOrUpdate(object);
                    }
                });
                // The parsed root is not kept; the saved rows matter.
                jsonDeserializer.deserialize(Dictionary.class, resultObject);
                // Read again from the store so treeDictionary includes the entries just saved.
                treeDictionary = quavobexDao.findTreeTypeDictionaryTree(mDictionary);
                asyncRunnable.onPostExecute();
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
            } finally {
                asyncRunnable.onFinally();
            }
        }
    }
    
    /**
     * Loads the full area list once per service instance, using a disk copy checked by its md5.
     * The stored md5 is sent only when both AreaList.txt and AreaList.md5 exist. The server
     * answers with the literal "match" when that copy is current. Otherwise it sends a fresh body
     * whose md5 arrives as response_json_md5 in the header map that quavobexNao fills. onPostExecute
     * fires only when a "result" array is found.
     */
    public void getAreaList() {
    	// Start time for the two timing log lines: one after the request and one at the end.
    	long timestart = System.currentTimeMillis();
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                // Returns inside the try, so onFinally still runs, but neither disk nor network is
                // touched and onPostExecute does not fire again.
                if (areaDictionary != null) {
                    return ;
                }
                // The cache lives in a temp folder from LogCollectorUtility, created on first use.
                File dirFile = LogCollectorUtility.getExternalDir(this, "temp");
                if(!dirFile.exists()){
                	dirFile.mkdirs();
                }
                // Holds the whole reply body of the last good download, not only the result array.
                final File tempFile = new File(dirFile,"AreaList.txt");
                File tempMd5File = new File(dirFile,"AreaList.md5");
                String jsonMd5 = null;
                // Both files must exist; with only one, no md5 is sent and the server is asked for
                // the full list.
                if(tempMd5File.exists() && tempFile.exists()){
                	StringBuffer jsonMd5SB = new StringBuffer();
                     Reader reader = new FileReader(tempMd5File);
                     char[] tempchars = new char[1024];
                     while (-1 != reader.read(tempchars)) {
                         String s = new String(tempchars);
                         jsonMd5SB.append(s);
                     }
                     reader.close();
                     // trim removes surrounding whitespace before the value is sent.
                     jsonMd5 = jsonMd5SB.toString().trim();
                }
                
                // quavobexNao fills this map with reply headers; response_json_md5 is read from it
                // when a new body is cached.
                HashMap<String, String> header = new HashMap<String, String>();
                // Second argument is null here and "3" in getAreaListLevel3, which is the only
                // difference between the two requests.
                String result = quavobexNao.getAreaList(jsonMd5,null,header);
                
                Log.d(TAG, "getAreaList run during:"+(System.currentTimeMillis()-timestart));
                JSONObject resultObject = null;
                // The literal reply "match" means the stored copy is current, so the cached body
                // is parsed instead.
                if("match".equals(result)){
                	StringBuffer sb = new StringBuffer();
                    Reader reader = new FileReader(tempFile);
                    char[] tempchars = new char[1024];
                    while (-1 != reader.read(tempchars)) {
                        String s = new String(tempchars);
                        sb.append(s);
                    }
                    reader.close();
                    // The cached body is parsed the same way as a fresh reply, so the "result"
                    // test below works for both.
                    resultObject = new JSONObject(sb.toString());
                }else{
                	resultObject = new JSONObject(result);
                	// Only a status 0 reply is cached; any other reply is parsed but leaves both
                	// files untouched.
                	if(resultObject.has("status") && resultObject.getInt("status") == 0){
                		Writer mWriter = new FileWriter(tempFile);
                		mWriter.write(result);
                		mWriter.close();
                		Writer mMd5Writer = new FileWriter(tempMd5File);
                		// The md5 file takes the header value, which the next call sends back to
                		// the server.
                		mMd5Writer.write(header.get("response_json_md5"));
                		mMd5Writer.close();
                	}
                }
                
				// A reply without result leaves areaDictionary null, so the next call reads the
				// files and asks the server again.
				if (resultObject != null && resultObject.has("result")) {
					areaDictionary = resultObject.getJSONArray("result");
					asyncRunnable.onPostExecute(areaDictionary);
				}
				// Asks the VM to collect now that the large body strings are no longer referenced.
				System.gc();
			} catch (Exception e) {
				asyncRunnable.onError(e);
				e.printStackTrace();
			} finally {
				asyncRunnable.onFinally();
			}
        	Log.d(TAG, "getAreaList run during:"+(System.currentTimeMillis()-timestart));
        }
    }
    
    /**
     * Same flow as getAreaList with level "3", its own files AreaList3.txt and AreaList3.md5 and
     * its own field, so the two caches live side by side.
     */
    public void getAreaListLevel3() {
    	long timestart = System.currentTimeMillis();
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                // Non-null means already loaded; returns with only onFinally.
                if (areaDictionary_level3 != null) {
                    return ;
                }
                File dirFile = LogCollectorUtility.getExternalDir(this, "temp");
                if(!dirFile.exists()){
                	dirFile.mkdirs();
                }
                final File tempFile = new File(dirFile,"AreaList3.txt");
                File tempMd5File = new File(dirFile,"AreaList3.md5");
                String jsonMd5 = null;
                if(tempMd5File.exists() && tempFile.exists()){
                	StringBuffer jsonMd5SB = new StringBuffer();
                    Reader reader = new FileReader(tempMd5File);
                    char[] tempchars = new char[1024];
                    while (-1 != reader.read(tempchars)) {
                        String s = new String(tempchars);
                        jsonMd5SB.append(s);
                    }
                    reader.close();
                    jsonMd5 = jsonMd5SB.toString().trim();
                }
                
                HashMap<String, String> header = new HashMap<String, String>();
                // "3" selects the level sent to the server; the header map again carries
                // response_json_md5 back.
                String result = quavobexNao.getAreaList(jsonMd5,"3",header);
                
                Log.d(TAG, "getAreaListLevel3 run during:"+(System.currentTimeMillis()-timestart));
                JSONObject resultObject = null;
                if("match".equals(result)){
                	StringBuffer sb = new StringBuffer();
                    Reader reader = new FileReader(tempFile);
                    char[] tempchars = new char[1024];
                    while (-1 != reader.read(tempchars)) {
                        String s = new String(tempchars);
                        sb.append(s);
                    }
                    reader.close();
                    resultObject = new JSONObject(sb.toString());
                }else{
                	resultObject = new JSONObject(result);
                	if(resultObject.has("status") && resultObject.getInt("status") == 0){
                		Writer mWriter = new FileWriter(tempFile);
                		mWriter.write(result);
                		mWriter.close();
                		Writer mMd5Writer = new FileWriter(tempMd5File);
                		mMd5Writer.write(header.get("response_json_md5"));
                		mMd5Writer.close();
                	}
                }
                
                if (resultObject != null && resultObject.has("result")) {
                	areaDictionary_level3 = resultObject.getJSONArray("result");
                    asyncRunnable.onPostExecute(areaDictionary_level3);
                }
                System.gc();
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
            } finally {
                asyncRunnable.onFinally();
            }
        	Log.d(TAG, "getAreaListLevel3 run during:"+(System.currentTimeMillis()-timestart));
        }
    }
    
    /**
     * Any logged-in user; checks only the reply status and stores nothing locally.
     */
    public boolean addReview(Appraise appraise) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin()) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                String result = quavobexNao.addReview(appraise);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                if (quavobexRoot.getStatus() != 0) {
                    return false;
                }
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    /**
     * @param contactType 2: 手机验证码
     */
    public boolean sendValidCode(String codeType,String contactType,String recipient,String areaCode) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                // An empty recipient is rejected before any request only for contactType 2; other
                // types reach the server as given.
                if (TextUtils.isEmpty(recipient) && "2".equals(contactType)) {
                    throw new BussinessException("手机号为空!");
                }
                // The BussinessException above skips this, so a rejected call gets onError and
                // onFinally only.
                asyncRunnable.onPreExecute();
                String result = quavobexNao.sendValidCode(codeType, contactType, recipient, areaCode);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                if (quavobexRoot.getStatus() != 0) {
                    return false;
                }
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    /**
     * Parses the same reply twice as a Locator: first only to check its status, then with result
     * copied under locMoney to build that object, which goes to onPostExecute and is not stored.
     */
    public boolean myMoney(String startTime,String endTime) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin()) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                String result = quavobexNao.myMoney(startTime,endTime);
                
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                // Status check only; this Locator is not used again.
                Locator tempLocator = jsonDeserializer.deserialize(Locator.class, resultObject);
                onError(tempLocator);
                // The copy under locMoney is what makes the second parse fill getLocMoney.
                resultObject.put("locMoney", resultObject.getJSONObject("result"));
                Locator temp_locator = jsonDeserializer.deserialize(Locator.class, resultObject);
                onError(temp_locator);
                if (temp_locator.getStatus() != 0) {
                    return false;
                }
                // The money object is handed to the caller through the callback; the boolean only
                // says it arrived.
                asyncRunnable.onPostExecute(temp_locator.getLocMoney());
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    // 修改密码
    public boolean modifyPwd(String oPwd,String nPwd) {
        // The old and new passwords go to the server as given; nothing local changes.
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin()) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                String result = quavobexNao.modifyPwd(oPwd, nPwd);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                if (quavobexRoot.getStatus() != 0) {
                    return false;
                }
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    // 相册管理
    public boolean uploadPhoto(Album album) {
        // Only a logged-in Locator may upload; nothing is stored locally, and the caller refreshes
        // albums with getGuideAlbum.
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin() || !(mUser instanceof Locator)) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                String result = quavobexNao.uploadPhoto(album);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                if (quavobexRoot.getStatus() != 0) {
                    return false;
                }
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    /**
     * Albums of a guide linked by guideCode, newest first and paged; login is not required. The
     * reply's result is copied under albums and parsed as a Locator to save each Album, then the
     * page is read again. Returns null when the reply has no result wrapper.
     */
    public SplitPage getGuideAlbum(final Locator mLocator,SplitPage splitPage) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                // Offset is currentPage times pageSize, as in the other paged queries.
                mLocator.setAlbums(quavobexDao.findAssociateObjects(Album.class, mLocator, "guideCode", null, null, "order by id desc", splitPage.getCurrentPage() * splitPage.getPageSize(), splitPage.getPageSize()));
                asyncRunnable.onPreExecute();
                String result = quavobexNao.getGuideAlbum(mLocator,splitPage);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                // result is used directly as the album array.
                resultObject.put("albums", resultObject.get("result"));
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<Album>() {
                    @Override
                    public String getSimpleClassName() {
                        return Album.class.getSimpleName();
                    }

                    @Override
                    public void treatObject(Album object) {
                        quavobexDao.saveOrUpdate(object);
                    }
                });
                Locator tempLocator = jsonDeserializer.deserialize(Locator.class, resultObject);
                onError(tempLocator);
                mLocator.setAlbums(quavobexDao.findAssociateObjects(Album.class, mLocator, "guideCode", null, null, "order by id desc", splitPage.getCurrentPage() * splitPage.getPageSize(), splitPage.getPageSize()));
                asyncRunnable.onPostExecute();
                // A reply with no result wrapper gives null instead of a paging object.
                return tempLocator.getResult() == null ? null : tempLocator.getResult().getSplitPage();
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return null;
    }
    
    /**
     * Only a logged-in Locator may delete. After a status 0 reply each album is unlinked locally,
     * not deleted.
     */
    public boolean delPhoto(List<Album> albums) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin() || !(mUser instanceof Locator)) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                String result = quavobexNao.delPhoto(albums);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                if (quavobexRoot.getStatus() != 0) {
                    return false;
                }
                // Clearing guideCode and saving drops each album out of getGuideAlbum's query,
                // which matches on guideCode.
                for (Album album : albums) {
                    album.setGuideCode(null);
                    quavobexDao.saveOrUpdate(album);
                }
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    // 导游自添加文章
    public boolean addArticle(String title,String content) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin() || !(mUser instanceof Locator)) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                String result = quavobexNao.addArticle(title, content);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                if (quavobexRoot.getStatus() != 0) {
                    return false;
                }
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    // 编辑导游简介
    public boolean editGuideDesc(Locator mLocator,String guideDesc) {
        // Only a logged-in Locator. Only the text goes to the server; the local row takes whatever
        // mLocator holds, since guideDesc is not written onto it here.
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin() || !(mUser instanceof Locator)) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                String result = quavobexNao.editGuideDesc(guideDesc);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                if (quavobexRoot.getStatus() != 0) {
                    return false;
                }
                // Saved only after a status 0 reply.
                quavobexDao.saveOrUpdate(mLocator);
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    // 获取导游简介
    public boolean getGuideDesc(Locator mLocator) {
        // No login needed and no listener: the second parse builds the locator inside
        // QuavobexRoot, which is saved explicitly and then reloaded into the caller's mLocator.
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                asyncRunnable.onPreExecute();
                String result = quavobexNao.getGuideDesc(mLocator);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                // Copying result under locator is what makes the second parse fill getLocator.
                resultObject.put("locator", resultObject.get("result"));
                quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                if (quavobexRoot.getStatus() != 0) {
                    return false;
                }
                // Explicit save in place of a listener.
                quavobexDao.saveOrUpdate(quavobexRoot.getLocator());
                quavobexDao.loadObjectById(mLocator);
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }

    // 银行卡管理
    public boolean getBankCard(Object object) {
        // Cards of mUser linked by userCode, newest first, shown before and after the server list
        // is saved; the result is false on every path.
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin()) {
                    throw new UnLoginException();
                }
                // The 0, 0 paging arguments match the other whole-list queries in this class.
                List<BankCounter> bankCounters = quavobexDao.findAssociateObjects(BankCounter.class, mUser, "userCode", null, null, "order by id desc", 0, 0);
                mUser.setBankCounters(bankCounters);
                asyncRunnable.onPreExecute();
                String result = quavobexNao.getBankCard();
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                resultObject.put("bankCounters", resultObject.get("result"));
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<BankCounter>() {
                    @Override
                    public String getSimpleClassName() {
                        return BankCounter.class.getSimpleName();
                    }

                    @Override
                    public void treatObject(BankCounter object) {
                        quavobexDao.saveOrUpdate(object);
                    }
                });
                User tempUser = jsonDeserializer.deserialize(User.class, resultObject);
                onError(tempUser);
                bankCounters = quavobexDao.findAssociateObjects(BankCounter.class, mUser, "userCode", null, null, "order by id desc", 0, 0);
                mUser.setBankCounters(bankCounters);
                asyncRunnable.onPostExecute();
                return false;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    /**
     * Checks only the reply status and stores nothing locally; the result is false on every path.
     */
    public boolean addOrEditBankCard(BankCounter bankCounter) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin()) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                String result = quavobexNao.addOrEditBankCard(bankCounter);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                asyncRunnable.onPostExecute();
                return false;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    /**
     * Forwards the name-value pairs to the server and checks only the status; false on every path.
     */
    public boolean payReturn(List<NameValuePair> pairs) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin()) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                String result = quavobexNao.payReturn(pairs);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                asyncRunnable.onPostExecute();
                return false;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    /**
     * No login check and no local storage: the list is copied under moneyDetails and parsed into a
     * temporary Locator, which goes to onPostExecute. Returns the reply's paging or null.
     */
    public SplitPage myMoneyDetail(SplitPage splitPage,
			String start, String end) {
		if (mCurrentRunnable != null
				&& mCurrentRunnable instanceof AsyncRunnable) {
			AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
			try {
				asyncRunnable.onPreExecute();
				String result = quavobexNao.myMoneyDetail(splitPage, start,
						end);
				JSONDeserializer jsonDeserializer = new JSONDeserializer();
				JSONObject resultObject = new JSONObject(result);
				QuavobexRoot quavobexRoot = jsonDeserializer.deserialize(
						QuavobexRoot.class, resultObject);
				onError(quavobexRoot);
				
				// getJSONObject and getJSONArray throw when result or list is missing, which lands
				// in onError.
				resultObject.put("moneyDetails", resultObject
						.getJSONObject("result").getJSONArray("list"));
				Locator tempLocator = jsonDeserializer.deserialize(
						Locator.class, resultObject);
				onError(tempLocator);
				asyncRunnable.onPostExecute(tempLocator);
				return tempLocator.getResult().getSplitPage();
			} catch (Exception e) {
				asyncRunnable.onError(e);
				e.printStackTrace();
			} finally {
				asyncRunnable.onFinally();
			}
		}
		return null;
	}
    
    /**
     * Process steps of one order linked by orderId, newest first: shown from the store, saved from
     * the reply, then read again into the caller's order.
     */
    public void getOrderServiceProcess(Order order) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                // The four-argument query takes only a link column and an order clause, with no
                // conditions or paging.
                List<OrderServiceProcess> orderServiceProcesses = quavobexDao.findAssociateObjects(OrderServiceProcess.class, order,"orderId","order by id desc");
                order.setOrderServiceProcesses(orderServiceProcesses);
                asyncRunnable.onPreExecute();
                String result = quavobexNao.getOrderServiceProcess(order);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                resultObject.put("orderServiceProcesses", resultObject.get("result"));
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<OrderServiceProcess>() {
                    @Override
                    public String getSimpleClassName() {
                        return OrderServiceProcess.class.getSimpleName();
                    }

                    @Override
                    public void treatObject(OrderServiceProcess object) {
                        quavobexDao.saveOrUpdate(object);
                    }
                });
                Order tempOrder = jsonDeserializer.deserialize(Order.class, resultObject);
                onError(tempOrder);
                orderServiceProcesses = quavobexDao.findAssociateObjects(OrderServiceProcess.class, order,"orderId","order by id desc");
                order.setOrderServiceProcesses(orderServiceProcesses);
                asyncRunnable.onPostExecute();
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
            } finally {
                asyncRunnable.onFinally();
            }
        }
    }
    
    /**
     * Reloads the order and its details from the store, fetches the order, saves the reply through
     * the Order and OrderDetail listeners, and reloads both into the same caller object.
     */
    public void getOrderInfo(final Order order) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                // The stored copy is on the caller's object before onPreExecute.
                quavobexDao.loadObjectById(order);
                order.setOrderDetails(quavobexDao.findAssociateObjects(OrderDetail.class, order, "orderId"));
                asyncRunnable.onPreExecute();
                String result = quavobexNao.getOrderInfo(order);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                resultObject.put("createOrder", resultObject.get("result"));
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<Order>() {
                    @Override
                    public String getSimpleClassName() {
                        return Order.class.getSimpleName();
                    }
                    @Override
                    public void treatObject(Order object) {
                        quavobexDao.saveOrUpdate(object);
                    }
                });
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<OrderDetail>() {
                    @Override
                    public String getSimpleClassName() {
                        return OrderDetail.class.getSimpleName();
                    }

                    @Override
                    public void treatObject(OrderDetail object) {
                        quavobexDao.saveOrUpdate(object);
                    }
                });
                Tourist tempTourist = jsonDeserializer.deserialize(Tourist.class, resultObject);
                onError(tempTourist);
                // The reload picks up the rows saved by the listeners during the Tourist parse.
                quavobexDao.loadObjectById(order);
                order.setOrderDetails(quavobexDao.findAssociateObjects(OrderDetail.class, order, "orderId"));
                asyncRunnable.onPostExecute();
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
            } finally {
                asyncRunnable.onFinally();
            }
        }
    }
    
    /**
     * Works without login: code, phone number, new password and type go to the server as given,
     * and true means a status 0 reply.
     */
    public boolean resetPwd(String code,String phoneNo,String password,String type) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                asyncRunnable.onPreExecute();
                String result = quavobexNao.resetPwd(code, phoneNo, password, type);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                if (quavobexRoot.getStatus() != 0) {
                    return false;
                }
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    /**
     * No login check; the content is sent as is and nothing is stored.
     */
    public boolean feedbackAdd(String content) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                asyncRunnable.onPreExecute();
                String result = quavobexNao.feedbackAdd(content);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                if (quavobexRoot.getStatus() != 0) {
                    return false;
                }
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    /**
     * Logged-in users only; checks the reply status and returns false on every path.
     */
    public boolean payOrderTip(List<NameValuePair> pairs) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin()) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                String result = quavobexNao.payOrderTip(pairs);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                asyncRunnable.onPostExecute();
                return false;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    /**
     * Overload for an OrderShow; any logged-in user may call it, unlike addArticle(String,
     * String), which needs a Locator.
     */
    public boolean addArticle(OrderShow orderShow) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin()) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                String result = quavobexNao.addArticle(orderShow);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                if (quavobexRoot.getStatus() != 0) {
                    return false;
                }
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    /**
     * Articles of the tourist, linked by userCode and paged, with images by articleId. title and
     * the time range go only to the server; the local query is not filtered by them. Returns the
     * reply's paging or null.
     */
    public SplitPage getCustomArticleList(SplitPage splitPage,String title,String startTime,String endTime) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                String orderBy = null;
                // Maps the order-by name to the OrderShow field the same way the guide lists map
                // to Locator fields.
                if (splitPage.getProperty() != null && !TextUtils.isEmpty(splitPage.getProperty().getOrderBy())) {
                    Class<OrderShow> userClass = OrderShow.class;
                    orderBy = splitPage.getProperty().getOrderBy();
                    String fieldName = DBUtils.getFieldNameBySerializedName(userClass,orderBy.replace("order by", "").replace("asc", "").replace("desc", "").trim());
                    orderBy = orderBy.replace(orderBy.replace("order by", "").replace("asc", "").replace("desc", "").trim(), fieldName);
                }
                Tourist tempTourist = null;
                if (mUser != null && mUser instanceof Tourist) {
                    tempTourist = (Tourist)mUser;
                } else {
                    tempTourist = new Tourist();
                }
                // Without a mapped order the rows come newest id first; a new Tourist without a
                // user code matches whatever the store returns for an empty code.
                tempTourist.setOrderShows(quavobexDao.findAssociateObjects(OrderShow.class, tempTourist, "userCode", null, null, orderBy == null ? "order by id desc" : orderBy, splitPage.getCurrentPage() * splitPage.getPageSize(), splitPage.getPageSize()));
                for (OrderShow orderShow : tempTourist.getOrderShows()) {
                    orderShow.setImageList(quavobexDao.findAssociateObjects(PicAttach.class, orderShow, "articleId"));
                }
                asyncRunnable.onPreExecute(tempTourist);
                // The same splitPage, including its order-by, goes to the server.
                String result = quavobexNao.getCustomArticleList(splitPage, title, startTime, endTime);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                resultObject.put("orderShows", resultObject.getJSONObject("result").getJSONArray("list"));
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<OrderShow>() {
                    @Override
                    public String getSimpleClassName() {
                        return OrderShow.class.getSimpleName();
                    }

                    @Override
                    public void treatObject(OrderShow object) {
                        quavobexDao.saveOrUpdate(object);
                    }
                });
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<PicAttach>() {
                    @Override
                    public String getSimpleClassName() {
                        return PicAttach.class.getSimpleName();
                    }
                    @Override
                    public void treatObject(PicAttach object) {
                        quavobexDao.saveOrUpdate(object);
                    }
                });
                Tourist tourist = jsonDeserializer.deserialize(Tourist.class, resultObject);
                onError(tourist);
                tempTourist.setOrderShows(quavobexDao.findAssociateObjects(OrderShow.class, tempTourist, "userCode", null, null, orderBy == null ? "order by id desc" : orderBy, splitPage.getCurrentPage() * splitPage.getPageSize(), splitPage.getPageSize()));
                for (OrderShow orderShow : tempTourist.getOrderShows()) {
                    orderShow.setImageList(quavobexDao.findAssociateObjects(PicAttach.class, orderShow, "articleId"));
                }
                asyncRunnable.onPostExecute(tempTourist);
                return tourist.getResult().getSplitPage();
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return null;
    }
    
    /**
     * The local row is deleted only after a status 0 reply.
     */
    public boolean delArticle(OrderShow orderShow) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin()) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                String result = quavobexNao.delArticle(orderShow);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                if (quavobexRoot.getStatus() != 0) {
                    return false;
                }
                quavobexDao.delete(orderShow);
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
	/**
	 * Paged discount cards of the tourist, linked by userCode, with order-by mapped to
	 * DiscountCard fields. couponCode is sent only to the server. Returns the reply's paging or
	 * null.
	 */
	public SplitPage myFreeTimeDetail(SplitPage splitPage, String couponCode) {
		if (mCurrentRunnable != null
				&& mCurrentRunnable instanceof AsyncRunnable) {
			AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
			try {
				String orderBy = null;
				if (splitPage.getProperty() != null
						&& !TextUtils.isEmpty(splitPage.getProperty()
								.getOrderBy())) {
					Class<DiscountCard> discountCardClass = DiscountCard.class;
					orderBy = splitPage.getProperty().getOrderBy();
					String fieldName = DBUtils.getFieldNameBySerializedName(
							discountCardClass,
							orderBy.replace("order by", "").replace("asc", "")
									.replace("desc", "").trim());
					orderBy = orderBy.replace(
							orderBy.replace("order by", "").replace("asc", "")
									.replace("desc", "").trim(), fieldName);
				}
				// Checked after the order-by mapping and without SESSIONID, so a Tourist mUser
				// with no session still proceeds to the request.
				if (mUser == null || !(mUser instanceof Tourist)) {
					throw new UnLoginException();
				}
				Tourist tourist = (Tourist) mUser;
				tourist.setDiscountCards(quavobexDao.findAssociateObjects(
						DiscountCard.class, tourist, "userCode", null, null,
						orderBy == null ? "order by id desc" : orderBy,
						splitPage.getCurrentPage() * splitPage.getPageSize(),
						splitPage.getPageSize()));
				
				asyncRunnable.onPreExecute(tourist);
				String result = quavobexNao.myFreeTimeDetail(splitPage,
						couponCode);
				JSONDeserializer jsonDeserializer = new JSONDeserializer();
				JSONObject resultObject = new JSONObject(result);
				QuavobexRoot quavobexRoot = jsonDeserializer.deserialize(
						QuavobexRoot.class, resultObject);

				onError(quavobexRoot);
				resultObject.put("discountCards", resultObject.getJSONObject(
						"result").getJSONArray("list"));
				jsonDeserializer
						.addObjectTreatListener(new ObjectTreatListener<DiscountCard>() {
							@Override
							public String getSimpleClassName() {
								return DiscountCard.class.getSimpleName();
							}

							@Override
							public void treatObject(DiscountCard object) {
								quavobexDao.saveOrUpdate(object);
							}
						});
				Tourist temptTourist = jsonDeserializer.deserialize(
						Tourist.class, resultObject);
				onError(temptTourist);
				tourist.setDiscountCards(quavobexDao.findAssociateObjects(
						DiscountCard.class, tourist, "userCode", null, null,
						orderBy == null ? "order by id desc" : orderBy,
						splitPage.getCurrentPage() * splitPage.getPageSize(),
						splitPage.getPageSize()));
				asyncRunnable.onPostExecute(tourist);
				return temptTourist.getResult().getSplitPage();
			} catch (Exception e) {
				asyncRunnable.onError(e);
				e.printStackTrace();
			} finally {
				asyncRunnable.onFinally();
			}
		}
		return null;
	}
    
    /**
     * Refreshes a tourist's record from the server and reloads it into the caller's object; login
     * is not checked.
     */
    public void myFreeTime(final Tourist tourist) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                quavobexDao.loadObjectById(tourist);
                asyncRunnable.onPreExecute();
                String result = quavobexNao.myFreeTime(tourist);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                resultObject.put("tourist", resultObject.get("result"));
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<Tourist>() {
                    @Override
                    public String getSimpleClassName() {
                        return Tourist.class.getSimpleName();
                    }

                    @Override
                    public void treatObject(Tourist object) {
                        // The saved Tourist takes the caller's userCode, overriding whatever code
                        // the reply carries, so it updates the caller's own row that the reload
                        // below reads.
                        object.setUserCode(tourist.getUserCode());
                        quavobexDao.saveOrUpdate(object);
                    }
                });
                quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                quavobexDao.loadObjectById(tourist);
                asyncRunnable.onPostExecute();
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
            } finally {
                asyncRunnable.onFinally();
            }
        }
    }
    
    /**
     * Nothing is stored: the result array is copied under advs, parsed as a User, and that User
     * goes to onPostExecute.
     */
    public void getAdInfoList(String advType) {
         if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                asyncRunnable.onPreExecute();
                String result = quavobexNao.getAdInfoList(advType);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                // getJSONArray throws when result is not an array, which lands in onError.
                resultObject.put("advs", resultObject.getJSONArray("result"));
                User user = jsonDeserializer.deserialize(User.class, resultObject);
                onError(user);
                asyncRunnable.onPostExecute(user);
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
            } finally {
                asyncRunnable.onFinally();
            }
        }
    }
    
    /**
     * Called from locationThread, not through an AsyncRunnable, so no callbacks run. No session, a
     * failed request or a nonzero status prints a trace and returns false; true only for status 0.
     */
    public boolean uploadLocation(double latitude, double longitude) {
        try {
            if (!isLogin()) {
                throw new UnLoginException();
            }
            String result = quavobexNao.uploadLocation(latitude,longitude);
            JSONDeserializer jsonDeserializer = new JSONDeserializer();
            JSONObject resultObject = new JSONObject(result);
            QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
            onError(quavobexRoot);
            // onError has already thrown for any nonzero status, so this test is reached only with
            // status 0.
            if (quavobexRoot.getStatus() == 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Newest attachment of the given type for the logged-in guide becomes its audio attachment,
     * before and after the server rows are saved; the result is false on every path.
     */
    public boolean getGuideAttach(final int attachType) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                // The cast is not guarded, so a Tourist or null mUser ends in onError before
                // onPreExecute.
                final Locator locator = (Locator)mUser;
                List<Attach> attachs = quavobexDao.findAssociateObjects(Attach.class, mUser, "userCode" ,
                        new String[] {"and attachType = ?" }, new String[] {new StringBuilder().append(attachType).toString()} ,"order by id desc" ,0 ,0);
                // A null or empty list clears the audio attachment.
                locator.setAudioAttach((attachs == null || attachs.size() <= 0) ? null : attachs.get(0));
                asyncRunnable.onPreExecute(locator);
                String result = quavobexNao.getGuideAttach(mUser.getUserCode(), attachType);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                resultObject.put("attachs", resultObject.get("result"));
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<Attach>() {
                    @Override
                    public String getSimpleClassName() {
                        return Attach.class.getSimpleName();
                    }

                    @Override
                    public void treatObject(Attach object) {
                        quavobexDao.saveOrUpdate(object);
                    }
                });
                Locator tempLocator = jsonDeserializer.deserialize(Locator.class, resultObject);
                onError(tempLocator);
                attachs = quavobexDao.findAssociateObjects(Attach.class, mUser, "userCode" ,
                        new String[] {"and attachType = ?" }, new String[] {new StringBuilder().append(attachType).toString()} ,"order by id desc" ,0 ,0);
                locator.setAudioAttach((attachs == null || attachs.size() <= 0) ? null : attachs.get(0));
                asyncRunnable.onPostExecute(locator);
                return false;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    
    /**
     * Synchronous, with no callbacks; true only for status 0 from a logged-in Locator.
     */
    public boolean uploadGuideAttach(Attach attach) {
        try {
            if (!isLogin() || !(mUser instanceof Locator)) {
                throw new UnLoginException();
            }
            String result = quavobexNao.uploadGuideAttach(attach);
            JSONDeserializer jsonDeserializer = new JSONDeserializer();
            JSONObject resultObject = new JSONObject(result);
            QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
            onError(quavobexRoot);
            if (quavobexRoot.getStatus() == 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Locator only. The local row is deleted once onError passes, which means only after a status
     * 0 reply.
     */
    public boolean delGuideAttach(Attach audioAttach) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin() || !(mUser instanceof Locator)) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                String result = quavobexNao.delGuideAttach(audioAttach);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                // Deleted before the status test below, but onError has already stopped any
                // nonzero reply.
                quavobexDao.delete(audioAttach);
                if (quavobexRoot.getStatus() != 0) {
                    return false;
                }
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    /**
     * Tourist version of getGuideAttach: the newest attachment of the type becomes the cover, and
     * the reply is parsed as a Locator to save the Attach list. False on every path.
     */
    public boolean getCustomAttach(final int attachType) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                // The cast is not guarded, so a Locator or null mUser ends in onError.
                final Tourist tourist = (Tourist)mUser;
                List<Attach> attachs = quavobexDao.findAssociateObjects(Attach.class, mUser, "userCode" ,
                        new String[] {"and attachType = ?" }, new String[] {new StringBuilder().append(attachType).toString()} ,"order by id desc" ,0 ,0);
                tourist.setCoverAttach((attachs == null || attachs.size() <= 0) ? null : attachs.get(0));
                asyncRunnable.onPreExecute(tourist);
                String result = quavobexNao.getCustomAttach(mUser.getUserCode(), attachType);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                resultObject.put("attachs", resultObject.get("result"));
                jsonDeserializer.addObjectTreatListener(new ObjectTreatListener<Attach>() {
                    @Override
                    public String getSimpleClassName() {
                        return Attach.class.getSimpleName();
                    }

                    @Override
                    public void treatObject(Attach object) {
                        quavobexDao.saveOrUpdate(object);
                    }
                });
                Locator tempLocator = jsonDeserializer.deserialize(Locator.class, resultObject);
                onError(tempLocator);
                attachs = quavobexDao.findAssociateObjects(Attach.class, mUser, "userCode" ,
                        new String[] {"and attachType = ?" }, new String[] {new StringBuilder().append(attachType).toString()} ,"order by id desc" ,0 ,0);
                tourist.setCoverAttach((attachs == null || attachs.size() <= 0) ? null : attachs.get(0));
                asyncRunnable.onPostExecute(tourist);
                return false;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    
    /**
     * Synchronous, with no callbacks; true only for status 0 from a logged-in Tourist.
     */
    public boolean uploadCustomAttach(Attach attach) {
        try {
            if (!isLogin() || !(mUser instanceof Tourist)) {
                throw new UnLoginException();
            }
            String result = quavobexNao.uploadCustomAttach(attach);
            JSONDeserializer jsonDeserializer = new JSONDeserializer();
            JSONObject resultObject = new JSONObject(result);
            QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
            onError(quavobexRoot);
            if (quavobexRoot.getStatus() == 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Tourist only. The local row is deleted once onError passes.
     */
    public boolean delCustomAttach(Attach audioAttach) {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
            AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
            try {
                if (!isLogin() || !(mUser instanceof Tourist)) {
                    throw new UnLoginException();
                }
                asyncRunnable.onPreExecute();
                String result = quavobexNao.delCustomAttach(audioAttach);
                JSONDeserializer jsonDeserializer = new JSONDeserializer();
                JSONObject resultObject = new JSONObject(result);
                QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
                onError(quavobexRoot);
                quavobexDao.delete(audioAttach);
                if (quavobexRoot.getStatus() != 0) {
                    return false;
                }
                asyncRunnable.onPostExecute();
                return true;
            } catch (Exception e) {
                asyncRunnable.onError(e);
                e.printStackTrace();
                return false;
            } finally {
                asyncRunnable.onFinally();
            }
        }
        return false;
    }
    
    /**
     * No onPreExecute and no storage; the raw result value, whatever its JSON type, goes to
     * onPostExecute.
     */
    public void getConfig() {
        if (mCurrentRunnable != null && mCurrentRunnable instanceof AsyncRunnable) {
           AsyncRunnable asyncRunnable = (AsyncRunnable) mCurrentRunnable;
           try {
               String result = quavobexNao.getConfig();
               JSONDeserializer jsonDeserializer = new JSONDeserializer();
               JSONObject resultObject = new JSONObject(result);
               QuavobexRoot quavobexRoot =jsonDeserializer.deserialize(QuavobexRoot.class, resultObject);
               onError(quavobexRoot);
               // get throws JSONException when result is missing, which lands in onError.
               asyncRunnable.onPostExecute(resultObject.get("result"));
           } catch (Exception e) {
               asyncRunnable.onError(e);
               e.printStackTrace();
           } finally {
               asyncRunnable.onFinally();
           }
       }
   }
	
	// 设置极光标签
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		// Code 0 logs success; code 6002, logged as a timeout, reposts the same alias after a
		// minute and keeps doing so until another code comes back; any other code is only logged.
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				Log.i(TAG, logs);
				break;

			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				Log.i(TAG, logs);
				// 1000 * 60 is 60 000 ms, the one-minute wait named in the log message.
				mHandler.sendMessageDelayed(
						mHandler.obtainMessage(MSG_SET_ALIAS, alias),
						1000 * 60);
				break;

			// Other codes are logged as errors and not retried.
			default:
				logs = "Failed with errorCode = " + code;
				Log.e(TAG, logs);
			}

		}
	};

	/**
	 * Built with the no-argument Handler constructor during field setup, so it uses the looper of
	 * the thread that creates the service, the main thread for an Android service; alias messages
	 * posted from login on another thread are handled there.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only MSG_SET_ALIAS is acted on, and its obj must be the alias String.
			switch (msg.what) {
			case MSG_SET_ALIAS:
				Log.d(TAG, "Set alias in handler.");
				// setAlias reports back through mAliasCallback, which may post this same message
				// again.
				JPushInterface.setAlias(getApplicationContext(), (String) msg.obj,
						mAliasCallback);
				break;

			default:
				Log.i(TAG, "Unhandled msg - " + msg.what);
			}
		}
	};
	
}
