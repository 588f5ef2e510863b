/*
 * Reads an InputStream to its end and decodes the bytes as UTF-8. The stream is closed in every
 * case, so callers must not reuse it.
 */
package com.tencent.grobot.system;

import android.os.Build;

import com.tencent.up.nb.core.utils.TLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/*
 * 文本处理或转换.
 */
public class Texts {

	public static String read(InputStream is) {
		// Stays null when reading or decoding throws, so callers must handle a null result.
		String ret = null;
		try {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int len;
			while ((len = is.read(buff)) != -1) {
				bs.write(buff, 0, len);
			}
			// StandardCharsets exists from API 19 (KitKat); older devices name the charset by
			// string instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				ret = bs.toString(StandardCharsets.UTF_8.name());
			} else {
				ret = bs.toString("UTF-8");
			}
			try {
				bs.close();
			} catch (IOException ex) {
				TLog.d(TAG, "read closing bs failed" + ex);
			}

			TLog.d(TAG, "read done.");
		} catch (IOException ex) {
			TLog.d(TAG, "read failed" + ex);
		}
		finally {
			try {
				is.close();
			} catch (IOException ex) {
				TLog.d(TAG, "read closing is failed" + ex);
			}
		}
		return ret;
	}

    private static final String TAG = "Texts";

	private Texts() {

	}

}
