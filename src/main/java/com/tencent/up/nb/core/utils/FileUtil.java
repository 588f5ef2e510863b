/*
 * Static file helpers for existence checks, recursive deletion, size measurement in human-readable
 * units, whole-file byte reads and writes, and copies between files or from app assets. Most
 * methods catch errors, log them through TLog, and signal failure with null, false or "0B";
 * fileCopy instead passes IOException to its caller. getFileOrFilesSize walks the tree through
 * getFileSizes and getFileSize and then formats the total with formetFileSize. saveByteToFile
 * relies on createNewFile to delete any old file and make missing parent directories before
 * writing.
 */
package com.tencent.up.nb.core.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

/**
 * 文件相关工具类
 */
public class FileUtil {
	private static final String TAG = "FileUtil";

	/**
	 * Recursively empties the given directory, removing every file and subdirectory beneath it
	 * while leaving the directory itself in place; a path that cannot be listed makes listFiles
	 * return null, so the method returns at once.
	 */
	public static void deleteDir(File file) {
		TLog.d(TAG, " deleteDir " + file.getAbsolutePath());
		
		File[] files = file.listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			// Children are emptied first because File.delete only removes a directory once it is
			// empty.
			if (files[i].isDirectory()) {
				deleteDir(files[i]);
				try {
					files[i].delete();// 删除完里面所有内容
					// 删除空文件夹
				} catch (Exception e) {
					TLog.e(TAG, "deleteDir Exception " + e);
				}
			} else if (files[i].exists()) {
				// For a plain file this recursive call returns immediately, since listFiles gives
				// null, so only the delete below takes effect.
				deleteDir(files[i]);
				try {
					files[i].delete();
				} catch (Exception ep) {
					TLog.e(TAG, "deleteDir Exception2 " + ep);
				}
			}
		}
	}

	/**
	 * 判断文件是否存在
	 */
	public static boolean fileIsExists(String path) {
		// Any exception while building or probing the path, including the NullPointerException
		// from a null path, is logged and reported as absent.
		try {
			File f = new File(path);
			if (!f.exists()) {
				return false;
			}
		} catch (Exception e) {
			TLog.e(TAG, "fileIsExists Exception " + e);
			return false;
		}
		return true;
	}

	/**
	 * 取得文件或文件夹大小
	 */
	public static String getFileOrFilesSize(String path) {
		// A null or empty path short-circuits to "0B"; an exception that escapes measurement
		// leaves size at 0, which also formats as "0B".
		if (TextUtils.isEmpty(path)) {
			return "0B";
		}
		File file = new File(path);
		long size = 0;
		try {
			if (file.isDirectory()) {
				size = getFileSizes(file);
			} else {
				size = getFileSize(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
			TLog.e(TAG, "getFileOrFilesSize Exception " + e);
		}
		return formetFileSize(size);
	}

	/**
	 * Size comes from FileInputStream.available on a freshly opened stream; names ending in ".tmp"
	 * count as 0, and a missing file is created empty and counted as 0.
	 */
	private static long getFileSize(File f) throws Exception {
		long size = 0;
		// 跳过结尾是.tmp的文件
		if (f.getName().endsWith(".tmp")) {
			return size;
		}
		if (f.exists()) {
			FileInputStream fis = new FileInputStream(f);
			size = fis.available();
			fis.close();
		} else {
			f.createNewFile();
			TLog.e(TAG, "getFileSize !file.exists() ");
		}
		return size;
	}

	/**
	 * Sums sizes over the whole tree; an unlistable or empty directory gives 0, and an exception
	 * partway through is logged and the total gathered so far is returned.
	 */
	private static long getFileSizes(File f) throws Exception {
		long size = 0;

		try {
			File flist[] = f.listFiles();

			if (flist == null) {
				return 0;
			}
			if (flist.length == 0) {
				return 0;
			}

			for (int i = 0; i < flist.length; i++) {
				if (flist[i].isDirectory()) {
					size = size + getFileSizes(flist[i]);
				} else {
					size = size + getFileSize(flist[i]);
				}
			}
		} catch (Exception e) {
			TLog.e(TAG, "getFileOrFilesSize Exception " + e);
		}

		return size;
	}

	/**
	 * Picks the largest power-of-1024 unit that keeps the value at least 1 and formats it to two
	 * decimals; e.g. 1536 gives 1536/1024 = 1.5, printed "1.50KB", and 512 gives "512.00B".
	 */
	private static String formetFileSize(long fileSize) {
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		if (fileSize == 0) {
			fileSizeString = "0B";
		} else if (fileSize < 1024) {
			fileSizeString = df.format((double) fileSize) + "B";
		} else if (fileSize < 1048576) {
			fileSizeString = df.format((double) fileSize / 1024) + "KB";
		} else if (fileSize < 1073741824) {
			fileSizeString = df.format((double) fileSize / 1048576) + "MB";
		} else {
			fileSizeString = df.format((double) fileSize / 1073741824) + "GB";
		}
		return fileSizeString;
	}

	/**
	 * 创建文件，如果exist为true，不删除原文件，否之会删除原文件
	 */
	public static File createNewFile(String fileName, boolean exist) {
		File file = new File(fileName);
		// With exist false an existing file is deleted first, so the returned file starts empty;
		// with exist true the old content is kept.
		if (!exist) {
			if (file.exists()) {
				file.delete();
			}
		}
		if (!file.exists()) {
			try {
				// getParentFile is null for a bare file name, which this check skips. Creation
				// failures are only logged, so the returned File may not exist on disk.
				File parentFile = file.getParentFile();
				if (parentFile != null && !parentFile.exists()) {
					parentFile.mkdirs();
				}
				file.createNewFile();
			} catch (Exception e) {
				TLog.e(TAG, "createNewFile Exception " + e);
			}
		}
		return file;
	}

	/**
	 * 读取文件内容
	 * 
	 * @return file content
	 */
	public static byte[] getByteFromFile(String filePath) {
		// Stays null when the file cannot be opened or read; each failure kind is logged under its
		// own message.
		byte[] resultByte = null;

		try {
			File file = new File(filePath);

			FileInputStream fileInputStream = new FileInputStream(file);
			DataInputStream dataInputStream = new DataInputStream(fileInputStream);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(dataInputStream);
			try {
				// The buffer is sized to the file's length at this moment, cast to int, and passed
				// to a single read call.
				resultByte = new byte[(int) file.length()];
				bufferedInputStream.read(resultByte);
			} finally {
				fileInputStream.close();
				bufferedInputStream.close();
			}

		} catch (FileNotFoundException ex) {
			TLog.e(TAG, "getByteFromFile FileNotFoundException " + ex);
		} catch (SecurityException ex) {
			TLog.e(TAG, "getByteFromFile SecurityException " + ex);
		} catch (IOException ex) {
			TLog.e(TAG, "getByteFromFile IOException " + ex);
		} catch (Exception ex) {
			TLog.e(TAG, "getByteFromFile Exception " + ex);
		}

		return resultByte;
	}

	/**
	 * 将数据写到文件中
	 */
	public static boolean saveByteToFile(byte[] data, String filePath) {
		boolean result = false;
		try {
			// Passing false drops any old file first, so the write below starts from an empty
			// file; result becomes true only after write, flush and close all succeed.
			File file = createNewFile(filePath, false);

			FileOutputStream fout = new FileOutputStream(file);

			try {
				fout.write(data);
				fout.flush();
			} finally {
				fout.close();
			}
			result = true;
		} catch (FileNotFoundException e) {
			TLog.e(TAG, "saveByteToFile FileNotFoundException " + e);
		} catch (SecurityException e) {
			TLog.e(TAG, "saveByteToFile SecurityException " + e);
		} catch (IOException e) {
			TLog.e(TAG, "saveByteToFile IOException " + e);
		} catch (Exception ex) {
			TLog.e(TAG, "saveByteToFile Exception " + ex);
		}
		return result;
	}
	
    /**
     * Returns true whenever the file existed, without checking what delete returned; a null or
     * empty path gives false.
     */
    public static boolean deleteFile(String filePath) {
    	if ( TextUtils.isEmpty(filePath)) {
    		return false;
    	}
    		
    	File file = new File(filePath);
    	
    	if ( file.exists() ) {
    		file.delete();
    		return true;
    	}
    	
    	return false;
    }

	public static boolean fileCopy(String sourceFile, String targetFile)
			throws IOException {
		File f1 = new File(sourceFile);
		File f2 = new File(targetFile);
		return fileCopy(f1, f2);
	}

	/**
	 * Copies in 1 KB chunks, creating or overwriting the target; a missing source returns false,
	 * while open, read and write errors propagate. The nested finally blocks close the output
	 * before the input.
	 */
	public static boolean fileCopy(File fromFile, File toFile) throws IOException {
		if (!fromFile.exists()) {
			return false;
		}

		FileInputStream from = new FileInputStream(fromFile);
		try {
			byte[] buffer = new byte[1024];
			int bytesRead;

			FileOutputStream to = new FileOutputStream(toFile);
			try {
				while ((bytesRead = from.read(buffer)) != -1) {
					to.write(buffer, 0, bytesRead);
				}
			} finally {
				to.close();
			}
		} finally {
			from.close();
		}
		return true;
	}
	
	public static boolean fileExists(String filePath) {
		File f = new File(filePath);
		return f.exists();
	}

	/**
	 * A target that already exists with nonzero length is returned untouched, without comparing
	 * content. The asset is opened first, so a missing asset fails before the target is even
	 * checked; IOExceptions are logged and yield null.
	 */
	public static File copyAssetesFiles2SD(Context context, String from, String too) {
		InputStream myInput = null;
		try {

			myInput = context.getAssets().open(from);
			File file = new File(too);
			if (file.exists() && file.length() != 0) {
				return file;
			}
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			FileOutputStream myOutput = new FileOutputStream(file);
			try {
				int length;
				byte[] buffer = new byte[4096];
				while ((length = myInput.read(buffer)) != -1) {
					myOutput.write(buffer, 0, length);
				}
				myOutput.flush();
				myInput.close();
			} finally {
				myOutput.close();
			}
			return file;
		} catch (IOException e) {
			TLog.e("copyAssetesFiles2SD", ""+e);
		} finally {
			try {
				if (myInput != null) {
					myInput.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Same flow as copyAssetesFiles2SD but reads from a filesystem path; context is not used.
	 */
	public static File copyFiles2SD(Context context, String from, String too) {
		InputStream myInput = null;

		try {
			myInput = new FileInputStream(from);
			File file = new File(too);
			if (file.exists() && file.length() != 0) {
				return file;
			}
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			FileOutputStream myOutput = new FileOutputStream(file);
			try {
				int length;
				byte[] buffer = new byte[4096];
				while ((length = myInput.read(buffer)) != -1) {
					myOutput.write(buffer, 0, length);
				}
				myOutput.flush();
				myInput.close();
			} finally {
				myOutput.close();
			}
			return file;
		} catch (IOException e) {
			TLog.e("copyFiles2SD", "copy failed"+e);
		} finally {
			try {
				if (myInput != null) {
					myInput.close();
				}
			} catch (IOException e) {
				TLog.e("copyFiles2SD", "close is failed,"+e);
			}
		}
		return null;
	}

    /**
     * Like fileExists, except a null or empty path returns false instead of reaching new File.
     */
    public static boolean isFileExist(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        
        File file = new File(filePath);
        
        return file.exists();
    }
}
