/*
 * Downloads a remote file into the local cache on a background thread, since Android refuses
 * network work on its UI thread.
 */
package com.ixnevio.gamecenter.utl;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateAppUtl {

	/**
	 * Fetches url to filePath, creating its folder. The bytes go to a temporary file that is renamed
	 * once complete, so a failed download never stands as a cached file.
	 */
	public static void downfile(Activity activity, final String url, final String filePath) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection con = null;
				try {
					File file = new File(filePath);
					File part = new File(filePath + ".part");
					file.getParentFile().mkdirs();
					con = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = con.getInputStream();
					OutputStream out = new FileOutputStream(part);
					byte[] buffer = new byte[4096];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
					out.close();
					in.close();
					part.renameTo(file);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (con != null) {
						con.disconnect();
					}
				}
			}
		}).start();
	}

}
