/*
 * Configures a web view for the in-game browser and adds saving an image from its context menu.
 * The constructor sets the id that the layout rules use, registers for context menus and sends
 * downloads to an external VIEW intent. It also picks the cache mode by network state, appends the
 * SDK type and version to the user agent, and sets storage, zoom and cookie options.
 * onCreateContextMenu records the pressed image's URL and adds save and cancel items. Choosing
 * save calls requestPermission, which either starts SaveImage or asks for storage permission, and
 * onRequestPermissionsResult resumes the save if permission is granted. SaveImage downloads and
 * decodes the image off the main thread, writes it as a JPEG to an IngameBrowser folder and shows
 * the result as a toast.
 */
package com.tencent.slugsdk.newest.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *
 * 填充好配置的slugWebView
 *
 **/
public class SlugWebView extends WebView {
    private static final String TAG = "SlugWebView";
    private static final String USER_AGENT = " Android TIEM Ingame Browser/";
    private static final String USER_AGENT_NEWEST = " Newest";
    private static final String USER_AGENT_STABLE = " Stable";

    private static final String MENU_ITEMTITLE = "存储图像";
    private static final String HEADER_TITLE = "提示";
    private static final String HEADER_CANCEL = "取消";
    private static final String TOAST_SAVEIMAGETOSD_NOPERMISSION = "没有权限存储图像，可在\"设置->应用管理\"中打开存储权限";
    private static final String TOAST_SAVEIMAGETOSD = "存储图像时需要访问SD卡";
    private Activity ctx;
    private String imgUrl;
    /**
     * Must match in requestPermissions and in onRequestPermissionsResult, which the activity
     * reaches through SlugWebActivityMethod.onRequestPermissionsResultMethod.
     */
    private static final int EXTERNAL_STORAGE_REQUEST_CODE = 2017;
    private static final String INTENT_ACTION = "android.intent.action.VIEW";

    //浏览器cache data
    private static final String DIR_APPCACHE = "appcache";
    private static final String DIR_DATABASES = "databases";
    private static final String DIR_GEOLOCATION = "geolocation";

    /**
     * Must equal SlugLayout's WEBVIEW_ID, because the layout rules there refer to this id.
     */
    private static final int WEBVIEW_ID = 1;

