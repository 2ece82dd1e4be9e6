/*
 * Drives AudioRecorderMain's static entry points under Robolectric. A fake microphone source feeds
 * a sine tone into recording, and the test checks the MP3 frame header and the reported lengths.
 * Recording failures must yield false or 0, and playback is watched through shadow media players.
 * A local HTTP server counts downloads into a temporary cache folder.
 */
package com.ixnevio.audiomp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderMainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private String dir;

	@Before
	public void freshState() {
		// AudioRecorderMain keeps util and isFirstPlay in static fields, so each test resets them
		// to keep one test's recorder or first-play flag from reaching the next.
		AudioRecorderMain.util = null;
		AudioRecorderMain.isFirstPlay = true;
		dir = tmp.getRoot().getPath();
	}

	/** Feeds the microphone a 440 Hz tone of the given length at 8000 Hz, then silence. */
	private static void feedTone(int millis) {
		// The tone takes 16 bytes per millisecond: 8000 samples a second at 2 bytes each. For
		// example, 1000 ms gives 16000 bytes, or 8000 samples.
		final byte[] tone = new byte[millis * 16];
		for (int i = 0; i < tone.length / 2; i++) {
			short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
			// Each sample is stored low byte first, matching the signed little-endian 16-bit
			// format the encoder is given.
			tone[2 * i] = (byte) sample;
			tone[2 * i + 1] = (byte) (sample >> 8);
		}
		final AtomicInteger read = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				// Once the tone is used up, this returns 0. The recording loop writes only reads
				// of more than 0 bytes, so the raw file ends at exactly the tone's length.
				int count = Math.min(size, tone.length - read.get());
				System.arraycopy(tone, read.get(), buffer, offset, count);
				read.addAndGet(count);
				return count;
			}
		});
	}

	private long record(int millis) throws Exception {
		feedTone(millis);
		assertTrue(AudioRecorderMain.startRecording(context, 2, "v.raw", "v.mp3", dir + "/"));
		File raw = new File(dir, "v.raw");
		// Waits up to 100 times 50 ms, so 5 seconds, for the background thread to write the whole
		// tone before stopping.
		for (int i = 0; i < 100 && raw.length() < millis * 16; i++) {
			Thread.sleep(50);
		}
		return AudioRecorderMain.stopRecording(context, 0);
	}

	@Test
	public void recordsTheMicrophoneToAnMp3AtTheChosenBitRate() throws Exception {
		// 1000 ms of tone is 16000 raw bytes, and 16000 / 2 * 1000 / 8000 gives back 1000 ms.
		assertEquals(1000, record(1000));
		byte[] mp3 = Files.readAllBytes(new File(dir, "v.mp3").toPath());
		// A first byte of 0xFF followed by three set high bits is the MP3 frame sync that opens
		// the first frame.
		assertEquals(0xFF, mp3[0] & 0xFF);
		assertEquals(0xE0, mp3[1] & 0xE0);
		// Quality code 2 asks for 24 kbit/s: bit rate index 3 of MPEG 2.5 layer III at 8000 Hz.
		assertEquals(3, (mp3[2] >> 4) & 0xF);

		// The second recording reuses v.raw and v.mp3 and truncates both. 500 ms is 8000 bytes,
		// and a smaller MP3 shows the old one was replaced.
		assertEquals(500, record(500));
		assertEquals(8000, new File(dir, "v.raw").length());
		assertTrue(new File(dir, "v.mp3").length() < mp3.length);
	}

	@Test
	public void recordingFailuresReturnFalseOrZero() throws Exception {
		// Stopping when no recording is under way reports 0.
		assertEquals(0, AudioRecorderMain.stopRecording(context, 0));
		feedTone(100);
		new File(dir, "sub").mkdir();
		// A raw file name that is an existing directory makes opening the output stream fail, and
		// startRecording must report that as false.
		assertFalse(AudioRecorderMain.startRecording(context, 2, "sub", "v.mp3", dir + "/"));
	}

	@Test
	public void playsARecordingAndAUrl() throws Exception {
		final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		// Every data source gets media info of 1000 ms with no prepare delay, so the shadow
		// players can prepare and start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		AudioRecorderMain.playRecording(context, "v.mp3", dir + "/");
		assertEquals(DataSource.toDataSource(dir + "/v.mp3"), players.get(0).getDataSource());
		assertEquals(State.STARTED, players.get(0).getState());

		String url = "http://127.0.0.1:9/v/a.mp3";
		AudioRecorderMain.playRecordingUrl(context, url);
		// Polls for up to 5 seconds because URL playback may start on another thread.
		for (int i = 0; i < 100 && (players.size() < 2 || players.get(1).getState() != State.STARTED); i++) {
			Thread.sleep(50);
		}
		assertEquals(DataSource.toDataSource(url), players.get(1).getDataSource());
		assertEquals(State.STARTED, players.get(1).getState());
	}

	@Test
	public void cachesARemoteMp3Once() throws Exception {
		final byte[] voice = { 9, 8, 7, 6 };
		final AtomicInteger hits = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			exchange.sendResponseHeaders(200, voice.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(voice);
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v/";
		String root = dir + "/cache";
		// A stale folder in the cache root, which the first download is expected to remove.
		new File(root, "old").mkdirs();
		new File(root, "old/x.mp3").createNewFile();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		AudioRecorderMain.playRecordingDownUrl(activity, url + "a.mp3", root);
		File cached = new File(root + "/a.mp3");
		// The download runs on a background thread, so this polls up to 5 seconds for the file to
		// appear.
		for (int i = 0; i < 100 && !cached.exists(); i++) {
			Thread.sleep(50);
		}
		assertArrayEquals(voice, Files.readAllBytes(cached.toPath()));
		assertFalse(new File(root, "old").exists());

		// Asking again for a.mp3 must use the cached copy. Asking for b.mp3 with the Application
		// context rather than an Activity must fetch nothing, so after one second the server has
		// seen only the first request.
		AudioRecorderMain.playRecordingDownUrl(activity, url + "a.mp3", root);
		AudioRecorderMain.playRecordingDownUrl(context, url + "b.mp3", root);
		Thread.sleep(1000);
		server.stop(0);
		assertEquals(1, hits.get());
		assertFalse(new File(root + "/b.mp3").exists());
	}
}
