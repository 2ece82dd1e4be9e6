/*
 * Static front end for voice messages: it records to a raw file that is converted to MP3, stops
 * and reports the length, plays a local file or URL, and downloads remote MP3s into a cache
 * directory. Every method shares one lazily built AudioRecorder2Mp3Util in util, created from the
 * stored bitRate by whichever call comes first. File paths are set only in startRecording, so
 * stopRecording relies on an earlier start.
 */
package com.ixnevio.audiomp3;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ixnevio.gamecenter.utl.FileOperationUtil;
import com.ixnevio.gamecenter.utl.UpdateAppUtl;

import java.io.File;

public class AudioRecorderMain {

	/**
	 * False until the first successful startRecording; after that, every new recording first calls
	 * cleanFile(3) on the shared util.
	 */
	private static boolean canClean = false;
	/**
	 * Never reset, so the quality chosen when it is first built stays in effect even if later
	 * calls pass another bitRate.
	 */
	static AudioRecorder2Mp3Util util = null;
	/**
	 * Codes 1, 2 and 3 map to 12, 24 and 48 in the util constructor; any other value gives 12.
	 * Stays 1 until startRecording stores a value.
	 */
	static int bitRate = 1;
	/**
	 * Makes playRecordingDownUrl clear the cache directory only on its first call in this process.
	 */
	static boolean isFirstPlay = true;

	/**
	 * 录制
	 * 
	 * @param bitRate
	 *            声音质量
	 * @param rawFileName
	 *            临时文件名
	 * @param mp3FileName
	 *            mp3文件名
	 * @param rootVedioPath
	 *            文件保存路径
	 * 
	 * @return 是否开启录音，（没有录音权限时无法录音） <br/>
	 *         boolean true 开启录音 false 没有录音权限无法录音
	 */
	public static boolean startRecording(Context context, int bitRate, String rawFileName, String mp3FileName,
			String rootVedioPath) {
		boolean recordSuccess = true;
		try {
			AudioRecorderMain.bitRate = bitRate;
			if (util == null) {
				switch (bitRate) {
				case 1:
					util = new AudioRecorder2Mp3Util(12, context);
					break;
				case 2:
					util = new AudioRecorder2Mp3Util(24, context);
					break;
				case 3:
					util = new AudioRecorder2Mp3Util(48, context);
					break;
				default:
					util = new AudioRecorder2Mp3Util(12, context);
					break;
				}
			}
			mkdir(rootVedioPath);
			// Paths are joined by plain concatenation: root "/a/" with "v.mp3" gives "/a/v.mp3",
			// but root "/a" gives "/av.mp3".
			util.setMp3Path(rootVedioPath + mp3FileName);
			util.setRawPath(rootVedioPath + rawFileName);
			if (canClean) {
				util.cleanFile(3);
			}
			util.startRecording();// 只有后台运行的代码出现错误的时候才到进入catch块中
			canClean = true;// 这里表示 如果条件允许 就可以释放相应的资源了
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is reported as false, which callers treat as having no record
			// permission.
			recordSuccess = false;
			Log.d("ixnevio", "..........录音有错误  无法录音  没有权限！！！！");
		}
		Log.d("ixnevio", "return recordSuccess; =" + recordSuccess);

		return recordSuccess;

	}

	public static long stopRecording(Context context, long startTime) {
		long vedioTime = 0;
		try {
			if (util == null) {
				switch (bitRate) {
				case 1:
					util = new AudioRecorder2Mp3Util(12, context);
					break;
				case 2:
					util = new AudioRecorder2Mp3Util(24, context);
					break;
				case 3:
					util = new AudioRecorder2Mp3Util(48, context);
					break;
				default:
					util = new AudioRecorder2Mp3Util(12, context);
					break;
				}
			}
			vedioTime = util.stopRecordingAndConvertFile();
			Log.d("ixnevio", "vedioTime = " + vedioTime);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

		return vedioTime;
	}

	/**
	 * 
	 * @param context
	 * @param mp3FileName
	 *            要播放的文件名
	 * @param rootVedioPath
	 *            文件保存的路径
	 */
	public static void playRecording(final Context context, final String mp3FileName, String rootVedioPath) {
		try {
			if (util == null) {
				switch (bitRate) {
				case 1:
					util = new AudioRecorder2Mp3Util(12, context);
					break;
				case 2:
					util = new AudioRecorder2Mp3Util(24, context);
					break;
				case 3:
					util = new AudioRecorder2Mp3Util(48, context);
					break;
				default:
					util = new AudioRecorder2Mp3Util(12, context);
					break;
				}
			}
			util.startPlayPath(rootVedioPath + mp3FileName);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 在线播放
	 * 
	 * @param context
	 * @param mp3Url
	 *            音频地址
	 */
	public static void playRecordingUrl(final Context context, final String mp3Url) {

		// Runs on a new thread so the caller is not blocked; errors are only printed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (util == null) {
						switch (bitRate) {
						case 1:
							util = new AudioRecorder2Mp3Util(12, context);
							break;
						case 2:
							util = new AudioRecorder2Mp3Util(24, context);
							break;
						case 3:
							util = new AudioRecorder2Mp3Util(48, context);
							break;
						default:
							util = new AudioRecorder2Mp3Util(12, context);
							break;
						}
					}
					util.startPlayPath(mp3Url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * 下载文件到本地
	 * 
	 * @param context
	 * @param mp3Url
	 * @param rootVedioPath
	 */
	public static void playRecordingDownUrl(final Context context, final String mp3Url, final String rootVedioPath) {

		try {

			// Keeps the leading slash: a URL ending in "/v/a.mp3" yields "/a.mp3". A URL without a
			// slash makes substring(-1) throw, and the catch swallows it.
			String fileName = mp3Url.substring(mp3Url.lastIndexOf("/"));
			String mp3filePath = rootVedioPath + fileName;

			if (isFirstPlay) {
				isFirstPlay = false;
				FileOperationUtil.deleteDirectory(rootVedioPath);
			}

			File mp3file = new File(mp3filePath);
			if (!mp3file.exists()) {
				// A non-Activity context throws here and is caught; a file that is already cached
				// is not downloaded again.
				UpdateAppUtl.downfile((Activity) context, mp3Url, mp3filePath);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void mkdir(String dirPath) {
		File f = new File(dirPath);
		if (!f.exists() || !f.isDirectory()) {
			f.mkdirs();
		}
	}

}
