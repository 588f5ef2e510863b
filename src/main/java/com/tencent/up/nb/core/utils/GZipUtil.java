/*
 * GZIP compression and decompression for byte arrays and files, plus extraction of ZIP archives
 * into a directory. unGzip and unZipFile wrap any failure in IOException, while gzip and zipFile
 * log copy failures and return normally. upZipFile resolves each entry through getRealFileName,
 * which builds the path and creates its parent directories. It checks every resolved path with
 * isWithinDirectory against canonical paths and skips entries that fall outside the target
 * directory.
 */
package com.tencent.up.nb.core.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public final class GZipUtil {

	
	/**
	 * <br> 功能简述:字节码解压缩
	 * @throws IOException
	 */
	public static byte[] unGzip(byte[] data) throws IOException {
		// Decompresses through a 2 KB buffer into an output stream pre-sized to the compressed
		// length, then reassigns the parameter to the result. Any failure, including input without
		// a GZIP header, becomes an IOException carrying the cause's text.
		GZIPInputStream ungzip = null;
		ByteArrayOutputStream baos = null;

		try {
		    ungzip = new GZIPInputStream(new ByteArrayInputStream(data));
			baos = new ByteArrayOutputStream(data.length);
			byte[] buffer = new byte[2048];
			int offset = -1;
			while ((offset = ungzip.read(buffer)) != -1) {
				baos.write(buffer, 0, offset);
			}
			data = baos.toByteArray();
		} catch (Exception err) {
			TLog.e("GZipUtil", "unGzip 3" + err);
			throw new IOException("unGzip " + err);
		} finally {
			if (baos != null) {
				baos.flush();
				baos.close();
			}
			if (ungzip != null) {
				ungzip.close();
			}
		}
		return data;
	}

	/**
	 * <br> 功能简述:字节码压缩
	 * @throws IOException
	 */
	public static byte[] gzip(byte[] data) throws IOException {
	 
		// If compression fails the error is only logged and the original input array is returned
		// unchanged.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);

		GZIPOutputStream gzip = null;
		try {
		 
		    gzip = new GZIPOutputStream(baos);
			gzip.write(data, 0, data.length);
			// finish must run before toByteArray so the GZIP trailer is already in baos.
			gzip.finish();
			gzip.flush();
			baos.flush();
			data = baos.toByteArray();
		} catch (Exception err) {
			TLog.e("GZipUtil", "gzip 3" + err);
		} finally {
			if (gzip != null) {
				gzip.close();
			}
			baos.close();
		}		 
		return data;
	}
	
	/**
	 * <br> 功能简述: 文件压缩
	 */
	public static void zipFile(String srcFile, String dstfile) throws IOException {
	    // Copy errors are logged rather than thrown, but errors from close still propagate.
	    // Closing zipOut writes the GZIP trailer and also closes fos.
	    GZIPOutputStream zipOut = null;
	    FileOutputStream fos = null;
	    FileInputStream fis = null;
	    try {
	        fis = new FileInputStream(srcFile);
	        fos = new FileOutputStream(dstfile);
        	zipOut = new GZIPOutputStream(fos);
	        byte[] buf = new byte[1024];
	        int read;
            
	        while ((read = fis.read(buf)) != -1) {
	            zipOut.write(buf, 0, read);
	        }
	    } catch (Exception err) {
            TLog.e("GZipUtil", "zipFile 3" + err);
        } finally {
            if (zipOut != null) {
                zipOut.close();
            }
            if (fos != null) {
                fos.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
	}
	
	/**
	 * <br> 功能简述:文件解压缩
	 * @throws IOException
	 */
	public static void unZipFile(String srcZipFile, String dstFile) throws IOException {
	    // dstFile is created or overwritten; any failure while opening or copying is rethrown as
	    // IOException after the finally block closes the streams.
	    GZIPInputStream unZipOut = null;
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(srcZipFile);
            unZipOut = new GZIPInputStream(fis);
            fos = new FileOutputStream(dstFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = unZipOut.read(buffer,0,buffer.length)) != -1) {
                fos.write(buffer, 0, read);
            }      
        } catch (Exception err) {
            TLog.e("GZipUtil", "unZipFile " + err);
            throw new IOException("unZipFile " + err);
        } finally {

            if (fos != null) {
                fos.close();
            }
            if (unZipOut != null) {
                unZipOut.close();
            }
            if (fis != null) {
                fis.close();
            }
            
        }
	}
	
	/**
	 * 解压缩文件到指定目录
	 * @throws ZipException
	 * @throws IOException
	 */
	@SuppressWarnings({"rawtypes"})
	public static ArrayList<String> upZipFile(File zipFile, String saveDirectory) throws ZipException, IOException {
		// Returns absolute paths of extracted files, not directories, in archive order. On the
		// first entry copy failure the partial file is deleted and its path removed, and
		// extraction stops. That IOException is thrown after the archive closes; other exceptions
		// in the loop are only logged, and the list so far is returned.
		ArrayList<String> fileArray = new ArrayList<String>();

		ZipFile zfile = new ZipFile(zipFile);
		Enumeration zList = zfile.entries();
		ZipEntry ze = null;
		byte[] buf = new byte[1024];
		InputStream is = null;
		OutputStream os = null;
		File file = null;
		IOException streamErr = null;
		try{
			File baseDir = new File(saveDirectory);
			while (zList.hasMoreElements()) {
				ze =  (ZipEntry) zList.nextElement();
				if (ze.isDirectory()) {
	                // Directory paths are joined by plain concatenation, so saveDirectory needs a
	                // trailing separator for them to land inside baseDir; mkdir creates only the
	                // last level.
	                String dirstr = saveDirectory + ze.getName();
					dirstr = new String(dirstr.getBytes("GBK"),"GBK");
	                file = new File(dirstr);
	                if (!isWithinDirectory(baseDir, file)) {
	                	TLog.e("", "upZipFile skip entry " + ze.getName());
	                	continue;
	                }
	                file.mkdir();
	                continue;
	            }

	            // Checked twice: first on the raw entry name under baseDir, then on the path
	            // getRealFileName actually builds after its GBK round trip.
	            if (!isWithinDirectory(baseDir, new File(baseDir, ze.getName()))) {
	            	TLog.e("", "upZipFile skip entry " + ze.getName());
	            	continue;
	            }
	                       
	            file = getRealFileName(saveDirectory, ze.getName());
	            if (!isWithinDirectory(baseDir, file)) {
	            	TLog.e("", "upZipFile skip entry " + ze.getName());
	            	continue;
	            }
	            fileArray.add(file.getAbsolutePath());

	            os = new BufferedOutputStream(new FileOutputStream(file));
	            is = null;
	            int readLen = 0;
	            try{
	            	is = new BufferedInputStream(zfile.getInputStream(ze));
		            while ((readLen = is.read(buf, 0, 1024)) != -1) {
		                os.write(buf, 0, readLen);
		            }
		        }catch(Exception e){
		        	TLog.e("", "upZipFile Stream " + e);
		        	// Recorded here so the block below deletes the partial file and breaks out of
		        	// the loop.
		        	streamErr = new IOException("upZipFile Stream " + e);
	            }finally {
	            	if (is != null) {
	            		is.close();
	            	}
	                os.close(); 
            }
	            if (streamErr != null) {
	            	file.delete();
	            	fileArray.remove(file.getAbsolutePath());
	            	break;
	            }
	            
			}
		}catch(Exception s){
			TLog.e("", "upZipFile " + s);
		}

        zfile.close();
        if (streamErr != null) {
        	throw streamErr;
        }
		return fileArray;
	}
	
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links; target must equal baseDir
	 * or start with baseDir plus a separator. E.g. with base /data/out, /data/out/a passes,
	 * /data/out/../x becomes /data/x and fails, and /data/outside fails because the prefix is
	 * "/data/out/".
	 */
	private static boolean isWithinDirectory(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/**
	 * Splits on "/", joins all but the last part under baseDir, creates those directories, then
	 * appends the last part as the file name. E.g. "/x" with "a/b/c.txt" makes /x/a/b and returns
	 * /x/a/b/c.txt; a name without a slash makes baseDir itself. Each part round-trips through
	 * GBK, so characters GBK cannot encode become '?'.
	 */
	public static File getRealFileName(String baseDir, String absFileName) {
		String[] dirs = absFileName.split("/");
		File ret = new File(baseDir);
		String substr = null;
		if (dirs.length > 0) {
			for (int i = 0; i < dirs.length - 1; i++) {
				substr = dirs[i];
				try {
					substr = new String(substr.getBytes("GBK"), "GBK");
				} catch (UnsupportedEncodingException e) {
					TLog.e("GZipUtil", ""+e);
				}
				ret = new File(ret, substr);
			}
			try {
				if (!ret.exists())
					ret.mkdirs();
				substr = dirs[dirs.length - 1];
				substr = new String(substr.getBytes("GBK"), "GBK");
			} catch (UnsupportedEncodingException e) {
				TLog.e("GZipUtil", ""+e);
			}
			ret = new File(ret, substr);
			
			return ret;
		}
		return ret;
	}
	
}
