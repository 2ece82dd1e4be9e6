/*
 * Records mono 16-bit PCM from the microphone into a raw file, encodes that file to MP3 with
 * jump3r's LAME encoder, and plays a local path or URL. AudioRecorderMain drives one shared
 * instance of it.
 */
package com.ixnevio.audiomp3;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioRecorder2Mp3Util {

	private static final int SAMPLE_RATE = 8000;
	/** Flags for cleanFile. */
	private static final int RAW = 1, MP3 = 2;

	/** MP3 bit rate in kbit/s. */
	private final int bitRate;
	private String rawPath;
	private String mp3Path;
	private AudioRecord recorder;
	private Thread recordThread;
	private volatile boolean recording;
	/** PCM bytes written to the raw file by the current recording. */
	private volatile long rawBytes;
	private MediaPlayer player;

	public AudioRecorder2Mp3Util(int bitRate, Context context) {
		this.bitRate = bitRate;
	}

	public void setRawPath(String rawPath) {
		this.rawPath = rawPath;
	}

	public void setMp3Path(String mp3Path) {
		this.mp3Path = mp3Path;
	}

	/**
	 * Deletes the raw file (flag 1), the MP3 (flag 2) or both (3).
	 */
	public void cleanFile(int flag) {
		if ((flag & RAW) != 0) {
			new File(rawPath).delete();
		}
		if ((flag & MP3) != 0) {
			new File(mp3Path).delete();
		}
	}

	/**
	 * Opens the raw file and the microphone here, so that a failure throws to the caller, then
	 * copies the PCM to the file on a background thread until stopRecordingAndConvertFile.
	 */
	public void startRecording() throws IOException {
		final OutputStream raw = new FileOutputStream(rawPath);
		final int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		record.startRecording();
		recorder = record;
		rawBytes = 0;
		recording = true;
		recordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[size];
				try {
					while (recording) {
						int count = record.read(buffer, 0, buffer.length);
						if (count > 0) {
							raw.write(buffer, 0, count);
							rawBytes += count;
						}
					}
					raw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		recordThread.start();
	}

	/**
	 * Stops the recording, encodes the raw file to the MP3 path and returns the recording's length
	 * in milliseconds; 0 when nothing is being recorded.
	 */
	public long stopRecordingAndConvertFile() throws Exception {
		if (recorder == null) {
			return 0;
		}
		recording = false;
		recorder.stop();
		recordThread.join();
		recorder.release();
		recorder = null;

		LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
				bitRate, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		InputStream in = new FileInputStream(rawPath);
		OutputStream out = new FileOutputStream(mp3Path);
		byte[] pcm = new byte[encoder.getPCMBufferSize()];
		byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		int count;
		while ((count = in.read(pcm)) > 0) {
			out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, count, mp3));
		}
		out.write(mp3, 0, encoder.encodeFinish(mp3));
		encoder.close();
		in.close();
		out.close();
		return rawBytes / 2 * 1000 / SAMPLE_RATE;
	}

	/**
	 * Plays a local path or an http URL, releasing the player of an earlier call.
	 */
	public void startPlayPath(String path) throws IOException {
		if (player != null) {
			player.release();
		}
		player = new MediaPlayer();
		player.setDataSource(path);
		player.prepare();
		player.start();
	}

}
