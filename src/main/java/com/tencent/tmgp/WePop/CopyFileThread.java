/*
 * Copies a list of app assets to file paths on a background thread. The constructor fixes the list
 * and its size, and StartCopy launches run. Run copies the entries in order, sets CopySuc on each
 * success, then sets the volatile completion flag. Callers poll IsCopyComplete and
 * CopyCompleteCount; CopyFailureList returns the failed entries only after completion.
 */
package com.tencent.tmgp.WePop;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CopyFileThread extends Thread {

	private ArrayList<CopyFileInfo> _CopyFileInfoArr = null;
	private AssetManager _AssetMgr = null;
	private int _FileCount = 0;
	/**
	 * Volatile so other threads can poll it; only the worker thread increments it, so the
	 * non-atomic ++ has a single writer.
	 */
	private volatile int _CopyComCount = 0;
	private volatile boolean _CopyComplete = false;
	private boolean _IsStart = false;

	public CopyFileThread(ArrayList<CopyFileInfo> CopyFileInfoArr, AssetManager AssetMgr) {
		_CopyFileInfoArr = CopyFileInfoArr;
		_AssetMgr = AssetMgr;
		_FileCount = CopyFileInfoArr.size();
	}

	public boolean IsStart() {
		return _IsStart;
	}

	public boolean IsCopyComplete() {
		return _CopyComplete;
	}

	public int CopyCompleteCount(){
		return _CopyComCount;
	}

	public int FileCount(){
		return _FileCount;
	}

	/**
	 * Returns null until the copy finishes, then a new list that is empty when every file
	 * succeeded.
	 */
	public ArrayList<CopyFileInfo> CopyFailureList(){
		ArrayList<CopyFileInfo> FailureList = null;
		if(_CopyComplete) {
			FailureList = new ArrayList<CopyFileInfo>();
			for(int i=0;i<_FileCount;i++){
				CopyFileInfo CopyFileInfo = _CopyFileInfoArr.get(i);
				if(!CopyFileInfo.CopySuc){
					FailureList.add(CopyFileInfo);
				}
			}
		}
		return FailureList;
	}

	public void StartCopy() {
		Log.i("WePopUtilsTag", "WePopUtilsLog: CopyFileThread StartCopy");
		_IsStart = true;
		start();
	}

	@Override
	public void run() {
		super.run();
		CopyFile();
		// Set only after every entry was tried, so CopyFailureList then sees the final CopySuc
		// values.
		_CopyComplete = true;
	}

	private void CopyFile(){
		Log.i("WePopUtilsTag", "WePopUtilsLog:StartCopyFile _FileCount : " + _FileCount);
		for(int i=0;i<_FileCount;i++){
			CopyFileInfo CopyFileInfo = _CopyFileInfoArr.get(i);
			InputStream inputStream = null;
			FileOutputStream fileout = null;
			try {
				// A failing entry is logged and skipped, and the loop goes on with the next one.
				inputStream = _AssetMgr.open(CopyFileInfo.AssetsFilePath);
				File FileName = new File(CopyFileInfo.TargetFileFullPath);
				if (!FileName.exists()) {
					//获取路径中的母文件的完全路径
					FileName.getParentFile().mkdirs();
					FileName.createNewFile();
				}
				fileout = new FileOutputStream(FileName);
				int offset = 0;
				byte[] buffer = new byte[1024];
				while ((offset = inputStream.read(buffer)) != -1) {
					fileout.write(buffer,0,offset);
				}
				fileout.flush();
				// The streams are closed before the entry counts as copied, so a failure to close
				// leaves CopySuc false; the finally block still passes them to closeQuietly.
				fileout.close();
				inputStream.close();
				_CopyComCount++;
				CopyFileInfo.CopySuc = true;
			} catch(IOException e){
				e.printStackTrace();
				Log.i("WePopUtilsTag", "WePopUtilsException:" + e.toString() + " assetPath : " + CopyFileInfo.AssetsFilePath + " | TargetFileFullPath : " + CopyFileInfo.TargetFileFullPath);
			} finally {
				closeQuietly(fileout);
				closeQuietly(inputStream);
			}
		}
	}

	/**
	 * Closes c if it is non-null and only logs an IOException, so cleanup never hides the copy
	 * result.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
