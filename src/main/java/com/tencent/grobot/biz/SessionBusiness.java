/*
 * Drives one Session's module on screen: it downloads the module package, shows it either as a
 * fragment in a separate activity or as a container view laid over the host activity's decor view,
 * and tears it down again. The session's isNewActivity flag picks the path in show, jump, back
 * handling, close and lifecycle forwarding. In overlay mode the container keeps this object in
 * userData and the object is registered with LifeCycle, so the static closeSession can find and
 * unregister it later. A single static keyboard listener reports soft keyboard show and hide to
 * NativeManager, and a download limited to once a day keeps a host list file that
 * checkSecurityValid consults.
 */
package com.tencent.grobot.biz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tencent.grobot.CoreActivity;
import com.tencent.grobot.biz.xy.XYBaseSession;
import com.tencent.grobot.common.FuncUtils;
import com.tencent.grobot.common.ReportUtils;
import com.tencent.grobot.common.ViewUtils;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.log.LogImpl;
import com.tencent.grobot.nb.NativeManager;
import com.tencent.grobot.nb.engine.XYExtendPackages;
import com.tencent.grobot.system.AppContexts;
import com.tencent.grobot.system.Encrpyt;
import com.tencent.grobot.system.Files;
import com.tencent.grobot.system.HTTPS;
import com.tencent.grobot.system.LifeCycle;
import com.tencent.grobot.system.Threads;
import com.tencent.grobot.voice.VoiceService;
import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.up.nb.core.NBBaseContainer;
import com.tencent.up.nb.core.NBBaseFragment;
import com.tencent.up.nb.core.NBCoreInit;
import com.tencent.up.nb.core.manager.ConfigBean;
import com.tencent.up.nb.core.resdownload.ResManager;
import com.tencent.up.nb.core.utils.GlobalUtil;
import com.tencent.up.nb.core.utils.TLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class SessionBusiness<T extends Session> implements LifeCycle.Listener, View.OnClickListener {

    private static final String TAG = "SessionBusiness";
    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000), the minimum gap between remote security-file
     * checks.
     */
    private static final long CHECK_TIME_INTERVAL = 86400000L;
    private static final String DIR_INNER = "settings";
    private static final String FILE_SECURITY = "security.txt";
    private static final String FILE_SECURITY_TEMP = "security.temp";
    protected final T session;
    /**
     * Guards replacement of the security file in the download callback.
     */
    protected final Object lock = new Object();
    private final List<BusinessListener<T>> listeners = new ArrayList<>();
    /**
     * Static so at most one keyboard listener is held across all instances; monitorKeyboard
     * removes the previous one before adding the next.
     */
    private static ViewTreeObserver.OnGlobalLayoutListener sKeyboardLayoutListener;

    /**
     * Shared teardown used by back handling and overlay close. It reports the close and notifies
     * JNI of it only for XYBaseSession instances, then stops voice, hides the soft keyboard,
     * releases NativeManager's keyboard listener and destroys GRobotManager, in that order.
     */
    public static void cleanSession(Session session) {
        JNIManager.reportClose();
        if (session instanceof XYBaseSession) {
            JNIManager.onGRobotClose();
        }
        VoiceService.onDestroy();
        FuncUtils.hideSoftkeyboard();
        NativeManager.getInstance().releaseKeyBoardListener();
        GRobotManager.onDestroy();
    }

    /**
     * Stores the application context under key 1 and builds the extension provider list. It sets
     * the partition id before Files.getNBPath() is read, passes channel 2 when xyChannel is true
     * or 1 otherwise, and uses the module id followed by '-' as a prefix.
     */
    protected static void initNBCore(Context context, Session session, String patitionId, boolean xyChannel, String grade) {
        AppContexts.put(1, context.getApplicationContext());
        ArrayList<HippyAPIProvider> list = new ArrayList<>();
        list.add(new XYExtendPackages());

        Files.setPatitionId(patitionId);
        NBCoreInit.initSDK(context, Files.getNBPath(), session.moduleId(), session.debugNB(),
                xyChannel ? 2 : 1, grade, list, session.moduleId() + "-", new LogImpl());
    }

    /**
     * A null session is treated like a new-activity session. The return value only tells whether
     * the close was dispatched; in overlay mode the removal runs later on the main thread.
     */
    protected static boolean closeSession(final Session session, final String closeAction, final String hippyName) {
        if (session == null || session.isNewActivity()) {
            final Context context = AppContexts.host();
            if (context == null) {
                TLog.d(TAG, "close no context");
                return false;
            }
            // New-activity mode closes by broadcast, so it needs only the host context rather than
            // an activity.
            context.sendBroadcast(CoreActivity.getCloseIntent(context, closeAction));
        } else {
            Context context = AppContexts.hostActivity();
            if (!(context instanceof Activity)) {
                TLog.d(TAG, "close no act");
                return false;
            }
            final Activity act = (Activity) context;
            Threads.mainThread().post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup group = (ViewGroup) act.getWindow().getDecorView();
                    if (group == null) {
                        return;
                    }
                    // Looks up the container by the tag it was given in showInternal; hippyName
                    // must equal that business's tag() string, otherwise nothing is removed and
                    // cleanSession is not called.
                    View hippyView = group.findViewWithTag(hippyName);
                    if (hippyView instanceof NBBaseContainer) {
                        group.removeView(hippyView);
                        NBBaseContainer container = (NBBaseContainer) hippyView;
                        // Unregistering from LifeCycle and clearing userData drop the two
                        // references showInternal set up, so the business stops receiving resume
                        // and pause events.
                        if (container.userData instanceof SessionBusiness) {
                            SessionBusiness<?> business = (SessionBusiness<?>) container.userData;
                            LifeCycle.remove(business);
                            container.userData = null;
                        }
                        cleanSession(session);
                    }
                }
            });
        }
        return true;
    }

    public SessionBusiness(T session) {
        this.session = session;
    }

    /**
     * Forwards to the extension packages only when the flag differs from isNewActivity, which
     * means only for the activity that shows this session. With newActivity false a host event
     * (true) passes; with newActivity true only a non-host event passes.
     */
    @Override
    public void onResume(boolean isHostActivity) {
        if (isHostActivity == session.isNewActivity()) {
            return;
        }
        List<HippyAPIProvider> providers = GlobalUtil.getInstance().getHippyPackages();
        for (HippyAPIProvider provider : providers) {
            if (provider instanceof XYExtendPackages) {
                ((XYExtendPackages) provider).onResume();
            }
        }
    }

    /**
     * Same filter as onResume: only events from the activity that shows this session reach the
     * extension packages.
     */
    @Override
    public void onPause(boolean isHostActivity) {
        if (isHostActivity == session.isNewActivity()) {
            return;
        }
        List<HippyAPIProvider> providers = GlobalUtil.getInstance().getHippyPackages();
        for (HippyAPIProvider provider : providers) {
            if (provider instanceof XYExtendPackages) {
                ((XYExtendPackages) provider).onPause();
            }
        }
    }

    public T session() {
        return session;
    }

    /**
     * A listener already present, judged by equals, is not added twice.
     */
    public void addListener(BusinessListener<T> listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(BusinessListener<T> listener) {
        listeners.remove(listener);
    }

    public abstract void request();

    public abstract String tag();

    /**
     * Asks ResManager to check and fetch the package for the session's url, md5 and module id,
     * passing the inverse of isForce. It returns true only when a config comes back that no longer
     * requires a download, so a null result counts as failure.
     */
    public boolean download() {
        TLog.d(TAG, "downloadNBPackage");
        ConfigBean config = ResManager.getInstance().checkAndDownloadRes(
                session.url(), session.md5(), session.moduleId(), !session.isForce(), true);
        TLog.d(TAG, "downloadNBPackage " + config);
        return config != null && !config.requireDownload;
    }

    public boolean show(Context context) {
        return showInternal(context, session.url(), session.md5());
    }

    /**
     * Uses the host activity, not the application context. New-activity mode starts CoreActivity
     * with the session in its intent, while overlay mode posts show to the main thread because it
     * adds views. True means the start was dispatched, not that the module is visible.
     */
    public boolean jump() {
        final Context context = AppContexts.hostActivity();
        if (context == null) {
            TLog.d(TAG, "jump no context");
            return false;
        }
        TLog.d(TAG, "jump, context=" + context);
        if (session.isNewActivity()) {
            Intent intent = CoreActivity.getOpenIntent(context, session);
            context.startActivity(intent);
        } else {
            Threads.mainThread().post(new Runnable() {
                @Override
                public void run() {
                    show(context);
                }
            });
        }
        return true;
    }

    /**
     * Only new-activity mode lets the tagged fragment consume back. In overlay mode, or when the
     * fragment is missing or returns false, the session is cleaned and false is returned so the
     * caller can go on with normal back handling.
     */
    public boolean onBackPressed(FragmentActivity activity) {
        TLog.d(TAG, "onBackPressed=" + session);
        boolean result = false;
        if (session.isNewActivity()) {
            FragmentManager manager = activity.getSupportFragmentManager();
            Fragment fragment = manager.findFragmentByTag(tag());
            if (fragment instanceof NBBaseFragment) {
                result = ((NBBaseFragment) fragment).onBackPressed();
            }
        }
        if (!result) {
            cleanSession(session);
        }
        return result;
    }

    /**
     * Boot time is reported on every call, including repeats. Each mode looks up tag() first, so a
     * second call finds the existing fragment or container and only logs.
     */
    public boolean showInternal(Context context, String url, String md5) {
        TLog.d(TAG, "showInternal session=" + session);
        ReportUtils.reportBootTime();
        if (session.isNewActivity()) {
            // Fragment mode needs a FragmentActivity for the support fragment manager; a plain
            // Activity makes this return false.
            if (!(context instanceof FragmentActivity)) {
                TLog.d(TAG, "showInternal no ctx");
                return false;
            }
            FragmentActivity activity = (FragmentActivity) context;
            FragmentManager manager = activity.getSupportFragmentManager();
            Fragment fragment = manager.findFragmentByTag(tag());
            if (fragment == null) {
                NBBaseFragment newFragment = NBBaseFragment.newInstance(url, md5, "",
                        session.debugNB() ? "1" : "0", session.moduleId(), session.params());
                FragmentTransaction transaction = manager.beginTransaction();
                // The fragment fills android.R.id.content and is tagged with tag() so later
                // lookups and back handling find it.
                transaction.add(android.R.id.content, newFragment, tag());
                transaction.commit();
                monitorKeyboard(activity);
            } else {
                TLog.d(TAG, "showInternal already add.");
            }
        } else {
            if (!(context instanceof Activity)) {
                TLog.d(TAG, "showInternal no ctx");
                return false;
            }
            Activity activity = (Activity) context;
            ViewGroup group = (ViewGroup) activity.getWindow().getDecorView();
            if (group == null) {
                TLog.d(TAG, "showInternal no decor view.");
                return false;
            }
            // Because of the instanceof check, a view of some other type carrying the same tag
            // does not stop a new container from being added.
            View view = group.findViewWithTag(tag());
            if (!(view instanceof NBBaseContainer)) {
                NBBaseContainer newView = NBBaseContainer.newInstance(activity, url, md5, "",
                        session.debugNB() ? "1" : "0", session.moduleId(), session.params());
                newView.setMonitorListener(new NBBaseContainer.HippyMonitorListener() {
                    @Override
                    public void onMonitor(int code, String msg) {
                        handleMonitorEvent(code, msg);
                    }
                });
                newView.setBackgroundDrawable(null);
                newView.setTag(tag());
                // userData lets closeSession reach this business from the view alone.
                newView.userData = this;
                // Setting a click listener makes the full-screen container clickable, so touches
                // are consumed here rather than passing to host views beneath; onClick itself does
                // nothing.
                newView.setOnClickListener(this);
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                group.addView(newView, params);
                JNIManager.onGRobotShow();
                // Registers for onResume and onPause; closeSession undoes this.
                LifeCycle.put(this);
                monitorKeyboard(activity);
            } else {
                TLog.d(TAG, "showInternal already add.");
            }
        }
        return true;
    }

    /**
     * Installs a layout listener on the decor view that reports soft keyboard changes to
     * NativeManager. It does so only when every bit of SOFT_INPUT_ADJUST_RESIZE is set in the
     * window's softInputMode.
     */
    private void monitorKeyboard(final Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        int softInputMode = window.getAttributes().softInputMode;
        if ((softInputMode & WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
            return;
        }

        final View decorView = window.getDecorView();
        if (decorView == null) {
            return;
        }

        ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Reused on each layout pass. hasChangeBottom and keyboardToggle hold the last
            // reported state so each transition is sent once.
            final Rect visibleFrame = new Rect();
            boolean hasChangeBottom = false;
            boolean keyboardToggle = false;

            @Override
            public void onGlobalLayout() {
                decorView.getWindowVisibleDisplayFrame(visibleFrame);
                int screenHeight = decorView.getRootView().getHeight();
                boolean show, nav;
                int height;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsets rootWindowInsets = decorView.getRootWindowInsets();
                    show = rootWindowInsets.isVisible(WindowInsets.Type.ime());
                } else {
                    // Below API 30 the keyboard counts as shown when more than 100 px of root
                    // height lies under the visible frame. For example, root 2400 with bottom 1500
                    // leaves 900 px, so it is shown and 900 px becomes the reported height after
                    // dip conversion.
                    show = screenHeight - visibleFrame.bottom > 100;
                }
                if (show) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        WindowInsets rootWindowInsets = decorView.getRootWindowInsets();
                        Insets magInset = rootWindowInsets.getInsets(WindowInsets.Type.ime());
                        // nav is true when the visible frame bottom plus the IME inset equals the
                        // full root height; the height sent is the IME inset converted from px to
                        // dip.
                        nav = screenHeight == visibleFrame.bottom + magInset.bottom;
                        height = magInset.bottom;
                        height = ViewUtils.px2dip(activity, height);
                    } else {
                        nav = true;
                        height = screenHeight - visibleFrame.bottom;
                        height = ViewUtils.px2dip(activity, height);
                    }
                    if (nav) {
                        // Only the first show in a run is reported; later layout passes while
                        // still shown are ignored.
                        if(!keyboardToggle) {
                            NativeManager.getInstance().onKeyBoardShow(true, 0, height);
                            hasChangeBottom = true;
                            keyboardToggle = true;
                        }
                    } else {
                        // Sent only if a show was reported earlier, after which both flags are
                        // reset.
                        if (hasChangeBottom) {
                            NativeManager.getInstance().onKeyBoardShow(false, 1, 0);
                            hasChangeBottom = false;
                            keyboardToggle = false;
                        }
                    }
                } else {
                    // Hide is reported once per shown state.
                    if(keyboardToggle) {
                        NativeManager.getInstance().onKeyBoardShow(false, 0, 0);
                        keyboardToggle = false;
                    }
                }
            }
        };
        // Removes the old listener from this decor view's observer before the static reference is
        // replaced.
        if (sKeyboardLayoutListener != null) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(sKeyboardLayoutListener);
        }
        sKeyboardLayoutListener = keyboardLayoutListener;
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Codes 1000 to 1999 go to JNIManager.globalCallback, with a null msg sent as an empty string.
     * Then 2000 stores the init timestamp, 2001 reports render time and a success result, and 1008
     * stops. Every other code, including the rest of the 1000s, is reported as a bundle result;
     * for example, 1005 reaches both globalCallback and reportJSBundleResult(1005, msg).
     */
    private void handleMonitorEvent(int code, String msg) {
        if (code < 2000) {
            if (code >= 1000) {
                JNIManager.globalCallback(code, msg != null ? msg : "");
            }
        }
        switch (code) {
            case 2000:
                ReportUtils.hippyInitTime = System.currentTimeMillis();
                break;
            case 2001:
                ReportUtils.reportMainRenderTime();
                ReportUtils.reportJSBundleResult(0, "");
                break;
            case 1008:
                break;
            default:
                ReportUtils.reportJSBundleResult(code, msg);
                break;
        }
    }

    /**
     * Runs at most once per CHECK_TIME_INTERVAL. With stored time t, calls before t + 86400000 ms
     * return early, and the first run reads 0 so it proceeds. The host context is needed for the
     * preferences.
     */
    protected void checkSecurityAgreementFromRemote() {
        Context context = AppContexts.host();
        if (context == null) {
            TLog.d(TAG, "checkSecurityAgreementFromRemote, context is null.");
            return;
        }
        final SharedPreferences sp = context.getSharedPreferences(
                "settings_grobot", Context.MODE_PRIVATE);
        long lastCheckTime = sp.getLong("check_security", 0);
        long diff = System.currentTimeMillis();
        long diff2 = lastCheckTime + CHECK_TIME_INTERVAL;
        if (diff2 > diff) {
            TLog.d(TAG, "checkSecurityAgreementFromRemote, no expire.");
            return;
        }
        final String innerDir = Files.getInnerFilesDir("grobot" + File.separator + DIR_INNER);
        HTTPS.Listener listener = new HTTPS.Listener() {
            @Override
            public void onHttpResponse(int code, String file) {
                TLog.d(TAG, "checkSecurityAgreementFromRemote, code=" + code);
                // Only a zero code with an existing regular file replaces the stored copy. The
                // timestamp is saved even if the rename fails, so that case also waits a full
                // interval before the next try.
                if (code == 0) {
                    File source = new File(file);
                    if (source.exists() && source.isFile()) {
                        boolean result = false;
                        synchronized (lock) {
                            File target = new File(innerDir, FILE_SECURITY);
                            // A directory at the target path is deleted recursively first, so the
                            // rename is not attempted onto a directory.
                            if (target.exists() && !target.isFile()) {
                                Files.deleteRecursive(target);
                            }
                            result = source.renameTo(target.getAbsoluteFile());
                            sp.edit().putLong("check_security",
                                    System.currentTimeMillis()).apply();
                        }
                        TLog.d(TAG, "checkSecurityAgreementFromRemote, done=" + result);
                    }
                }
            }
        };
        String url = "https://settings.example/v3/sdk/setting/whitelist_v2";
        // Downloads into a temp file beside the target and renames it on success rather than
        // writing the target directly.
        HTTPS.download(url, new File(innerDir, FILE_SECURITY_TEMP).getAbsolutePath(), listener);
    }

    /**
     * Passes when the url cannot be parsed or no security file exists. Otherwise it hashes the
     * host joined to the key with an underscore and passes only if some line of the file equals
     * that MD5 string exactly; reading the whole file without a match fails. An IOException while
     * reading returns true, since valid only turns false after the loop ends.
     */
    protected boolean checkSecurityValid(String url) {
        boolean valid = true;
        URL u;
        try {
            u = new URL(url);
        } catch (MalformedURLException error) {
            TLog.d(TAG, "checkSecurityValid failed, urlStr=" + url + ", ex=" + error);
            // 不完整的，默认是可以通过的
            return true;
        }
        String innerDir = Files.getInnerFilesDir("grobot" + File.separator + DIR_INNER);
        File file = new File(innerDir, FILE_SECURITY);
        if (!file.exists() || !file.isFile()) {
            TLog.d(TAG, "checkSecurityValid failed, file error");
            // 文件问题，默认是可以通过的
            return true;
        }

        String key = "nbValidHost";
        String encrypted = Encrpyt.md5(u.getHost() + "_" + key);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            while (line != null) {
                if (encrypted.equals(line)) {
                    valid = true;
                    return true;
                }
                line = reader.readLine();
            }
            valid = false;
        } catch (FileNotFoundException ex) {
            return true;
        } catch (IOException ex) {
            TLog.d(TAG, "checkSecurityValid read failed, ex=" + ex);
            return valid;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    TLog.d(TAG, "checkSecurityValid failed, ex=" + ex);
                }
            }
        }
        return valid;
    }

    /**
     * Does nothing here; it is protected and non-final, so subclasses can supply it.
     */
    protected void loadExistPack() {
    }
}
