/*
 * Reads a newline-separated list of asset names on a background thread and puts
 * PlatformAssets/Android/ in front of each. StartFindFile stores the manager and path, then starts
 * run. Callers poll the volatile FindComplete, which turns true even on failure, then read
 * FindFileList. FindFileList stays null if the asset could not be opened, read or decoded.
 */
package com.tencent.tmgp.WePop;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FindFileThread extends Thread {

	private AssetManager _AssetMgr = null;
	private String findAssetPath = null;
	
	public void StartFindFile(String strFind, AssetManager AssetMgr) {		
    	_AssetMgr = AssetMgr;
    	findAssetPath = strFind;
    	FindComplete = false;
		start();
	}
	
	@Override
	public void run() {
		super.run();
		Log.d("WePopUtilsTag", "FindFileThread.FindFile Start path : " + findAssetPath);
		InputStream inputStream = null;
		try {
			inputStream = _AssetMgr.open(findAssetPath);
		} catch (IOException e) {
			Log.e("loadFile", e.getMessage());
		}

		byte[] buffer = null;
		if(inputStream != null){
			buffer = readtextbytes(inputStream);
		}

		String textStr = null;
		if (buffer != null) {
			try {
				textStr = new String(buffer, "UTF-8");
			} catch (Exception e) {
				Log.d("WePopUtilsTag", "FindFileThread.FindFile To UTF-8 Error");
			}
			if (textStr != null) {
				// Splitting on \n alone keeps any \r, and a trailing newline adds no empty item
				// because split drops trailing empty strings; "a\nb\n" gives
				// PlatformAssets/Android/a and PlatformAssets/Android/b.
				FindFileList = textStr.split("\n");
				for(int i=0;i<FindFileList.length;i++){
					FindFileList[i] = "PlatformAssets/Android/" + FindFileList[i];
				}
				Log.d("WePopUtilsTag", "FindFileThread.FindFile  textStr.count : " + FindFileList.length);
			}
		} else {
			Log.d("WePopUtilsTag", "FindFileThread.FindFile textString is Null");
		}
		 Log.d("WePopUtilsTag", "FindFileThread.FindFile End");
		 // Written last, after FindFileList, so a reader that sees true through the volatile also
		 // sees the list.
		 FindComplete = true;
	}
	
	
	public volatile boolean FindComplete = false;
	public String[] FindFileList = null;
	
	/**
	 * Returns null on any read error instead of a partial array.
	 */
	private static byte[] readtextbytes(InputStream inputStream) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        int i=0;
        byte[] buf = new byte[1024];
        try {
			while((i=inputStream.read(buf)) != -1) {
			    bos.write(buf, 0, i);
			}
			bos.close();
			inputStream.close();
			
		}catch (IOException e) {
			bos = null;
		}
        
        if (bos != null) 
			return bos.toByteArray();
        return null;      	 
    }
}
