/*
 * Each server endpoint is wrapped as one blocking method. The method builds a form-encoded POST,
 * sends it through a single shared Apache HttpClient and returns the response body as a String.
 * Almost every instance method follows the same path: build a NameValuePair list, pass it to
 * setHttpRequestEntity (which attaches the body and writes a masked debug line), set the Cookie
 * header from the SESSIONID preference if the endpoint needs a session, then execute. On status
 * 200 the body is read; otherwise the body is drained and NaoException is thrown carrying the
 * status code. The isTourist flag picks between the tourist ("custom") and guide variants of
 * several endpoints and role-dependent fields. The static doGet and doPost helpers keep a separate
 * session path that remembers the JSESSIONID cookie in a static field.
 */
package cn.quavobex;

import android.text.TextUtils;
import android.util.Log;

import cn.quavobex.exception.NaoException;
import cn.quavobex.exception.UnLoginException;
import cn.quavobex.model.Album;
import cn.quavobex.model.Appraise;
import cn.quavobex.model.Attach;
import cn.quavobex.model.BankCounter;
import cn.quavobex.model.Locator;
import cn.quavobex.model.Order;
import cn.quavobex.model.OrderShow;
import cn.quavobex.model.PicAttach;
import cn.quavobex.model.Tourist;
import cn.quavobex.model.User;
import cn.quavobex.utils.MD5Util;

import com.dorladex.base.bean.SplitPage;
import com.dorladex.base.utils.NDConfigure;
import com.dorladex.base.utils.SharedPreferencesManager;
import com.fenvoto.di.json.JSONSerializer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only per-instance state is the role flag and the service reference. The HTTP client, its
 * parameters and the remembered JSESSIONID are static, so every instance shares one connection
 * pool and one cookie store.
 */
public class QuavobexNao {

	/**
	 * Base address put in front of every endpoint path. It is read once when the class loads, so
	 * changing the PREFIXURL property later has no effect on this constant. The second argument is
	 * the fallback used when the property is absent.
	 */
	public static final String PREFIXURL = NDConfigure.getProperty("PREFIXURL",
			"http://192.168.1.250:8081");
	/** 若为游客 true,导游 false. */
	private boolean isTourist = Boolean.parseBoolean(NDConfigure.getProperty(
			"ISTOURIST", "false"));
	/**
	 * Used only by getOrderList, to look up the current user's code. Every other method takes
	 * identities from its arguments or from the session cookie.
	 */
	private QuavobexService quavobexService;
	private static final String TAG = "QuavobexNao";

	/**
	 * Filled in during the same lazy setup as httpClient and never reassigned after that first
	 * call.
	 */
	private static HttpParams httpParams;
	/**
	 * Built on first use by getHttpClient and then reused by every request, static and instance
	 * alike. Cookies set by any response therefore go into one shared cookie store.
	 */
	private static DefaultHttpClient httpClient;

	/**
	 * Session cookie value captured by doPost after a successful response and replayed by later
	 * doPost calls. It is null until the first capture. The instance methods never read it; they
	 * use the SESSIONID preference instead.
	 */
	private static String JSESSIONID;

	/** 获取共享的 HttpClient，首次调用时创建。 */
	public static synchronized DefaultHttpClient getHttpClient() {
		// The null check runs under the class lock, so concurrent first calls build only one
		// client. Both timeouts are in milliseconds. With 20000, a connection gets up to 20
		// seconds to open, and a read may wait up to 20 seconds for data, before execute throws an
		// IOException.
		if (httpClient == null) {
			httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
			HttpConnectionParams.setSoTimeout(httpParams, 20000);
			HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
			// Turns on automatic redirect handling for whatever redirects the client's redirect
			// strategy accepts. When one is followed, the 200 checks below see the status of the
			// final response.
			HttpClientParams.setRedirecting(httpParams, true);
			String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6";
			// Every request carries this fixed browser-style User-Agent string, whatever the
			// caller's role.
			HttpProtocolParams.setUserAgent(httpParams, userAgent);
			// Location uploads, file uploads and the other calls run on their own threads at once.
			httpClient = new DefaultHttpClient(new PoolingClientConnectionManager(), httpParams);
		}
		return httpClient;
	}

