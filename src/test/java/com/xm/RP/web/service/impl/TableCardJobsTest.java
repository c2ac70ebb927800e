/*
 * Tests the sending side of LayoutTemplateServiceImpl against the stub card program, which is
 * started once as a child process listening on two loopback addresses. A reader thread copies its
 * output into a queue. Each test then checks what the stub printed, and compares the bytes it
 * saved with the image that was sent.
 */
package com.xm.RP.web.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.xm.RP.web.vo.Userinfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** 用 stubs/TableCard.java 在 127.0.0.1 与 127.0.0.2 上替代桌牌；127.0.0.3 上没有桌牌 */
public class TableCardJobsTest {
	static Process cards;
	static Path received;
	/**
	 * Shared by all tests, so each test must take the lines its own sends produce; otherwise they
	 * would reach the next test's next() call.
	 */
	static BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void startCards() throws Exception {
		received = Files.createTempDirectory("received");
		String java = System.getProperty("java.home") + "/bin/java";
		// Stderr is merged so errors from the stub also reach the queue.
		cards = new ProcessBuilder(java, "stubs/TableCard.java", received.toString(), "127.0.0.1", "127.0.0.2").redirectErrorStream(true).start();
		new Thread(() -> new BufferedReader(new InputStreamReader(cards.getInputStream())).lines().forEach(lines::add)).start();
		assertEquals(Set.of("card 127.0.0.1 listening on 8088", "card 127.0.0.2 listening on 8088"), next(2));
	}

	@AfterClass
	public static void stopCards() {
		cards.destroy();
	}

	/** 替身接下来打印的 n 行 */
	static Set<String> next(int n) throws Exception {
		// Collects distinct lines, so two identical lines count once and the loop waits for
		// another; each poll fails the test after 60 silent seconds.
		Set<String> set = new HashSet<String>();
		while (set.size() < n) {
			String line = lines.poll(60, TimeUnit.SECONDS);
			assertNotNull("the stand-in printed nothing for 60 s", line);
			set.add(line);
		}
		return set;
	}

	static void assertCardHolds(String address, Path image) throws Exception {
		assertArrayEquals(Files.readAllBytes(image), Files.readAllBytes(received.resolve(address + ".jpg")));
	}

	static Userinfo user(String nodeIp, String name) {
		return LayoutTemplateServiceImplTest.user(nodeIp, name, null, null);
	}

	@Test
	public void refreshSendsEachCardItsImage() throws Exception {
		// The folder the refresh is expected to write into, named by today's date.
		Path images = Path.of("target/cards/LayoutTemp/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		String result = LayoutTemplateServiceImpl.createLayoutImage(
				Arrays.asList(user("127.0.0.1", "Ann"), user("127.0.0.2", "Bob"), user("127.0.0.1", "Cy"), user("127.0.0.3", "Dee")), "example/layout.json");
		assertTrue(result, result.contains("IP:127.0.0.3，与会人员桌牌：Dee，连接桌牌错误"));
		assertEquals(2, next(2).stream().filter(line -> line.contains("received")).count());
		assertCardHolds("127.0.0.1", images.resolve("127.0.0.1.jpg"));
		assertCardHolds("127.0.0.2", images.resolve("127.0.0.2.jpg"));

		try (ServerSocket silentCard = new ServerSocket(8088, 50, InetAddress.getByName("127.0.0.4"))) { // 接受连接却从不应答，重发也失败
			result = LayoutTemplateServiceImpl.createLayoutImage(
					Arrays.asList(user("127.0.0.1", "Ann"), user("127.0.0.2", "Bob"), user("127.0.0.4", "Eve")), "example/layout.json");
		}
		assertEquals("刷新成功总数：2", result);
		next(2);
	}

	@Test
	public void pushSendsTheFileToTheCard() throws Exception {
		// The logged size equals the file size, so the stub got the whole file between the start
		// and end frames.
		assertEquals("ok", LayoutTemplateServiceImpl.sendFile(new Socket("127.0.0.1", 8088), "example/background.jpg"));
		assertEquals(Set.of("card 127.0.0.1 received " + Files.size(Path.of("example/background.jpg")) + " bytes"), next(1));
		assertCardHolds("127.0.0.1", Path.of("example/background.jpg"));
	}

	@Test
	public void resendDeliversTheFailedImage() throws Exception {
		Map<String, String> failsend = new HashMap<String, String>();
		failsend.put("127.0.0.2", "example/background.jpg");
		// The map is address to image path; an empty result here goes with the image arriving at
		// 127.0.0.2.
		assertTrue(LayoutTemplateServiceImpl.cyclicSend(failsend, 0).isEmpty());
		next(1);
		assertCardHolds("127.0.0.2", Path.of("example/background.jpg"));
	}
}
