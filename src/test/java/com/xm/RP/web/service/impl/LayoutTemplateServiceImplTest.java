/*
 * Checks card rendering by drawing images into a temporary folder and counting coloured pixels
 * inside and outside each element's box. element writes the layout JSON, render turns it into
 * Detail objects, calls createimage and reads the JPEG back, and count scans every pixel. The last
 * tests cover concurrent rendering and the error messages returned for a bad background or bad
 * input.
 */
package com.xm.RP.web.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.xm.RP.web.vo.Detail;
import com.xm.RP.web.vo.Userinfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LayoutTemplateServiceImplTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The font is always SansSerif and the text always bold, so only the listed values differ
	 * between elements.
	 */
	static String element(int elementNo, String startPoint, int width, int height, int align, int size, String color, int ifShow) {
		return "{\"ElementNo\":" + elementNo + ",\"EleStartPoint\":\"" + startPoint + "\",\"EleWidth\":" + width + ",\"EleHeight\":" + height
				+ ",\"HorizontalAlign\":" + align + ",\"TextSize\":" + size + ",\"TextColor\":\"" + color
				+ "\",\"TextFont\":\"SansSerif\",\"IsBold\":1,\"IfShow\":" + ifShow + "}";
	}

	/** 在示例的白色背景上画出桌牌图片并读回，结果须为 ok */
	BufferedImage render(Userinfo user, String... elements) throws Exception {
		List<Detail> details = JSON.parseArray("[" + String.join(",", elements) + "]", Detail.class);
		// The image lands in this folder as nodeIp + ".jpg", so renders running at once need
		// distinct addresses.
		String url = tmp.getRoot() + "/cards/";
		Map map = LayoutTemplateServiceImpl.createimage(480, 240, null, user, details, url, "jpg", "example/background.jpg");
		assertEquals("ok", map.get("err"));
		return ImageIO.read(new File(url, user.getNodeIp() + ".jpg"));
	}

	/** 颜色为 rgb（各分量允许 100 的偏差）的像素数，分为框 [x0,x1)×[y0,y1) 之内与之外两项 */
	static int[] count(BufferedImage image, int rgb, int x0, int y0, int x1, int y1) {
		int[] inOut = new int[2];
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				int p = image.getRGB(x, y);
				boolean near = true;
				// Shifts 0, 8 and 16 compare blue, green and red, and alpha is ignored. For
				// example, 0xE01010 against 0xFF0000 differs by 31, 16 and 16, so it counts, which
				// lets JPEG noise pass.
				for (int shift = 0; shift < 24; shift += 8)
					near &= Math.abs((p >> shift & 0xFF) - (rgb >> shift & 0xFF)) < 100;
				if (near)
					inOut[x >= x0 && x < x1 && y >= y0 && y < y1 ? 0 : 1]++;
			}
		return inOut;
	}

	static Userinfo user(String nodeIp, String name, String company, String rank) {
		Userinfo user = new Userinfo();
		user.setNodeIp(nodeIp);
		user.setElementNo1(name);
		user.setElementNo2(company);
		user.setElementNo3(rank);
		return user;
	}

	@Test
	public void rendersEachElementInItsBoxAndColour() throws Exception {
		BufferedImage image = render(user("127.0.0.1", "mia", "acme", "chair"),
				element(1, "20,30", 200, 60, 2, 48, "FF0000", 1),
				element(3, "120,250", 200, 40, 3, 32, "0000FF", 1),
				element(2, "180,30", 200, 40, 1, 32, "00FF00", 0));
		// Element 1 at "20,30", sized 200 by 60, gives x 30 to 230 and y 20 to 80; red[1] == 0
		// means no red falls outside that box.
		int[] red = count(image, 0xFF0000, 30, 20, 230, 80);
		int[] blue = count(image, 0x0000FF, 250, 120, 450, 160);
		assertTrue(red[0] > 100 && red[1] == 0);
		assertTrue(blue[0] > 100 && blue[1] == 0);
		// An empty box puts every green pixel in the outside count, so this asserts the image has
		// no green at all.
		assertEquals(0, count(image, 0x00FF00, 0, 0, 0, 0)[1]); // IfShow 0 不显示
	}

	@Test
	public void leftAlignedWrappedTextStartsAtItsBox() throws Exception {
		BufferedImage image = render(user("127.0.0.2", "mia", "Acme Corporation International Holdings", ""),
				element(3, "140,100", 200, 100, 1, 28, "000000", 1));
		// The box covers everything from x 100 rightward at full height, and the element starts at
		// left 100, so any black further left would mean wrapped lines began outside their box.
		int[] black = count(image, 0x000000, 100, 0, 480, 240);
		assertTrue(black[0] > 100);
		assertEquals(0, black[1]);
	}

	@Test
	public void shrunkTextStaysOnOneLineInItsBox() throws Exception {
		BufferedImage image = render(user("127.0.0.2", "mia", "Acme Corporation", "Chairwoman of the Board of Directors"),
				element(2, "140,100", 200, 100, 1, 28, "000000", 1), // 先有一段分行的文字
				element(3, "20,100", 200, 30, 1, 40, "FF0000", 1).replace("}", ",\"IsItalic\":1}"));
		// Element 3 spans x 100 to 300 and y 20 to 50; the check allows 10 pixels below, and the
		// italic text must still stay inside.
		int[] red = count(image, 0xFF0000, 100, 20, 300, 60);
		assertTrue(red[0] > 100);
		assertEquals(0, red[1]);
	}

	@Test
	public void cardsRenderedAtOnceMatchCardsRenderedAlone() throws Exception {
		// 分行的与缩小后一行写下的文字交替，各 5 个
		String elements = String.join(",", Collections.nCopies(5, element(2, "140,100", 200, 100, 1, 28, "000000", 1) + "," + element(3, "20,100", 200, 30, 1, 40, "FF0000", 1)));
		String[] ranks = { "Chair", "Chairwoman of the Board of Directors" };
		ExecutorService exec = Executors.newCachedThreadPool(); // 与 createLayoutImage 一样同时生成各桌牌
		List<Future<BufferedImage>> images = new ArrayList<Future<BufferedImage>>();
		for (int i = 0; i < 100; i++) {
			Userinfo user = user("127.0.0." + (10 + i), "mia", "Acme Corporation", ranks[i % 2]);
			images.add(exec.submit(() -> render(user, elements)));
		}
		for (int i = 0; i < 100; i++) {
			// A reference drawn alone on this thread; equal pixel arrays mean rendering alongside
			// 99 others changed nothing in the output.
			BufferedImage alone = render(user("127.0.0.9", "mia", "Acme Corporation", ranks[i % 2]), elements);
			assertArrayEquals(alone.getRGB(0, 0, 480, 240, null, 0, 480), images.get(i).get().getRGB(0, 0, 480, 240, null, 0, 480));
		}
		exec.shutdown();
	}

	@Test
	public void unreadableBackgroundIsReported() {
		Map map = LayoutTemplateServiceImpl.createimage(480, 240, null, user("127.0.0.1", "mia", "", ""), new ArrayList<Detail>(),
				tmp.getRoot().getPath(), "jpg", tmp.getRoot() + "/missing.jpg");
		assertTrue(map.get("err").toString().startsWith("获取背景图出错"));
	}

	@Test
	public void refreshChecksItsInput() throws Exception {
		List<Userinfo> users = new ArrayList<Userinfo>();
		// A blank config path is reported even though the user list is also empty, so that check
		// comes first. Next comes the empty list, then an empty config file with one user.
		assertEquals("ConfigPath不能为空", LayoutTemplateServiceImpl.createLayoutImage(users, ""));
		assertEquals("无参数", LayoutTemplateServiceImpl.createLayoutImage(users, "example/layout.json"));
		users.add(user("127.0.0.1", "mia", "", ""));
		assertEquals("请检查配置数据", LayoutTemplateServiceImpl.createLayoutImage(users, tmp.newFile("empty.json").getPath()));
	}
}