    public SlugWebView(Activity activity) {
        super(activity);
        try {
            this.ctx = activity;
            setId(WEBVIEW_ID);
            // Registration makes the activity receive context menu events for this view, which it
            // can forward here through SlugWebActivityMethod.onCreateContextMenuMethod.
            activity.registerForContextMenu(this);

            //下载支持
            this.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    try {
                        // browser 去下载
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(INTENT_ACTION, uri);
                        ctx.startActivity(intent);
                    } catch (Exception e) {
                        SlugLog.e(TAG, e);
                    }
                }
            });

            //解决addjs漏洞
            if (Build.VERSION.SDK_INT >= 11) {
                // Removes these named JavaScript interfaces so page scripts cannot call them.
                removeJavascriptInterface("searchBoxJavaBridge_");
                removeJavascriptInterface("accessibility");
                removeJavascriptInterface("accessibilityTraversal");
            }

            WebSettings s = getSettings();

            ConnectivityManager cm = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // check whether there's connection availble
            if (cm.getActiveNetworkInfo() == null) {
                // With no active network, cached copies are used even when they are stale;
                // otherwise the normal cache rules apply.
                s.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            } else {
                s.setCacheMode(WebSettings.LOAD_DEFAULT);
            }

            //user agent
            String userAgentString = s.getUserAgentString();

            // Both stay empty if the config is missing or throws, so the user agent then ends with
            // USER_AGENT and nothing after it.
            String version = "";
            String sdkType = "";
            try {
                if (SlugConfig.getInstance() != null) {
                    version = SlugConfig.getInstance().getSdkVersion();
                    if (SlugConfig.getInstance().isNewVersionSDK()) {
                        sdkType = USER_AGENT_NEWEST;
                    } else {
                        sdkType = USER_AGENT_STABLE;
                    }
                }
            } catch (Exception e) {
                SlugLog.e(TAG, e);
            }
            // Example: for a new-version SDK with version "1.2", the result is the default agent,
            // then " Newest", then USER_AGENT, then "1.2".
            s.setUserAgentString(userAgentString + sdkType + USER_AGENT + version);

            // 设置javascript
            s.setJavaScriptEnabled(true);
            // Turning off file access fits with onCreateMethod's rejection of file: URLs.
            s.setAllowFileAccess(false);
            s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            s.setSupportZoom(true);
            s.setBuiltInZoomControls(true);
            s.setUseWideViewPort(true); //设置此属性，可任意比例缩放。
            s.setSupportMultipleWindows(false);

            if (Build.VERSION.SDK_INT >= 11) {
                //API level 11以上，判断是否设置按钮。默认为true
                s.setDisplayZoomControls(false);
            }

            s.setLoadWithOverviewMode(true);
            // enable Web Storage: localStorage, sessionStorage
            s.setAppCacheEnabled(true);
            s.setDatabaseEnabled(true);
            s.setDomStorageEnabled(true);
            s.setGeolocationEnabled(true);
            // 设置缓存的最大容量
            s.setAppCacheMaxSize(Long.MAX_VALUE);
            // 设置WebStorage_path
            s.setAppCachePath(ctx.getDir(DIR_APPCACHE, Context.MODE_PRIVATE)
                    .getPath());
            s.setDatabasePath(ctx.getDir(DIR_DATABASES, Context.MODE_PRIVATE)
                    .getPath());
            s.setGeolocationDatabasePath(ctx.getDir(DIR_GEOLOCATION,
                    Context.MODE_PRIVATE).getPath());

            // enable plugins
            s.setPluginState(WebSettings.PluginState.ON_DEMAND);
            s.setRenderPriority(WebSettings.RenderPriority.HIGH);

            //不保存密码
            s.setSavePassword(false);

            //chrome调试
            if (Build.VERSION.SDK_INT >= 19
                    && (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            //允许https,http混合加载
            if (Build.VERSION.SDK_INT >= 21) {
                s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }


            // 同步cookie
            CookieSyncManager.createInstance(ctx);
            // createInstance must run before getInstance.
            CookieSyncManager.getInstance().sync();

        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            // Both menu items share this listener. Only the save title is handled; cancel returns
            // false and gets default menu handling.
            MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getTitle() != null &&
                            MENU_ITEMTITLE.equals(item.getTitle().toString())) {
                        requestPermission();
                        return true;
                    }
                    return false;
                }
            };
            if (v instanceof WebView) {
                WebView webView = (WebView) v;
                WebView.HitTestResult result = webView.getHitTestResult();
                // Without a hit result, no menu items are added.
                if (result == null) {return;}

                int type = result.getType();
                if (WebView.HitTestResult.IMAGE_TYPE == type || WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE == type) {

                   // Kept in a field because the save may run later, after the permission dialog;
                   // a later long press on another image overwrites it.
                   imgUrl = result.getExtra();
                    menu.setHeaderTitle(HEADER_TITLE);
                    menu.add(0, v.getId(), 0, MENU_ITEMTITLE).setOnMenuItemClickListener(listener);
                    // The cancel item's id is twice the view id, 2 for id 1, so it differs from
                    // the save item's id.
                    menu.add(0, v.getId() + v.getId(), 1, HEADER_CANCEL).setOnMenuItemClickListener(listener);
                }
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * On API 23 and later, the save starts only if write permission is already held. Otherwise the
     * method shows a toast when a rationale is due and requests permission, and the outcome
     * arrives in onRequestPermissionsResult.
     */
    private void requestPermission() {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                // need request permission
                int resultCode = ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (resultCode != PackageManager.PERMISSION_GRANTED) {

                    boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    if (shouldProvideRationale) {
                        // if user has ever refused , then toast
                        Toast.makeText(ctx, TOAST_SAVEIMAGETOSD, Toast.LENGTH_SHORT).show();
                    }
                    ActivityCompat.requestPermissions(ctx, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_REQUEST_CODE);
                } else {
                    // already cool
                    new SaveImage().execute(imgUrl);
                }
            } else {
                // android 6.0 below no need to request permission
                new SaveImage().execute(imgUrl);
            }

        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Android 6.0需要申请危险权限
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored.
        if (EXTERNAL_STORAGE_REQUEST_CODE == requestCode) {
            try {
                // An empty result array, as happens when the request is cancelled, is treated as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new SaveImage().execute(imgUrl);
                } else {
                    Toast.makeText(ctx.getApplicationContext(), TOAST_SAVEIMAGETOSD_NOPERMISSION, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                SlugLog.e(TAG, e);
            }
        }
    }

    private class SaveImage extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // params[0] is imgUrl; if it is null or malformed, this throws and the catch
                // returns the failure message.
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Accept", "*/*");
                // The connect timeout is 10 seconds and the read timeout is 40 seconds.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(40000);
                InputStream is = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                connection.disconnect();
                // decodeStream returns null when the data is not a decodable image.
                if (bitmap == null) {return "存储图像失败";}

                File dir = new File(Environment.getExternalStorageDirectory(), "IngameBrowser");
                // mkdir creates only this single folder, not missing parents.
                if (!dir.exists() && !dir.mkdir()) {
                    return "创建存储路径失败";
                }

                // The file is named after the current time in milliseconds.
                String fileName = System.currentTimeMillis() + ".jpg";
                File file = new File(dir, fileName);
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();

                String absolutePath = file.getAbsolutePath();
                // Tells the media scanner about the new file so gallery apps can list it.
                ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + absolutePath)));
                return "存储图像成功";
            } catch (Exception e) {
                SlugLog.e(TAG, e);
                return "存储图像失败";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                Toast.makeText(ctx.getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                SlugLog.e(TAG, e);
            }
        }
    }

}
