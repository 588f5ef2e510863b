package com.tencent.tmgp.WePop;

/**
 * Pairs a zip asset path with the number of files it holds, for the unzip progress.
 */
public class UnZipFileInfo {

    public UnZipFileInfo(String filePath, int count) {
        this.strFilePath = filePath;
        this.fileCount = count;
    }
    public String strFilePath;
    public int fileCount;
}
