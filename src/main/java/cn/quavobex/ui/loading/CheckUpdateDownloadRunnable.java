/*
 * Asks the server for the newest version of this app, and downloads and installs it if the user
 * agrees. run posts the package name, turns the reply into an AppInfo and compares its versionCode
 * with the installed one. When the server is newer, the worker thread polls once a second while
 * the UI-thread handler shows a confirm dialog. The dialog's buttons set the volatile isDownload
 * or isNext flags, which end the wait. On agreement, run sets the inherited mLocalPath and
 * mRemotePath and runs DownloadRunnable's own run on this thread. Its finish listener marks
 * success through the tag, and the apk is installed only when its package and signatures match the
 * installed app.
 */
package cn.quavobex.ui.loading;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.quavobex.QuavobexNao;
import cn.quavobex.bean.AppInfo;
import cn.quavobex.bean.QuavobexRoot;
import cn.quavobex.exception.NaoException;
import cn.quavobex.utils.DownloadRunnable;

import com.fenvoto.di.json.JSONDeserializer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateDownloadRunnable extends DownloadRunnable {
    private static final String TAG = "CheckUpdateDownloadRunnable";

    /**
     * Set on the UI thread by the positive button and read by the waiting loop on the worker
     * thread, hence volatile.
     */
    private volatile boolean isDownload; // 是否需要下载　
    /**
     * Set by the negative button, or by createDownloadDialog when the dialog fails. Either way,
     * run then returns without downloading.
     */
    private volatile boolean isNext; // 下次再说
    /**
     * Written on the UI thread by createDownloadDialog. The loop reads it so it does not post
     * another dialog while one is showing.
     */
    private volatile Dialog downloadDialog;
    private Context mContext;
    /** The activity passed in: the dialog needs its window, which the application context lacks. */
    private Context dialogContext;
    /**
     * Bound to the looper of the thread that constructs this object. The dialog and the toast are
     * posted through it, so construction has to happen on the main thread.
     */
    private Handler handler = new Handler();

    public CheckUpdateDownloadRunnable(Context mContext) {
        super();
        // The application context serves the download and the install; the activity only shows
        // the dialog.
        this.mContext = mContext.getApplicationContext();
        this.dialogContext = mContext;
    }


    /**
     * 取得最新版本号
     *
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     * @throws NaoException
     */
    public String
    getAppVersion(String app_package) throws ClientProtocolException, IOException, NaoException {
        // Sends app_package as a UTF-8 form field and returns the raw response body. Any status
        // other than 200 becomes a NaoException whose message is the status code as text.
        String url = QuavobexNao.PREFIXURL
                + "/quavobex/otherApi/getAppVersion.do";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        NameValuePair pair1 = new BasicNameValuePair("app_package", app_package);
        params.add(pair1);
        HttpPost httpRequest = new HttpPost(url);

        // 创建 UrlEncodedFormEntity 对象
        StringBuilder paramsBuilder = new StringBuilder();
        // The loop only builds a query-style string for the log line; the request body itself
        // comes from UrlEncodedFormEntity.
        if (params != null && params.size() > 0) {
            for (final NameValuePair nameValuePair : params) {
                paramsBuilder.append("&" + nameValuePair.getName() + "=" + nameValuePair.getValue());
            }
            httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
        }
        // substring(1) drops the leading "&", so a single pair logs as "url?app_package=x".
        Log.d(TAG, "url:" + url + "?"
                + (paramsBuilder.length() > 0 ? paramsBuilder.substring(1) : paramsBuilder.toString()));
        HttpResponse httpResponse = getHttpClient().execute(
                httpRequest);

        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new NaoException(httpResponse.getStatusLine().getStatusCode() + "");
        } else {
            String strResult = EntityUtils.toString(httpResponse.getEntity());
            Log.v(TAG, strResult);
            return strResult;
        }
    }

    @Override
    public void run() {
        try {
            String result = getAppVersion(mContext.getPackageName());
            Log.d(TAG, "result:" + result);
            JSONDeserializer jsonDeserializer = new JSONDeserializer();
            final JSONObject jsonObject = new JSONObject(result);
            // The server puts the version under "result"; it is copied to "appInfo" so the
            // deserializer fills QuavobexRoot's appInfo. A missing "result" throws JSONException and
            // the check ends quietly.
            jsonObject.put("appInfo", jsonObject.get("result"));
            QuavobexRoot root = jsonDeserializer.deserialize(QuavobexRoot.class,
                    jsonObject);

            final AppInfo appInfo = root.getAppInfo();
            // A missing appInfo, or a versionCode of 0, counts as a failed request and ends the
            // check with no message.
            if (appInfo == null || appInfo.getVersionCode() == 0) { // 请求不成功
                return;
            }

            int serverVersion = appInfo.getVersionCode();
            // Returns -1 when the lookup fails, so any positive server version then counts as
            // newer.
            int localVersion = this.getPackageVersionCode(mContext, mContext.getPackageName());
            Log.e(getClass().getName(), "serverVersion:" + serverVersion);
            Log.e(getClass().getName(), "localVersion:" + localVersion);
            if (serverVersion > localVersion) {
                // The target is named after the server version in the external cache dir; for
                // example, version 42 gives ".../42.apk". A file already there from an earlier run
                // is deleted first.
                File file = new File(mContext.getExternalCacheDir().getAbsolutePath()
                        + File.separator + serverVersion + ".apk");
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                if (file.exists()) {
                    file.delete();
                }

                // 等待确定下载
                while (!isDownload) {
                    // The skip flag is checked on every pass. If no dialog is showing, a new one
                    // is posted, so closing it without a button brings it back after the next
                    // sleep.
                    if (isNext) {
                        return; // 跳过
                    }
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        Log.e(getClass().getName(), "isShowing");
                        // 已经显示
                        ;
                    } else {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                createDownloadDialog(dialogContext, appInfo);
                            }
                        });
                    }
                    // Interrupting the thread here ends the whole check through the
                    // InterruptedException catch.
                    Thread.sleep(1000);
                }
                // 下载文件
                mLocalPath = file.getAbsolutePath();
                // Uses the same download endpoint as the avatar images, with appInfo.getUrl() as
                // the attach code.
                mRemotePath = QuavobexNao.PREFIXURL
                        + "/quavobex/otherApi/downloadfile.do?attachCode=" + appInfo.getUrl();

                // 设置下载监听
                this.addDownloadListener(new OnDownloadListener() {

                    @Override
                    public void onTerminate(DownloadRunnable runnable) {
                    }

                    @Override
                    public void onStart(HttpGet httpGet) {

                    }

                    @Override
                    public void onProgress(int progress) {
                        Log.d(TAG, "progress" + progress);
                    }

                    @Override
                    public void onPreExecute() {
                    }

                    @Override
                    public void onPause(DownloadRunnable runnable, Exception e) {
                    }

                    @Override
                    public void onFinish(DownloadRunnable runnable, String url,
                                         String filePath, String message) {
                        // The tag is the only success signal. run reads it once super.run returns,
                        // and it stays unset if the download does not finish.
                        setTag(true);
                    }
                });

                // The parent's transfer runs synchronously on this thread, so the install step
                // below comes only after it returns.
                super.run();
                Log.e(getClass().getName(), "finishDownload!&&receiveUserAction");

                // 安装apk
                if (getTag() != null && (Boolean) getTag()) {
                    // A downloaded apk whose package name or signatures differ from the installed
                    // app is deleted, not installed.
                    if (isSignedLikeInstalledApp(file)) {
                        installApp(file);
                    } else {
                        Log.e(TAG, "apk signature does not match installed package");
                        file.delete();
                    }
                }
            } else {
                // Posted because a toast has to be shown from a looper thread; mContext is the
                // application context.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(mContext, "已经是最新版本！",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

        } catch (ClientProtocolException e) {
            // Every failure is only logged, and the check ends without telling the user.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NaoException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * 校验apk的包名和签名与当前已安装的应用一致
     */
    private boolean isSignedLikeInstalledApp(File file) {
        // Returns false when the archive cannot be parsed, names another package, or either side
        // has no signatures, and also on any exception. Otherwise it compares the two signature
        // lists as sets, so order and duplicates do not matter.
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);
            if (archive == null || !mContext.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 安装apk
     */
    private void installApp(File file) {

        // Opens the system installer with the apk MIME type. FLAG_ACTIVITY_NEW_TASK is required
        // because mContext is the application context, not an activity.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()),
                "application/vnd.android.package-archive");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);

    }

    /***
     * 显示下载更新提示dialog
     */
    private void createDownloadDialog(Context context, final AppInfo appInfo) {
        try {
            // Both button listeners only set a flag for the waiting loop; the dialog then closes
            // itself. Touching outside is disabled so that a stray tap does not close it.
            StandardAlertDialog.Builder builder = new StandardAlertDialog.Builder(
                    context);
            builder.setTitle("检测到新版本");
            builder.setMessage(getAppMessage(context,
                    appInfo.getVersionName(), appInfo.getRemark()));
            builder.setPositiveButton("下载并安装",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {

                            isDownload = true;
                        }
                    });
            builder.setNegativeButton("下次再说",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            isNext = true;
                        }
                    });
            downloadDialog = builder.create();
            downloadDialog.setCanceledOnTouchOutside(false);
            downloadDialog.show();
        } catch (Throwable e) {
            // If the dialog cannot be built or shown, nothing is downloaded without asking.
            isNext = true;
            e.printStackTrace();
        }
    }


    /**
     * 获取更新信息
     *
     * @param mContext
     * @param versionId
     * @param version_tips
     * @return
     */
    private static String getAppMessage(Context mContext, String versionId, String version_tips) {

        // If the package lookup fails part way, whatever was already appended is returned, which
        // may be an empty string.
        StringBuffer appmessage = new StringBuffer();
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
            appmessage.append(pi.applicationInfo.loadLabel(pm).toString());
            // E.g. label "Quavobex" and versionId "2.1" give "Quavobex v2.1版本:\n\n", followed by the
            // remark when it is not empty.
            appmessage.append(" v" + versionId + "版本" + ":\n\n");
            if (!TextUtils.isEmpty(version_tips)) {
                appmessage.append(version_tips);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appmessage.toString();
    }


    /**
     * 使用PackageManager获取versionCode 根据包名对应的apk 文件的 AndroidManifest.xml
     * 文件中的<manifest android:versionCode="1" 标签获取程序 返回程序的版本号
     */
    public static int getPackageVersionCode(Context context, String packageName) {
        // Returns the versionCode of the named installed package, or -1 when it is not found or
        // the lookup throws.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                return packageInfo.versionCode;
            }
        } catch (NameNotFoundException e) {

            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