	/**
	 * doGet:(GET 调用接口示例). <br/>
	 *
	 * @param urlParam
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public static String doGet(String urlParam, Map params) throws Exception {
		// GET 调用接口示例
		String params_str = "";
		// Builds the query string by appending "&key=value" for every map entry, in the map's
		// iteration order, using the toString of each key and value. For {a=1, b=2} this gives
		// "&a=1&b=2". A null or empty map leaves params_str empty and the URL unchanged.
		if (params != null) {
			Iterator iter = params.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				Object key = entry.getKey();
				Object val = entry.getValue();
				params_str = params_str + "&" + key + "=" + val;
			}
		}
		// Only the first "&" becomes "?", so "&a=1&b=2" turns into "?a=1&b=2" before it is
		// appended to the URL.
		if (!(params_str.equals(""))) {
			params_str = params_str.replaceFirst("&", "?");
			urlParam = urlParam + params_str;
		}
		// Unlike doPost, no explicit JSESSIONID header is set here. Only cookies already held in
		// the shared client's cookie store go with the request.
		HttpGet httpRequest = new HttpGet(urlParam);
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		String strResult;
		// A non-200 status does not throw. The body is drained so the pooled connection can be
		// reused, and the caller gets text starting with "Error Response: " followed by the status
		// line, such as "Error Response: HTTP/1.1 500 Internal Server Error". Callers tell failure
		// from success only by that prefix.
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			// 请求成功
			strResult = EntityUtils.toString(httpResponse.getEntity());
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			strResult = "Error Response: "
					+ httpResponse.getStatusLine().toString();
		}
		// Both outcomes are logged at verbose level: the whole body on success, the error text
		// otherwise.
		Log.v(TAG, strResult);
		return strResult;
	}

	/**
	 * Posts params as a UTF-8 form and returns the response text, or the sentinel "doPostError"
	 * when the status is not 200. Only transport failures throw. It is the only method that reads
	 * or writes the static JSESSIONID, so doPost calls share their own session.
	 */
	public static String doPost(String urlParam, List<NameValuePair> params)
			throws Exception {
		HttpPost httpRequest = new HttpPost(urlParam);
		String strResult = "doPostError";
		// A null or empty list sends the POST with no entity at all rather than an empty form.
		if (params != null && params.size() > 0) {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		}
		// Once a JSESSIONID has been captured, it is sent explicitly so that later doPost calls
		// use the same server session.
		if (JSESSIONID != null) {
			httpRequest.setHeader("Cookie", "JSESSIONID=" + JSESSIONID);
		}
		// execute throws ClientProtocolException or IOException on transport errors, including the
		// 20-second timeouts. These propagate before any status is checked.
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			strResult = EntityUtils.toString(httpResponse.getEntity());
			// After a 200, the cookie store already holds any cookies set by this response. The
			// scan takes the first cookie named JSESSIONID and stops. If none is present, the
			// static field keeps its previous value, which may still be null.
			CookieStore cookieStore = getHttpClient().getCookieStore();
			List<Cookie> cookies = cookieStore.getCookies();
			for (int i = 0; i < cookies.size(); i++) {
				// 这里是读取Cookie['JSESSIONID']的值存在静态变量中，保证每次都是同一个值
				if ("JSESSIONID".equals(cookies.get(i).getName())) {
					JSESSIONID = cookies.get(i).getValue();
					break;
				}
			}
		} else {
			// Draining the entity on failure hands the connection back to the pool. Without this
			// the connection stays leased and later requests can block waiting for one.
			EntityUtils.consume(httpResponse.getEntity());
		}
		// On a failed request the logged value is the unchanged sentinel "doPostError", not any
		// server text.
		Log.v(TAG, strResult);
		return strResult;
	}

	/**
	 * Attaches params as a UTF-8 form body and writes one debug line of the form
	 * "url:<url>?a=1&b=2". Every instance method calls this after building its list and before
	 * setting headers and executing. The request URL is not changed; parameters travel only in the
	 * body, and the "?" form exists only in the log.
	 */
	private void setHttpRequestEntity(String url, List<NameValuePair> params,
			HttpPost httpRequest) throws UnsupportedEncodingException {
		StringBuilder paramsBuilder = new StringBuilder();
		// With a null or empty list nothing is attached, the POST goes out with no body, and the
		// log line ends in a bare "?".
		if (params != null && params.size() > 0) {
			for (NameValuePair nameValuePair : params) {
				// 密码不写入日志
				String logValue = nameValuePair.getName().contains("password") ? "***"
						: nameValuePair.getValue();
				// Each pair is prefixed with "&", and substring(1) drops the leading one when
				// logging. So [(a,1),(password,x)] builds "&a=1&password=***" and logs
				// "a=1&password=***".
				paramsBuilder.append("&" + nameValuePair.getName() + "="
						+ logValue);
			}
			// The body always carries the real values; masking affects only the log line.
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		}
		Log.d(TAG,
				"url:"
						+ url
						+ "?"
						+ (paramsBuilder.length() > 0 ? paramsBuilder
								.substring(1) : paramsBuilder));
	}

	/**
	 * The service is needed only by getOrderList. Every other method works even when it was
	 * constructed with null.
	 */
	public QuavobexNao(QuavobexService quavobexService) {
		this.quavobexService = quavobexService;
	}

	/**
	 * 注册
	 */
	public String regist(User user) throws ClientProtocolException,
			IOException, ParseException, NaoException {
		// Registers an account on the tourist or guide endpoint, chosen by isTourist, with area
		// code, phone number, verification code and password. No Cookie header is sent because no
		// session exists yet. Returns the raw response body for the caller to parse.
		String url;
		if (isTourist) {
			url = PREFIXURL + "/quavobex/otherApi/custom_register.do";
		} else {
			url = PREFIXURL + "/quavobex/otherApi/guide_register.do";
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("country_code", user.getAreaCode()));
		params.add(new BasicNameValuePair("mobilephone", user.getUsername()));
		params.add(new BasicNameValuePair("valid_code", user.getCheckPhoneCode()));
		params.add(new BasicNameValuePair("password", user.getPassword()));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		// execute blocks for the whole round trip and throws ClientProtocolException or
		// IOException on transport errors or timeouts. Every endpoint method below lets these
		// propagate unchanged.
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		// On 200 the whole body is read into a String by EntityUtils. Otherwise the entity is
		// consumed to free the pooled connection, then NaoException is thrown with the numeric
		// status as its message; a 404 gives the message "404". Every endpoint method below ends
		// with this same branch, apart from the "match" shortcut in getAreaList.
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * 登陆
	 */
	public String login(User user) throws ClientProtocolException, IOException,
			ParseException, NaoException {
		// Logs in with j_username and j_password plus user_type, which is "custom" for a tourist
		// and "guide" otherwise. No Cookie header is sent. Cookies the response sets go into the
		// shared client's cookie store, and this method copies nothing into JSESSIONID or the
		// SESSIONID preference.
		String url = PREFIXURL + "/quavobex/otherApi/login.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_type",
				isTourist ? "custom" : "guide"));
		params.add(new BasicNameValuePair("j_username", user.getUsername()));
		params.add(new BasicNameValuePair("j_password", user.getPassword()));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * 获取系统消息、订单消息、钱袋宝
	 *
	 * @throws NaoException
	 */
	public String getMessage(String msgType, SplitPage splitPage)
			throws ClientProtocolException, IOException, UnLoginException,
			ParseException, NaoException {
		// Pages through one message category whose name is placed in the endpoint path: msgType
		// "Order" targets "/quavobex/messageApi/getOrderMessage.do". The title and time filters
		// are always sent as empty strings, never omitted.
		String url = PREFIXURL + "/quavobex/messageApi/get" + msgType
				+ "Message.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("msg_title", ""));
		params.add(new BasicNameValuePair("start_time", ""));
		params.add(new BasicNameValuePair("end_time", ""));
		// Paging follows one rule used by every list call here. rownum and pagesize are sent only
		// when non-zero, currentpage is always sent, and gopage is currentpage plus one. With
		// totalRows 0, pageSize 10 and currentPage 2, the body carries pagesize=10, currentpage=2
		// and gopage=3, with no rownum. splitPage must not be null.
		if (splitPage.getTotalRows() != 0) {
			params.add(new BasicNameValuePair("rownum", splitPage
					.getTotalRows() + ""));
		}
		if (splitPage.getPageSize() != 0) {
			params.add(new BasicNameValuePair("pagesize",
					splitPage.getPageSize() + ""));
		}
		params.add(new BasicNameValuePair("currentpage", splitPage
				.getCurrentPage() + ""));
		params.add(new BasicNameValuePair("gopage",
				(splitPage.getCurrentPage() + 1) + ""));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		// Authenticated calls send the string stored under SESSIONID as the whole Cookie header
		// value. That preference must already hold text in cookie-header form; nothing here adds a
		// name or "=" around it.
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * 退出登录
	 *
	 * @throws NaoException
	 */
	public void logout() throws ClientProtocolException, IOException,
			UnLoginException, ParseException, NaoException {
		// Ends the server session, sending an empty form with the stored SESSIONID cookie. Nothing
		// is returned: a 200 body is only logged, and a non-200 status throws NaoException. The
		// method leaves both the SESSIONID preference and the static JSESSIONID unchanged.
		String url = PREFIXURL + "/quavobex/commonApi/logout.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * 编辑个人信息
	 *
	 * @throws NaoException
	 */
	public String editUserInfo(User user) throws JSONException,
			ClientProtocolException, IOException, UnLoginException,
			ParseException, NaoException {
		// Serialises the whole User to a JSONObject, then copies only the names listed in
		// paramStrings into form pairs. These are posted to the tourist or guide edit endpoint
		// chosen by isTourist.
		JSONSerializer jsonSerializer = new JSONSerializer();
		JSONObject userJson = jsonSerializer.serializerJSONObject(user);
		String[] paramStrings = { "truename", "nickname", "head_img", "sex",
				"birthday", "first_lang", "second_lang", "u_degree",
				"u_identity", "u_profession", "country", "province", "city",
				"area", "email", "mobilephone", "wx_code", "first_lang",
				"second_lang", "service_tags", "paper_code" };
		String url;
		if (isTourist) {
			url = PREFIXURL + "/quavobex/customApi/editUserInfo.do";
		} else {
			url = PREFIXURL + "/quavobex/guideApi/editUserInfo.do";
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// JSONObject.get throws JSONException for an absent key. The catch swallows it, so that
		// field is left out and the loop goes on with the next name. Present values are turned
		// into text by string concatenation, so a JSONObject.NULL value is sent as the text
		// "null".
		for (int i = 0; i < paramStrings.length; i++) {
			try {
				params.add(new BasicNameValuePair(paramStrings[i], ""
						+ userJson.get(paramStrings[i])));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A sex of 0 is also sent as an explicit "0" pair, added after whatever the loop produced
		// for that name.
		if (user.getSex() == 0) {
			params.add(new BasicNameValuePair("sex", "" + 0));
		}
		// The POST itself is built only after every field pair is in the list, because
		// setHttpRequestEntity encodes the list when called.
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * 查看我的信息
	 *
	 * @throws NaoException
	 */
	public String getUserInfo() throws UnLoginException,
			ClientProtocolException, IOException, NaoException {
		// Fetches the logged-in user's profile from the tourist or guide endpoint. The account is
		// identified only by the SESSIONID cookie, since no form fields are sent.
		String url;
		if (isTourist) {
			url = PREFIXURL + "/quavobex/customApi/getUserInfo.do";
		} else {
			url = PREFIXURL + "/quavobex/guideApi/getUserInfo.do";
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * 查看我的服务内容
	 *
	 * @throws NaoException
	 */
	public String getServiceContent() throws UnLoginException,
			ClientProtocolException, IOException, ParseException, NaoException {
		// Always targets the guide endpoint, whatever isTourist holds, and identifies the account
		// by the SESSIONID cookie alone.
		String url = PREFIXURL + "/quavobex/guideApi/getServiceContent.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * 获取导游行程列表
	 *
	 * @param yearMonth
	 * @return
	 * @throws NaoException
	 */
	public String getSchList(String userCode, String yearMonth)
			throws UnLoginException, ClientProtocolException, IOException,
			ParseException, NaoException {
		// Fetches a guide's schedule for one month. No Cookie header is sent.
		String url = PREFIXURL + "/quavobex/otherApi/getSchList.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("guide_code", userCode));
		// split("-") must yield at least two parts: the first becomes year and the second month. A
		// value with no "-" makes yearMonths[1] throw ArrayIndexOutOfBoundsException before any
		// request is sent, and a null yearMonth throws NullPointerException.
		String[] yearMonths = yearMonth.split("-");
		params.add(new BasicNameValuePair("year", yearMonths[0]));
		params.add(new BasicNameValuePair("month", yearMonths[1]));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);

		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * 更新行程信息
	 *
	 * @param userCode
	 * @param dateAppend
	 * @param status
	 * @return
	 * @throws NaoException
	 */
	public String updateSch(String userCode, String dateAppend, String status)
			throws UnLoginException, ClientProtocolException, IOException,
			ParseException, NaoException {
		// Sends date_str and date_status exactly as the caller built them, with the session
		// cookie. status + "" leaves a String unchanged and turns null into "null".
		String url = PREFIXURL + "/quavobex/schApi/updateSch.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("guide_code", userCode));
		params.add(new BasicNameValuePair("date_str", dateAppend));
		params.add(new BasicNameValuePair("date_status", status + ""));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * 获取订单列表（游客、导游）
	 *
	 * @param splitPage
	 * @param orderStatus
	 * @param is_need_review
	 * @return
	 * @throws NaoException
	 */
	public String getOrderList(SplitPage splitPage, String orderStatus,
			String is_need_review) throws UnLoginException,
			ClientProtocolException, IOException, ParseException, NaoException {
		// Lists orders for the current user, sent as visitor_code when isTourist is true and
		// guide_code otherwise.
		String url = PREFIXURL + "/quavobex/orderApi/getOrderList.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// order_status and is_need_review are optional filters, included only when non-null; an
		// empty string is still sent.
		if (orderStatus != null) {
			params.add(new BasicNameValuePair("order_status", orderStatus));
		}
		// quavobexService and its getCurrentUser() must both be non-null here, otherwise a
		// NullPointerException is thrown before any request goes out.
		params.add(isTourist ? new BasicNameValuePair("visitor_code",
				quavobexService.getCurrentUser().getUserCode())
				: new BasicNameValuePair("guide_code", quavobexService
						.getCurrentUser().getUserCode()));
		if (is_need_review != null) {
			params.add(new BasicNameValuePair("is_need_review", is_need_review));
		}
		if (splitPage.getTotalRows() != 0) {
			params.add(new BasicNameValuePair("rownum", splitPage
					.getTotalRows() + ""));
		}
		if (splitPage.getPageSize() != 0) {
			params.add(new BasicNameValuePair("pagesize",
					splitPage.getPageSize() + ""));
		}
		params.add(new BasicNameValuePair("currentpage", splitPage
				.getCurrentPage() + ""));
		params.add(new BasicNameValuePair("gopage",
				(splitPage.getCurrentPage() + 1) + ""));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * 获取首页 推荐导游列表
	 *
	 * @param splitPage
	 * @return
	 * @throws NaoException
	 */
	public String getRecommendGuideList(SplitPage splitPage)
			throws ClientProtocolException, IOException, ParseException,
			NaoException {
		// Public listing, so no Cookie header is sent. It carries the common paging fields.
		String url = PREFIXURL + "/quavobex/otherApi/getRecommendGuideList.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (splitPage.getTotalRows() != 0) {
			params.add(new BasicNameValuePair("rownum", splitPage
					.getTotalRows() + ""));
		}
		if (splitPage.getPageSize() != 0) {
			params.add(new BasicNameValuePair("pagesize",
					splitPage.getPageSize() + ""));
		}
		params.add(new BasicNameValuePair("currentpage", splitPage
				.getCurrentPage() + ""));
		params.add(new BasicNameValuePair("gopage",
				(splitPage.getCurrentPage() + 1) + ""));
		// orderBy is added only when splitPage has a property object and its orderBy text is
		// non-empty. Otherwise the server's own ordering applies.
		if (splitPage.getProperty() != null
				&& !TextUtils.isEmpty(splitPage.getProperty().getOrderBy())) {
			params.add(new BasicNameValuePair("orderBy", splitPage.getProperty()
					.getOrderBy()));
		}
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * 获取导游列表
	 *
	 * @param splitPage
	 * @return
	 * @throws NaoException
	 */
	public String getGuideList(SplitPage splitPage,
			List<BasicNameValuePair> filterList) throws ClientProtocolException,
			IOException, ParseException, NaoException {
		// Public guide listing: paging fields first, then the caller's filters.
		String url = PREFIXURL + "/quavobex/otherApi/getGuideList.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (splitPage.getTotalRows() != 0) {
			params.add(new BasicNameValuePair("rownum", splitPage
					.getTotalRows() + ""));
		}
		if (splitPage.getPageSize() != 0) {
			params.add(new BasicNameValuePair("pagesize",
					splitPage.getPageSize() + ""));
		}
		params.add(new BasicNameValuePair("currentpage", splitPage
				.getCurrentPage() + ""));
		params.add(new BasicNameValuePair("gopage",
				(splitPage.getCurrentPage() + 1) + ""));
		/** 筛选项 */
		if (filterList.size() != 0) {
			// filterList must not be null, since size() is called on it. Its pairs keep their own
			// order after the paging fields. A filter with the same name as a paging field is sent
			// in addition to it, not in place of it.
			params.addAll(filterList);
		}
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * 获取导游详情
	 *
	 * @param locator
	 * @return
	 * @throws NaoException
	 */
	public String getGuideInfo(Locator locator) throws ClientProtocolException,
			IOException, ParseException, NaoException {
		// Looks up one guide by the locator's user code, with no Cookie header.
		String url = PREFIXURL + "/quavobex/otherApi/getGuideInfo.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_code", locator.getUserCode()));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * 创建订单
	 *
	 * @param locator
	 * @param order
	 * @param startTime
	 * @param endTime
	 * @return
	 * @throws NaoException
	 */
	public String createOrder(Locator locator, Order order, String startTime,
			String endTime) throws ClientProtocolException, IOException,
			ParseException, NaoException {
		// Creates an order for the guide named by the locator, with the session cookie. pay_way is
		// always "1". The party is sent as separate man_num and child_num counts, with the order's
		// journey text as travel_desc. startTime and endTime pass through unchanged.
		String url = PREFIXURL + "/quavobex/orderApi/createOrder.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pay_way", "1"));
		params.add(new BasicNameValuePair("guide_code", locator.getUserCode()));
		params.add(new BasicNameValuePair("start_time", startTime));
		params.add(new BasicNameValuePair("end_time", endTime));
		params.add(new BasicNameValuePair("man_num", order.getManNum() + ""));
		params.add(new BasicNameValuePair("child_num", order.getChildNum() + ""));
		params.add(new BasicNameValuePair("travel_desc", order.getJourney()));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Pages through entries of the given review_type for the user, whose code is sent after the
	 * paging fields. No Cookie header is sent.
	 */
	public String getReviewList(User user, String reviewType,
			SplitPage splitPage) throws ClientProtocolException, IOException,
			ParseException, NaoException {
		String url = PREFIXURL + "/quavobex/otherApi/getReviewList.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("review_type", reviewType));
		if (splitPage.getTotalRows() != 0) {
			params.add(new BasicNameValuePair("rownum", splitPage
					.getTotalRows() + ""));
		}
		if (splitPage.getPageSize() != 0) {
			params.add(new BasicNameValuePair("pagesize",
					splitPage.getPageSize() + ""));
		}
		params.add(new BasicNameValuePair("currentpage", splitPage
				.getCurrentPage() + ""));
		params.add(new BasicNameValuePair("gopage",
				(splitPage.getCurrentPage() + 1) + ""));
		params.add(new BasicNameValuePair("user_code", user.getUserCode()));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Posts the locator's guide code and the time range to getOrderMoney.do with the session
	 * cookie, and returns the server's raw answer. No amount is computed on the client.
	 */
	public String getOrderMoney(Locator locator, String startTime,
			String endTime) throws ClientProtocolException, IOException,
			NaoException {
		String url = PREFIXURL + "/quavobex/orderApi/getOrderMoney.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("guide_code", locator.getUserCode()));
		params.add(new BasicNameValuePair("start_time", startTime));
		params.add(new BasicNameValuePair("end_time", endTime));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * The order-state calls (accept, reject, alarmAccept, alarmPay, cancel, startService,
	 * terminateService, endService) all post order_id as decimal text with the SESSIONID cookie.
	 * Those taking a reason add it as a "reason" pair.
	 */
	public String acceptOrder(int id) throws ClientProtocolException,
			IOException, NaoException {
		String url = PREFIXURL + "/quavobex/orderApi/acceptOrder.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("order_id", id + ""));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Same shape as acceptOrder plus a free-text reason, which appears in the debug line as well
	 * as the body.
	 */
	public String rejectOrder(int id, String reason)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/orderApi/rejectOrder.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("order_id", id + ""));
		params.add(new BasicNameValuePair("reason", reason));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Same request shape as acceptOrder, sent to alarmAccept.do.
	 */
	public String alarmAccept(int id) throws ClientProtocolException,
			IOException, NaoException {
		String url = PREFIXURL + "/quavobex/orderApi/alarmAccept.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("order_id", id + ""));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Same request shape as acceptOrder, sent to alarmPay.do.
	 */
	public String alarmPay(int id) throws ClientProtocolException, IOException,
			NaoException {
		String url = PREFIXURL + "/quavobex/orderApi/alarmPay.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("order_id", id + ""));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Same shape as rejectOrder, with order_id and reason sent to cancelOrder.do.
	 */
	public String cancelOrder(int id, String reason)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/orderApi/cancelOrder.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("order_id", id + ""));
		params.add(new BasicNameValuePair("reason", reason));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Same request shape as acceptOrder, sent to startService.do.
	 */
	public String startService(int id) throws ClientProtocolException,
			IOException, NaoException {
		String url = PREFIXURL + "/quavobex/orderApi/startService.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("order_id", id + ""));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Same shape as rejectOrder, with order_id and reason sent to terminateService.do.
	 */
	public String terminateService(int id, String reason)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/orderApi/terminateService.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("order_id", id + ""));
		params.add(new BasicNameValuePair("reason", reason));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Same request shape as acceptOrder, sent to endService.do.
	 */
	public String endService(int id) throws ClientProtocolException,
			IOException, NaoException {
		String url = PREFIXURL + "/quavobex/orderApi/endService.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("order_id", id + ""));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Reads a lookup list whose endpoint is named by the dictionary argument: "Country" targets
	 * "/quavobex/otherApi/getCountry.do". No Cookie header is sent.
	 */
	public String getDictionary(String parentKey, String dictionary)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/otherApi/get" + dictionary + ".do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// parentKey is sent as area_code only when non-null. A null parentKey sends the POST with
		// no body.
		if (parentKey != null) {
			params.add(new BasicNameValuePair("area_code", parentKey));
		}
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Conditional download of the area list. md5 is compared with the response_json_md5 header; if
	 * they are equal, the body is drained and the sentinel "match" is returned instead of the JSON
	 * text. retHeaderParams must be non-null, because a present header value is put into it.
	 */
	public String getAreaList(String md5, String nodeDeep,
			HashMap<String, String> retHeaderParams)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/otherApi/getAreaList.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		HttpPost httpRequest = new HttpPost(url);
		// node_deep is sent only when nodeDeep is non-empty. Otherwise the POST goes out with no
		// body.
		if (!TextUtils.isEmpty(nodeDeep)) {
			params.add(new BasicNameValuePair("node_deep", nodeDeep));
		}
		setHttpRequestEntity(url, params, httpRequest);
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);

		String headerParamNameString = "response_json_md5";
		/** 如果Header里面有响应的参数，就获取它的值，否则返回null。 */

		Header[] headers = httpResponse
				.getHeaders(headerParamNameString);
		// Only the first header with that name is used. No such header gives null, and a null
		// value never matches.
		String responseJsonMd5 = headers != null && headers.length > 0
				&& headers[0] != null ? headers[0].getValue() : null;
		if (responseJsonMd5 != null) {
			// The header value is recorded whether or not it matches, so the caller sees the
			// server's current checksum on every call that returns a header.
			retHeaderParams.put(headerParamNameString, responseJsonMd5);
		}
		// The checksum is compared before the status code is looked at, so any response whose
		// header equals md5 yields "match" whatever its status. A null md5 never matches because
		// equals(null) is false, and the full body is then read.
		if (responseJsonMd5 != null && responseJsonMd5.equals(md5)) {
			EntityUtils.consume(httpResponse.getEntity());
			return "match";
		} else {
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				Log.v(TAG, strResult);
				return strResult;
			} else {
				EntityUtils.consume(httpResponse.getEntity());
				throw new NaoException(""
						+ httpResponse.getStatusLine().getStatusCode());
			}
		}

	}

	/**
	 * Posts userCode and the numeric i_type with the session cookie, and returns the raw identify
	 * info.
	 */
	public String getIdentifyInfo(String userCode, int type)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/identifyApi/getIdentifyInfo.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_code", userCode));
		params.add(new BasicNameValuePair("i_type", type + ""));

		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Sends one group of four indexed fields for each attachment that has a picture address, then
	 * i_type, with the session cookie. attachs must not be null.
	 */
	public String updateIdentifyInfo(List<PicAttach> attachs, int type)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/identifyApi/updateIdentifyInfo.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < attachs.size(); i++) {
			PicAttach attach = attachs.get(i);
			// The suffix is the list position, not a running count, so skipped entries leave gaps.
			// For addresses [a, null, c] the body carries the _0 and _2 groups but no _1 group. A
			// list with no addresses sends i_type alone.
			if (attach.getPicAddr() != null) {
				params.add(new BasicNameValuePair("attach_name_" + i, attach
						.getAttachName()));
				params.add(new BasicNameValuePair("pic_addr_" + i, attach
						.getPicAddr()));
				params.add(new BasicNameValuePair("pic_type_" + i, attach
						.getPicType() + ""));
				params.add(new BasicNameValuePair("pic_order_" + i, attach
						.getPicOrder() + ""));
			}
		}
		params.add(new BasicNameValuePair("i_type", type + ""));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Posts content and score for order_id, addressed to the to_man user code, with the session
	 * cookie.
	 */
	public String addReview(Appraise appraise) throws ClientProtocolException,
			IOException, NaoException {
		String url = PREFIXURL + "/quavobex/reviewApi/addReview.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("order_id", appraise.getOrderId()
				+ ""));
		params.add(new BasicNameValuePair("to_man", appraise.getToUserCode()));
		params.add(new BasicNameValuePair("content", appraise.getContent()));
		params.add(new BasicNameValuePair("score", appraise.getScore() + ""));
		// review_type is "2" when isTourist is true and "1" otherwise, so the same Appraise is
		// labelled by the caller's role.
		if (isTourist) {
			params.add(new BasicNameValuePair("review_type", "2"));
		} else {
			params.add(new BasicNameValuePair("review_type", "1"));
		}
		// The loop checks getImageList() for null on every pass, so a null list sends no pic_addr_
		// pairs. Images are numbered from 0 in list order, and an entry with a null address is
		// still added.
		for (int i = 0; appraise.getImageList() != null
				&& i < appraise.getImageList().size(); i++) {
			PicAttach image = appraise.getImageList().get(i);
			params.add(new BasicNameValuePair("pic_addr_" + i, image
					.getPicAddr()));

		}
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Requests a verification code for receiver over contactWay, with no Cookie header.
	 * country_code is included only when areaCode is non-empty.
	 */
	public String sendValidCode(String codeType, String contactWay,
			String receiver, String areaCode) throws ClientProtocolException,
			IOException, NaoException {
		String url = PREFIXURL + "/quavobex/otherApi/sendValidCode.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (!TextUtils.isEmpty(areaCode)) {
			params.add(new BasicNameValuePair("country_code", areaCode));
		}
		params.add(new BasicNameValuePair("code_type", codeType));
		params.add(new BasicNameValuePair("contact_way", contactWay));
		params.add(new BasicNameValuePair("receiver", receiver));
		// token is the MD5Util digest of receiver followed by a constant suffix. It therefore
		// depends only on receiver, and two calls for the same receiver send the same token.
		params.add(new BasicNameValuePair(
				"token",
				MD5Util.getStringMD5(receiver
						+ "TOKEN_SALT_PLACEHOLDER")));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Posts the start and end day to myMoney.do with the session cookie, both exactly as given.
	 */
	public String myMoney(String startDay, String endDay)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/guideApi/myMoney.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("start_time", startDay));
		params.add(new BasicNameValuePair("end_time", endDay));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Both field names contain "password", so setHttpRequestEntity logs them as "***". The account
	 * is identified by the session cookie.
	 */
	public String modifyPwd(String oldPassword, String newPassword)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/commonApi/modifyPwd.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("old_password", oldPassword));
		params.add(new BasicNameValuePair("new_password", newPassword));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Posts album metadata with the session cookie.
	 */
	public String uploadPhoto(Album album) throws ClientProtocolException,
			IOException, NaoException {
		String url = PREFIXURL + "/quavobex/guideApi/uploadPhoto.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// p_addr_code is always sent, but p_name and p_desc are sent only when non-empty. Blank
		// text is left out rather than sent as an empty field.
		if (!TextUtils.isEmpty(album.getName())) {
			params.add(new BasicNameValuePair("p_name", album.getName()));
		}
		params.add(new BasicNameValuePair("p_addr_code", album.getAddrCode()));
		if (!TextUtils.isEmpty(album.getDescription())) {
			params.add(new BasicNameValuePair("p_desc", album.getDescription()));
		}
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Pages through the locator's guide album without a Cookie header. user_code is added after
	 * the paging fields.
	 */
	public String getGuideAlbum(Locator locator, SplitPage splitPage)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/otherApi/getGuideAlbum.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (splitPage.getTotalRows() != 0) {
			params.add(new BasicNameValuePair("rownum", splitPage
					.getTotalRows() + ""));
		}
		if (splitPage.getPageSize() != 0) {
			params.add(new BasicNameValuePair("pagesize",
					splitPage.getPageSize() + ""));
		}
		params.add(new BasicNameValuePair("currentpage", splitPage
				.getCurrentPage() + ""));
		params.add(new BasicNameValuePair("gopage",
				(splitPage.getCurrentPage() + 1) + ""));
		params.add(new BasicNameValuePair("user_code", locator.getUserCode()));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Deletes several photos in one request with the session cookie.
	 */
	public String delPhoto(List<Album> selectedAlbums)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/guideApi/delPhoto.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		StringBuffer stringBuffer = new StringBuffer();
		// Ids are joined with commas: ids 3 and 7 build ",3,7", and substring(1) sends "3,7". An
		// empty list sends no photo_id at all, so the POST goes out with no body.
		for (Album album : selectedAlbums) {
			stringBuffer.append("," + album.getId());
		}
		if (stringBuffer.length() > 0) {
			params.add(new BasicNameValuePair("photo_id", stringBuffer
					.substring(1) + ""));
		}
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Guide article endpoint with title and content only. The OrderShow overload below posts to
	 * the tourist endpoint and adds pictures.
	 */
	public String addArticle(String title, String content)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/guideApi/addArticle.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("title", title));
		params.add(new BasicNameValuePair("content", content));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}

	}

	/**
	 * Replaces the guide description with the given text, identified by the session cookie.
	 */
	public String editGuideDesc(String description)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/guideApi/editGuideDesc.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("desc_content", description));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Public read of a guide's description by user code, with no Cookie header.
	 */
	public String getGuideDesc(Locator mLocator)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/otherApi/getGuideDesc.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_code", mLocator.getUserCode()));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Reads the logged-in guide's bank card with an empty form and the session cookie.
	 */
	public String getBankCard() throws ClientProtocolException, IOException,
			NaoException {
		String url = PREFIXURL + "/quavobex/guideApi/getBankCard.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Adds or edits a card depending on its id, with the session cookie.
	 */
	public String addOrEditBankCard(BankCounter bankCounter)
			throws ClientProtocolException, IOException, NaoException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String url;
		// An id of 0 marks a new card, which goes to addBankCard.do with no id field. Any other id
		// goes to editBankCard.do and is sent first as "id", ahead of the holder name, bank name
		// and card code.
		if (bankCounter.getId() == 0) {
			url = PREFIXURL + "/quavobex/guideApi/addBankCard.do";
		} else {
			url = PREFIXURL + "/quavobex/guideApi/editBankCard.do";
			params.add(new BasicNameValuePair("id", ""
					+ bankCounter.getId()));
		}
		params.add(new BasicNameValuePair("user_name", bankCounter.getName()));
		params.add(new BasicNameValuePair("bank_name", bankCounter.getBank()));
		params.add(new BasicNameValuePair("card_code", bankCounter.getCounter()));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}

	}

	/**
	 * Forwards the caller's pairs in their order, copied into a new list, with no Cookie header.
	 * nameValuePairs must not be null.
	 */
	public String payReturn(List<NameValuePair> nameValuePairs)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/otherApi/payReturn.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.addAll(nameValuePairs);

		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Pages through guide money details with the session cookie. The paging fields and optional
	 * orderBy follow the same rules as the other list calls.
	 */
	public String myMoneyDetail(SplitPage splitPage, String start, String end)
			throws ParseException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/guideApi/myMoneyDetail.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (splitPage.getTotalRows() != 0) {
			params.add(new BasicNameValuePair("rownum", splitPage
					.getTotalRows() + ""));
		}
		if (splitPage.getPageSize() != 0) {
			params.add(new BasicNameValuePair("pagesize",
					splitPage.getPageSize() + ""));
		}
		params.add(new BasicNameValuePair("currentpage", splitPage
				.getCurrentPage() + ""));
		params.add(new BasicNameValuePair("gopage",
				(splitPage.getCurrentPage() + 1) + ""));
		if (splitPage.getProperty() != null
				&& !TextUtils.isEmpty(splitPage.getProperty().getOrderBy())) {
			params.add(new BasicNameValuePair("orderBy", splitPage.getProperty()
					.getOrderBy()));
		}
		// start_time and end_time are always sent, even when null or empty.
		params.add(new BasicNameValuePair("start_time", start));
		params.add(new BasicNameValuePair("end_time", end));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Posts the order's id as order_id with the session cookie.
	 */
	public String getOrderServiceProcess(Order order)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/orderApi/getOrderServiceProcess.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("order_id", order.getId() + ""));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Sets a new password by phone number and verification code, without a session. new_password
	 * is masked in the log, and user_type passes through as the caller gives it.
	 */
	public String resetPwd(String code, String phoneNo, String password,
			String type) throws ClientProtocolException, IOException,
			NaoException {
		String url = PREFIXURL + "/quavobex/otherApi/resetPwd.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("valid_code", code));
		params.add(new BasicNameValuePair("mobilephone", phoneNo));
		params.add(new BasicNameValuePair("new_password", password));
		params.add(new BasicNameValuePair("user_type", type));

		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Sends free-text feedback without a Cookie header.
	 */
	public String feedbackAdd(String content) throws ClientProtocolException,
			IOException, NaoException {
		String url = PREFIXURL + "/quavobex/otherApi/feedbackAdd.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("content", content));

		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * This endpoint takes the order id under the name "id", not "order_id" as the order-state
	 * calls do.
	 */
	public String getOrderInfo(Order order) throws ClientProtocolException,
			IOException, NaoException {
		String url = PREFIXURL + "/quavobex/orderApi/getOrderInfo.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", order.getId() + ""));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Like payReturn, forwards a copy of the caller's pairs, but this call also sends the session
	 * cookie.
	 */
	public String payOrderTip(List<NameValuePair> nameValuePairs)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/otherApi/payOrderTip.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.addAll(nameValuePairs);

		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Tourist article endpoint with the session cookie. Pictures follow title and content as
	 * pic_addr_0, pic_addr_1 and so on in list order, and a null image list sends none.
	 */
	public String addArticle(OrderShow orderShow)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/customApi/addArticle.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("title", orderShow.getTitle()));
		params.add(new BasicNameValuePair("content", orderShow.getContent()));
		for (int i = 0; orderShow.getImageList() != null
				&& i < orderShow.getImageList().size(); i++) {
			PicAttach image = orderShow.getImageList().get(i);
			params.add(new BasicNameValuePair("pic_addr_" + i, image
					.getPicAddr()));
		}
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Pages through the tourist's own articles with the session cookie. The paging fields and
	 * optional orderBy follow the usual rules.
	 */
	public String getCustomArticleList(SplitPage splitPage, String title,
			String startTime, String endTime) throws ClientProtocolException,
			IOException, ParseException, NaoException {
		String url = PREFIXURL + "/quavobex/customApi/getCustomArticleList.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (splitPage.getTotalRows() != 0) {
			params.add(new BasicNameValuePair("rownum", splitPage
					.getTotalRows() + ""));
		}
		if (splitPage.getPageSize() != 0) {
			params.add(new BasicNameValuePair("pagesize",
					splitPage.getPageSize() + ""));
		}
		params.add(new BasicNameValuePair("currentpage", splitPage
				.getCurrentPage() + ""));
		params.add(new BasicNameValuePair("gopage",
				(splitPage.getCurrentPage() + 1) + ""));
		if (splitPage.getProperty() != null
				&& !TextUtils.isEmpty(splitPage.getProperty().getOrderBy())) {
			params.add(new BasicNameValuePair("orderBy", splitPage.getProperty()
					.getOrderBy()));
		}
		// title, start_time and end_time are each sent only when non-empty, so any unset filter is
		// left out of the body.
		if (!TextUtils.isEmpty(title)) {
			params.add(new BasicNameValuePair("title", title));
		}
		if (!TextUtils.isEmpty(startTime)) {
			params.add(new BasicNameValuePair("start_time", startTime));
		}
		if (!TextUtils.isEmpty(endTime)) {
			params.add(new BasicNameValuePair("end_time", endTime));
		}
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Deletes one tourist article by its id, with the session cookie.
	 */
	public String delArticle(OrderShow orderShow)
			throws ClientProtocolException, IOException, NaoException {

		String url = PREFIXURL + "/quavobex/customApi/delArticle.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", orderShow.getId() + ""));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}

	}

	/**
	 * Pages through free-time details with the session cookie. coupon_code is added only when
	 * non-empty.
	 */
	public String myFreeTimeDetail(SplitPage splitPage, String couponCode)
			throws ClientProtocolException, IOException, ParseException,
			NaoException {
		String url = PREFIXURL + "/quavobex/customApi/myFreeTimeDetail.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (splitPage.getTotalRows() != 0) {
			params.add(new BasicNameValuePair("rownum", splitPage
					.getTotalRows() + ""));
		}
		if (splitPage.getPageSize() != 0) {
			params.add(new BasicNameValuePair("pagesize",
					splitPage.getPageSize() + ""));
		}
		params.add(new BasicNameValuePair("currentpage", splitPage
				.getCurrentPage() + ""));
		params.add(new BasicNameValuePair("gopage",
				(splitPage.getCurrentPage() + 1) + ""));
		if (splitPage.getProperty() != null
				&& !TextUtils.isEmpty(splitPage.getProperty().getOrderBy())) {
			params.add(new BasicNameValuePair("orderBy", splitPage.getProperty()
					.getOrderBy()));
		}
		if (!TextUtils.isEmpty(couponCode)) {
			params.add(new BasicNameValuePair("coupon_code", couponCode));
		}
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * No form fields are sent; only the session cookie goes with the request.
	 */
	public String myFreeTime(Tourist mTourist) throws ClientProtocolException,
			IOException, NaoException {
		String url = PREFIXURL + "/quavobex/customApi/myFreeTime.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Public read of the ad list for adType, with no Cookie header.
	 */
	public String getAdInfoList(String adType) throws ClientProtocolException,
			IOException, NaoException {
		String url = PREFIXURL + "/quavobex/otherApi/getAdInfoList.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ad_type", adType));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Coordinates are turned into text by Double's string form. So 31.25 is sent as "31.25", while
	 * very small magnitudes use exponent notation such as "1.0E-4".
	 */
	public String uploadLocation(double latitude, double longitude)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/guideApi/uploadLocation.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("latitude", latitude + ""));
		params.add(new BasicNameValuePair("longitude", longitude + ""));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Public read of a guide's attachments of one numeric type, with no Cookie header.
	 */
	public String getGuideAttach(String userCode, int attachType)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/otherApi/getGuideAttach.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_code", userCode));
		params.add(new BasicNameValuePair("attach_type", attachType + ""));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Posts attach_code and the numeric attach_type to the guide endpoint with the session cookie.
	 */
	public String uploadGuideAttach(Attach attach)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/guideApi/uploadGuideAttach.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("attach_code", attach
				.getAttachCode()));
		params.add(new BasicNameValuePair("attach_type", attach
				.getAttachType() + ""));

		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Deletes one guide attachment by id, sent as attach_id, with the session cookie.
	 */
	public String delGuideAttach(Attach attach) throws ClientProtocolException,
			IOException, NaoException {
		String url = PREFIXURL + "/quavobex/guideApi/delGuideAttach.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("attach_id", attach.getId() + ""));

		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Tourist counterpart of getGuideAttach, also public, with no Cookie header.
	 */
	public String getCustomAttach(String userCode, int attachType)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/otherApi/getCustomAttach.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_code", userCode));
		params.add(new BasicNameValuePair("attach_type", attachType + ""));
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Tourist counterpart of uploadGuideAttach, with the same two fields and the session cookie.
	 */
	public String uploadCustomAttach(Attach attach)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/customApi/uploadCustomAttach.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("attach_code", attach
				.getAttachCode()));
		params.add(new BasicNameValuePair("attach_type", attach
				.getAttachType() + ""));

		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Tourist counterpart of delGuideAttach, sending attach_id with the session cookie.
	 */
	public String delCustomAttach(Attach attach)
			throws ClientProtocolException, IOException, NaoException {
		String url = PREFIXURL + "/quavobex/customApi/delCustomAttach.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("attach_id", attach.getId() + ""));

		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		httpRequest.setHeader(
				"Cookie",
				SharedPreferencesManager.getInstance()
						.getString("SESSIONID"));
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

	/**
	 * Public and parameterless: posts an empty body without a Cookie header and returns the raw
	 * configuration text.
	 */
	public String getConfig() throws ClientProtocolException, IOException,
			NaoException {
		String url = PREFIXURL + "/quavobex/otherApi/getConfig.do";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		HttpPost httpRequest = new HttpPost(url);
		setHttpRequestEntity(url, params, httpRequest);
		HttpResponse httpResponse = getHttpClient().execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			Log.v(TAG, strResult);
			return strResult;
		} else {
			EntityUtils.consume(httpResponse.getEntity());
			throw new NaoException(""
					+ httpResponse.getStatusLine().getStatusCode());
		}
	}

}
