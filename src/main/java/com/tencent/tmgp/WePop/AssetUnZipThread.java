/*
 * Extracts a zip stream into an output folder on its own thread and exposes volatile progress and
 * completion flags for polling. The constructor stores the output root and the expected file
 * count. StartThread supplies the stream and starts run, which calls UnZipAssetsFolder and then
 * sets progress to 1 and either the success flag or the exception flag. IsWorkedOver turns true
 * once either flag is set, so callers poll it to know when to stop waiting.
 */
package com.tencent.tmgp.WePop;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetUnZipThread extends Thread
{
    
    //标识解压是否完成
    private volatile boolean hasUnzipAssetSuc = false;
    /**
     * Volatile because run writes it on the worker thread while GetUnZipProgress reads it from
     * another; it ranges from 0 to 1.
     */
    private volatile float unzipProgress = 0.0f;
    private volatile boolean hasException = false;
    private InputStream inputStream = null;
    private String strOutPathString = null;

    /**
     * Expected number of file entries, used only as the progress denominator; a value of 0 or less
     * leaves progress at 0 until the end.
     */
    private int fileCount;
    private String assetFilePath;
    /**
     * Set by StartThread just before start(); a Thread can be started only once, so a second
     * StartThread call throws.
     */
    private boolean isStart = false;

    public AssetUnZipThread(String path, String strOutPathString, int count)
    {
        this.assetFilePath = path;
        this.strOutPathString = strOutPathString;
        fileCount = count;
    }

    /**
     * Lets a caller mark the job as failed from outside, which also makes IsWorkedOver report
     * true.
     */
    public void SetHasException(boolean isException)
    {
        this.hasException = isException;
    }

    public boolean IsUnzipSuc(){
        return hasUnzipAssetSuc;
    }
    public boolean IsUnzipExceptionHappend()
    {
        return hasException;
    }
    public float GetUnZipProgress()
    {
        return  unzipProgress;
    }

    public boolean IsStart(){
        return isStart;
    }

    public boolean IsWorkedOver()
    {
        return (hasException || IsUnzipSuc());
    }
    public String GetAssetFilePath()
    {
        return assetFilePath;
    }

    /**
     * The stream must be set here before start(), since run reads it; UnZipAssetsFolder closes it
     * when done.
     */
    public void StartThread(InputStream inputStream)
    {
        this.inputStream = inputStream;
        isStart = true;
        start();
    }

    @Override
    public void run()
    {
        super.run();
        try
        {
            UnZipAssetsFolder();
            unzipProgress = 1.0f;
            hasUnzipAssetSuc = true;
        } catch (Exception e)
        {
            // Any exception, even one partway through, also sets progress to 1, so callers must
            // check IsUnzipExceptionHappend to tell failure from success.
            e.printStackTrace();
            Log.i("XavinzhengTag", "XavinzhengException:" + e.toString());
            hasException = true;
            unzipProgress = 1.0f;
        }
    }

    public void UnZipAssetsFolder() throws Exception, IOException {

        ZipEntry zipEntry = null;
        ZipInputStream inZip = new ZipInputStream(inputStream);
        try {
            int count = 0;
            // getNextEntry also positions inZip so that read returns only this entry's data,
            // ending with -1.
            while ((zipEntry = inZip.getNextEntry()) != null) {
                String szName = zipEntry.getName();

                if (zipEntry.isDirectory()) {
                    //获取文件对象的名称并且去除末尾的分隔符
                    String strUnZipPathName = szName.substring(0, szName.length() - 1);
                    File strPathFile = new File(strOutPathString + File.separator + strUnZipPathName);
                    //创建目录对象
                    strPathFile.mkdirs();
                } else {
                    Log.i("PPGameUnzip:", strOutPathString + File.separator + szName);
                    //创建解压当前的压缩文件
                    String strPathFileName =  strOutPathString + File.separator + szName;
                    File strPathFile = new File(strPathFileName);
                    // Parent folders are created here for files whose directory entry is absent or
                    // comes later in the zip.
                    if (!strPathFile.exists()) {
                        Log.i("PPGameUnZip", "Create the file:" + strOutPathString + File.separator + szName);
                        //获取路径中的母文件的完全路径
                        strPathFile.getParentFile().mkdirs();
                        strPathFile.createNewFile();
                    }

                    // FileOutputStream truncates an existing file, so its old content is replaced.
                    FileOutputStream fileOut = new FileOutputStream(strPathFile);
                    try {
                        int len = 0;
                        byte[] buffer = new byte[1024];
                        while ((len = inZip.read(buffer)) != -1) {
                            fileOut.write(buffer, 0, len);
                            // 刷新解压流出去的文件
                            fileOut.flush();
                        }
                    } finally {
                        fileOut.close();
                    }
                    count++;
                    // Only files count, not directories: 3 of fileCount 12 gives 0.25; an unknown
                    // fileCount 0 leaves it at 0.
                    if (fileCount > 0) {
                        unzipProgress = count * 1.0f / fileCount;
                    }
                }
            }
        } finally {
            // Closing the zip stream in finally also closes the stream given to StartThread, even
            // on failure.
            inZip.close();
        }
    }
}
