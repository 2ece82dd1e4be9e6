/*
 * Runs HttpVedioUtil's two uploads against a local HTTP server that records each request's body
 * and headers and replies over two lines. The tests check what is sent, the text handed to
 * CallBack, and the error words for a missing file or a stopped server. They also check that a
 * quick upload's reply never mixes with a slow one still being read. Replies arrive on worker
 * threads, so the tests wait on blocking queues and semaphores with timeouts.
 */
package com.ixnevio.audiomp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixnevio.gamecenter.net.CallBack;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpVedioUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private String url;
	/** Each request the server received: its body, FileName and Content-Type. */
	private final BlockingQueue<Object[]> received = new ArrayBlockingQueue<>(9);
	/**
	 * Each text passed to callBack, taken out in order by reply().
	 */
	private final BlockingQueue<String> replies = new ArrayBlockingQueue<>(9);
	/** /slow sends its first line, then waits for otherDone before its last. */
	private final Semaphore sentFirst = new Semaphore(0);
	private final Semaphore otherDone = new Semaphore(0);
	private final CallBack callBack = new CallBack() {
		@Override
		public void callBack(String result) {
			replies.add(result);
		}
	};

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// This context also serves /up, where uploads go, because no longer registered path
		// matches it.
		server.createContext("/", exchange -> {
			received.add(new Object[] { exchange.getRequestBody().readAllBytes(),
					exchange.getRequestHeaders().getFirst("FileName"),
					exchange.getRequestHeaders().getFirst("Content-Type") });
			// The reply has two lines; the callback is expected to get them joined without line
			// ends, as "oksaved".
			byte[] reply = "ok\nsaved\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.createContext("/slow", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("first\n".getBytes("UTF-8"));
				out.flush();
				sentFirst.release();
				// Waits at most 10 seconds, so the server thread finishes even if the other upload
				// never completes.
				otherDone.tryAcquire(10, TimeUnit.SECONDS);
				out.write("last\n".getBytes("UTF-8"));
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		// A thread pool lets /slow and a quick request run at the same time. With the server's
		// default executor, the quick request would queue behind the blocked slow one.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/up";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String reply() throws InterruptedException {
		// Returns null after 10 seconds without a reply, so a check fails instead of hanging.
		return replies.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void httpPostBinarySendsTheFileAsTheBodyWithItsName() throws Exception {
		byte[] voice = { 1, 2, 3, 0, (byte) 255 };
		Files.write(tmp.newFile("v.mp3").toPath(), voice);

		HttpVedioUtil.getIntence().httpPostBinary(url, tmp.getRoot() + "/", "v.mp3", callBack);

		assertEquals("oksaved", reply());
		Object[] request = received.poll();
		assertArrayEquals(voice, (byte[]) request[0]);
		// The FileName header carries only the file name, not its folder.
		assertEquals("v.mp3", request[1]);

		HttpVedioUtil.getIntence().httpPostBinary(url, tmp.getRoot() + "/", "gone.mp3", callBack);
		// A missing file is reported as the folder followed by "not exists", and nothing is sent:
		// no request arrives within one second.
		assertEquals(tmp.getRoot() + "/not exists", reply());
		assertNull(received.poll(1, TimeUnit.SECONDS));
		server.stop(0);
		HttpVedioUtil.getIntence().httpPostBinary(url, tmp.getRoot() + "/", "v.mp3", callBack);
		// With the server stopped, the connection fails and the reply is "exception".
		assertEquals("exception", reply());
	}

	@Test
	public void uploadFileSendsTheFileUnderAMultipartTypeAndReportsFailures() throws Exception {
		byte[] voice = new byte[3000];
		for (int i = 0; i < voice.length; i++) {
			voice[i] = (byte) i;
		}
		File file = tmp.newFile("v.mp3");
		Files.write(file.toPath(), voice);

		HttpVedioUtil.getIntence().uploadFile(url, file.getPath(), callBack);

		assertEquals("oksaved", reply());
		Object[] request = received.poll();
		assertArrayEquals(voice, (byte[]) request[0]);
		// Although the type names a multipart boundary, the body must be exactly the file's 3000
		// bytes with no multipart framing.
		assertEquals("multipart/form-data;boundary=******", request[2]);

		HttpVedioUtil.getIntence().uploadFile(url, tmp.getRoot() + "/gone.mp3", callBack);
		// Unlike httpPostBinary, a missing file here yields "exception".
		assertEquals("exception", reply());
		server.stop(0);
		HttpVedioUtil.getIntence().uploadFile(url, file.getPath(), callBack);
		assertEquals("exception", reply());
	}

	@Test
	public void uploadsRunningTogetherEachGetTheirOwnReply() throws Exception {
		String dir = tmp.getRoot() + "/";
		// An empty file, since only the replies matter here.
		tmp.newFile("v.mp3");
		assertRepliesKeptApart((to, back) -> HttpVedioUtil.getIntence().httpPostBinary(to, dir, "v.mp3", back));
		assertRepliesKeptApart((to, back) -> HttpVedioUtil.getIntence().uploadFile(to, dir + "v.mp3", back));
	}

	/** Starts a slow upload, and a quick one while the slow reply is half read. */
	private void assertRepliesKeptApart(BiConsumer<String, CallBack> upload) throws Exception {
		// The queue holds one reply, so a second call on this callback would throw from add on the
		// worker thread.
		BlockingQueue<String> slowReplies = new ArrayBlockingQueue<>(1);
		upload.accept(url.replace("/up", "/slow"), slowReplies::add);
		assertTrue(sentFirst.tryAcquire(10, TimeUnit.SECONDS));
		// Gives the slow upload time to read its first line before the quick one starts, so a
		// buffer shared between calls would show up.
		Thread.sleep(200);
		upload.accept(url, callBack);
		assertEquals("oksaved", reply());
		otherDone.release();
		// The slow reply must contain only its own two lines, with nothing from "oksaved".
		assertEquals("firstlast", slowReplies.poll(10, TimeUnit.SECONDS));
	}
}
