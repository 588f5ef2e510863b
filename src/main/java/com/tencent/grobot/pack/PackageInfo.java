/*
 * Holds one package's version, checksums, local file name and download URL, filled by the loaders
 * and passed to PackListener.
 */
package com.tencent.grobot.pack;

import android.text.TextUtils;

/**
 * <p>
 * 包信息
 */
public class PackageInfo {
    public String versionNo;
    public String fileMD5;
    public String fileName;
    public String unzipMD5;
    public String downloadUrl;
    public String urlMD5;

    @Override
    public boolean equals(Object obj) {
        // Identity rests only on urlMD5: if this info's urlMD5 is null or empty it equals nothing,
        // not even itself.
        return obj != null &&
                !TextUtils.isEmpty(this.urlMD5) &&
                this.urlMD5.equals(((PackageInfo)obj).urlMD5);
    }

    @Override
    public String toString() {
        return "PackageInfo{" +
                "versionNo='" + versionNo + '\'' +
                ", fileMD5='" + fileMD5 + '\'' +
                ", fileName='" + fileName + '\'' +
                ", unzipMD5='" + unzipMD5 + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", urlMD5='" + urlMD5 + '\'' +
                '}';
    }
}
