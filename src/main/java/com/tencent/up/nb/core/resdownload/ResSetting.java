/*
 * Holds one resource type's application context, its cache directory (cacheRootDir + resType +
 * "/", created at construction) and its SharedPreferences, which are opened lazily on first
 * request. ResManager creates one instance per type.
 */
package com.tencent.up.nb.core.resdownload;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.up.nb.core.utils.TLog;

import java.io.File;

/**
 * 资源包下载设置配置类
 * 
 *
 */
public class ResSetting {
    private SharedPreferences mSp;
    private static final String TAG = "ResSetting";
    private Context mContext;
    private String resType;
    private String cachePath;

    public ResSetting(Context context, String resType, String cacheRootDir) {
        this.resType = resType ;
        // The application context outlives any activity, so the setting can stay registered in the
        // singleton.
        this.mContext = context.getApplicationContext();
        //下载包存放目录
        initDir(cacheRootDir + resType + "/");
    }
    public String getCachePath() {
        return cachePath;
    }

    public Context getContext() {
        return mContext;
    }

    public String getResType() {
        return resType;
    }

    public SharedPreferences getSharedPreferences() {
        if (mSp == null)
            initSp();
        return mSp;
    }
    private void initDir(String cachePath) {
        this.cachePath = cachePath;
        File dir = new File(cachePath);
        if (!dir.exists()) {
            try {
                dir.mkdirs();
            } catch (final Exception e) {
                TLog.e(TAG, "initDir mkdirs" + e);
            }
        }
    }

    private void initSp() {
        // A preference file per type keeps each type's version records separate.
        mSp = mContext.getSharedPreferences(resType, Context.MODE_PRIVATE);
    }
}
