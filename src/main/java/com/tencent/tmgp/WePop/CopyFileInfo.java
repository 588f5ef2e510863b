/*
 * Holds one asset-to-disk copy job: the source asset path, the full target path and whether the
 * copy succeeded.
 */
package com.tencent.tmgp.WePop;

public class CopyFileInfo {

    public CopyFileInfo(String aPath, String retPath) {
        this.AssetsFilePath = aPath;
        this.TargetFileFullPath = retPath;
    }
    public String AssetsFilePath;
    public String TargetFileFullPath;
    public boolean CopySuc = false;
}
