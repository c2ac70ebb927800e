/*
 * Renders one nameplate JPEG per user from a JSON layout config and pushes each image to that
 * user's device over TCP. createLayoutImage reads the config and removes duplicate node IPs. It
 * then runs one thread-pool task per user: the task calls createimage to draw the background and
 * text fields and save the file, and sendFile to stream it after a short handshake. Transfers that
 * get a non-"ok" reply are collected and retried by cyclicSend once the pool finishes. narrowFont
 * passes its result back through the static textSize and textNum, which createimage reads right
 * after the call; createimage is class-synchronized, so one task's values cannot be overwritten by
 * another between those two steps.
 */
package com.xm.RP.web.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xm.RP.web.Util.StringUtils;
import com.xm.RP.web.vo.Detail;
import com.xm.RP.web.vo.Userinfo;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class LayoutTemplateServiceImpl {
	/**
	 * Font size chosen by the last narrowFont call; createimage rebuilds the shrunk font from it.
	 */
	static int textSize = 0;
	/**
	 * Line count chosen by the last narrowFont call: 1 means one line, 2 or more means the text is
	 * split into that many lines.
	 */
	static int textNum = 1;
	/**
	 * Fair semaphore that lets at most 10 sendFile transfers stream at once across all threads.
	 */
	static Semaphore semaphore = new Semaphore(10, true);
	/**
	 * Device port used by both the first send attempt and every retry in cyclicSend.
	 */
	static final int SERVER_PORT = 8088;

	/**
	 * Returns a user-facing message: a config or parameter error, the collected per-device errors,
	 * or the success count when no error text was gathered.
	 */
	public static String createLayoutImage(List<Userinfo> inputuser, String ConfigPath) throws Exception {

		if (StringUtils.isEmpty(ConfigPath))
			return "ConfigPath不能为空";

		// One-element arrays let the anonymous tasks change these values; every change happens
		// under the lock on backmsg.
		final String[] backmsg = { "" };
		final int[] freshNum = { 0 };

		// Node IP to image path for transfers that returned a non-"ok" result; filled by worker
		// threads under the backmsg lock and read only after the pool has terminated.
		Map<String, String> failsend = new HashMap<String, String>();

		// Keyed by node IP, so when two users share an IP only the later one in the input list is
		// kept.
		Map<String, Userinfo> check = new HashMap<String, Userinfo>();
		for (final Userinfo userinfocheck : inputuser) {
			check.put(userinfocheck.getNodeIp(), userinfocheck);
		}
		Set<String> keys = check.keySet();
		Iterator<String> checkiterator = keys.iterator();
		List<Userinfo> userinfos = new ArrayList<Userinfo>();
		while (checkiterator.hasNext()) {
			String ip = checkiterator.next();
			Userinfo userinfo = check.get(ip);
			userinfos.add(userinfo);
		} // 去重

		ExecutorService exec = Executors.newCachedThreadPool();

		// The whole config is joined into one string with line breaks dropped before JSON parsing.
		InputStream configStream = new FileInputStream(ConfigPath);
		BufferedReader bufferedReader = null;

		String laststr = "";
		String tempString = null;
		InputStreamReader inputStreamReader = new InputStreamReader(configStream, "UTF-8");
		bufferedReader = new BufferedReader(inputStreamReader);
		while ((tempString = bufferedReader.readLine()) != null) {
			laststr += tempString;
		}

		bufferedReader.close();

		JSONObject SysObject = JSONObject.parseObject(laststr);
		if ((SysObject != null) && (!SysObject.equals(""))) {
			// An empty user list is reported only after the config has parsed.
			if (userinfos.size() == 0)
				return "无参数";

			JSONObject layouttemplate = SysObject.getJSONObject("layouttemplate");
			if (!StringUtils.isEmpty(layouttemplate)) {
				JSONArray Detaillst = layouttemplate.getJSONArray("detail");
				List<Detail> tempDetails = JSON.parseArray(Detaillst.toJSONString(), Detail.class);
				// These keys sit at the top level, not under layouttemplate; a non-numeric value
				// throws out of this method, since it is outside the try block.
				final int width = Integer.parseInt(SysObject.get("LayoutTemplateFrontWidth").toString());
				final int height = Integer.parseInt(SysObject.get("LayoutTemplateFrontHeight").toString());

				final String backgroundimg = layouttemplate.getString("BackgroundImg");
				final String suffix = "jpg";
				Date date = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				// Images are grouped by day under SavePath, for example
				// SavePath/LayoutTemp/2024-01-31/.
				final String newPath = "/LayoutTemp/" + sdf.format(date) + "/";
				final String url = SysObject.getString("SavePath") + newPath;
				final Graphics2D g2 = null;
				try {

					for (final Userinfo user : userinfos) {

						BufferedImage bufferImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
						Graphics mainPic = bufferImage.getGraphics();
						BufferedImage bimg = null; // 背景图片
						try {
							String backgroundimgPath = backgroundimg.replace("file:/", "");
							bimg = ImageIO.read(new File(backgroundimgPath));
							if (bimg != null)
								mainPic.drawImage(bimg, 0, 0, width, height, null);
						} catch (Exception e) {

						} finally {
							mainPic.dispose();
						}

						// Users with an empty node IP get no task and no message.
						if (StringUtils.isEmpty(user.getNodeIp())) {
							continue;
						}
						// If rendering fails, the task ends without adding anything to the
						// messages or to failsend.
						Runnable task = new Runnable() {
							@Override
							public void run() {

								Map map = createimage(width, height, g2, user, tempDetails, url, suffix, backgroundimg);

								if (!(map.get("err").toString().equals("ok"))) {
									return;
								}
								String nodeId = map.get("nodeId").toString();
								String userName = (String) map.get("userName");
								String imgpath = (String) map.get("imgpath");

								Socket client;
								// A connection failure is reported in backmsg but not added to
								// failsend, so it is never retried.
								try {
									client = new Socket(user.getNodeIp(), SERVER_PORT);

								} catch (Exception e) {
									synchronized (backmsg) {
										backmsg[0] += "IP:" + user.getNodeIp() + "，与会人员桌牌：" + userName + "，连接桌牌错误" + e.getMessage()
												+ "<br>";
									}
									return;
								}
								try {
									// sendFile closes the socket itself in every case.
									String BMSG = sendFile(client, imgpath);
									synchronized (backmsg) {
										if (!BMSG.equals("ok")) {
											client.close();
											failsend.put(user.getNodeIp(), imgpath);
											BMSG = "IP:" + nodeId + "，与会人员桌牌" + userName + "，" + BMSG;
											// A no-reply failure is queued for retry without a
											// message; other failures are both reported and
											// queued.
											if (!BMSG.contains("桌牌无返回")) {
												backmsg[0] += BMSG;
											}

										} else {
											freshNum[0] += 1;
										}
									}

								} catch (UnknownHostException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}

							}

						};
						exec.submit(task);
					}

					// shutdown followed by a wait of up to 50 minutes ensures failsend and
					// freshNum are complete before the retry pass; after a timeout the code
					// continues with whatever has finished.
					exec.shutdown();
					exec.awaitTermination(50, TimeUnit.MINUTES);
				} catch (Exception e) {
					// An exception here replaces all per-device messages gathered so far.
					backmsg[0] = "生成图片报错" + e.getMessage();
				} finally {
					if (g2 != null) {
						g2.dispose();
					}
				}

			}
			if (failsend.size() > 0) {
				Map unsent = cyclicSend(failsend, 0);
				// Successes are the queued entries that cyclicSend no longer holds: 3 queued with
				// 1 still unsent adds 2.
				freshNum[0] += failsend.size() - unsent.size();
			}
			// If any message text exists it is returned instead of the count, so a partly
			// successful run reports only its errors.
			if (backmsg != null && !backmsg[0].equals("")) {
				return backmsg[0];
			} else {

				return "刷新成功总数：" + freshNum[0];
			}
		} else {
			return "请检查配置数据";
		}

	}

	/**
	 * Class-level synchronization makes renders run one at a time, which keeps the static textSize
	 * and textNum coherent. The result map has err set to "ok" together with nodeId, userName and
	 * imgpath, or holds only err with a message. imgname is the background image path, read as
	 * given.
	 */
	public static synchronized Map createimage(int width, int height, Graphics2D g2, Userinfo user, List<Detail> tempDetails, String url, String suffix, String imgname) {
		Map map = new HashMap();
		BufferedImage bufferImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		Graphics mainPic = bufferImage.getGraphics();
		BufferedImage bimg = null; // 背景图片
		try {
			InputStream img = new FileInputStream(imgname);
			// If ImageIO cannot decode the file it returns null, and the image keeps a black
			// background instead of failing.
			bimg = ImageIO.read(img);
			if (bimg != null)
				mainPic.drawImage(bimg, 0, 0, width, height, null);
		} catch (Exception e) {
			map.put("err", "获取背景图出错" + e.getMessage());
			return map;
		} finally {
			mainPic.dispose();
		}

		// The g2 argument is replaced by a fresh Graphics2D for this image.
		g2 = bufferImage.createGraphics();
		String nodeIp = user.getNodeIp();
		String userName = user.getElementNo1();
		String company = user.getElementNo2();
		String userrank = user.getElementNo3();
		String ElementNo4 = user.getElementNo4();
		String ElementNo5 = user.getElementNo5();
		if (StringUtils.isEmpty(company))
			company = "";
		if (StringUtils.isEmpty(userrank))
			userrank = "";
		if (StringUtils.isEmpty(ElementNo4))
			ElementNo4 = "";
		if (StringUtils.isEmpty(ElementNo5))
			ElementNo5 = "";
		// An empty first field blanks all five fields, so only the background is drawn.
		if (StringUtils.isEmpty(userName)) {//若用户填写数据的第一行数据为空，则该用户认为无效用户
			company = "";
			userrank = "";
			userName = "";
			ElementNo4 = "";
			ElementNo5 = "";
		}
		for (Detail tempDetail1 : tempDetails) {
			int tLeft = 0;
			int tTop = 0;
			// EleStartPoint is "top,left": "40,120" gives tTop 40 and tLeft 120; a value without a
			// comma leaves both at 0.
			if (tempDetail1.getEleStartPoint().split(",").length > 1) {
				tTop = Integer.valueOf(tempDetail1.getEleStartPoint().split(",")[0]);
				tLeft = Integer.valueOf(tempDetail1.getEleStartPoint().split(",")[1]);
			} //定义文字初始坐标点,位置为文字左下角
			Integer tHeight = tempDetail1.getEleHeight(); //填写文字的框高度
			Integer tWidth = tempDetail1.getEleWidth(); //填写文字的框宽
			Integer horizontalalign = tempDetail1.getHorizontalAlign();//文字居左、居中、居右

			Integer tTextSize = tempDetail1.getTextSize();//文字的大小
			String tTextColor = tempDetail1.getTextColor();
			String tTextFont = tempDetail1.getTextFont();
			Integer elementType = tempDetail1.getElementNo();
			String drawString = "";
			// ElementNo 2 draws ElementNo3 and ElementNo 3 draws ElementNo2; any number outside 1
			// to 5 draws an empty string.
			if (elementType == 1) {
				drawString = userName;
			} else if (elementType == 2) {
				drawString = userrank;
			} else if (elementType == 3) {
				drawString = company;
			} else if (elementType == 4) {
				drawString = ElementNo4;
			} else if (elementType == 5) {
				drawString = ElementNo5;
			}

			if (!StringUtils.isEmpty(tempDetail1.getIfShow()) && tempDetail1.getIfShow() == 0) { //文字显示属性为不显示时，赋为空字符，不显示
				drawString="";
			}
			Font font = new Font(tTextFont, Font.PLAIN, tTextSize);
			// Bold alone gives BOLD, italic alone gives ITALIC, and both together give
			// BOLD+ITALIC.
			if (!StringUtils.isEmpty(tempDetail1.getIsBold()) && tempDetail1.getIsBold() == 1)
				font = new Font(tTextFont, Font.BOLD, tTextSize);
			if (!StringUtils.isEmpty(tempDetail1.getIsItalic()) && tempDetail1.getIsItalic() == 1) {
				font = new Font(tTextFont, Font.ITALIC, tTextSize);
			}

			if (!StringUtils.isEmpty(tempDetail1.getIsItalic()) && !StringUtils.isEmpty(tempDetail1.getIsBold()))
				if (tempDetail1.getIsItalic() == 1 && tempDetail1.getIsBold() == 1) {
					font = new Font(tTextFont, Font.BOLD + Font.ITALIC, tTextSize);
				}
			// For the name field with no character in U+4E00 to U+9FA5, only bold without italic
			// switches to Times New Roman; the other styles keep the configured font.
			if (elementType == 1) { //若文字类型为姓名且不含中文，粗体改用Times New Roman
				Pattern p = Pattern.compile("[\u4e00-\u9fa5]");//判断是否包含中文
				Matcher m = p.matcher(drawString);
				if (!m.find()) {
					font = new Font(tTextFont, Font.PLAIN, tTextSize);
					if (!StringUtils.isEmpty(tempDetail1.getIsBold()) && tempDetail1.getIsBold() == 1)
						font = new Font("Times New Roman", Font.BOLD, tTextSize);
					if (!StringUtils.isEmpty(tempDetail1.getIsItalic()) && tempDetail1.getIsItalic() == 1) {
						font = new Font(tTextFont, Font.ITALIC, tTextSize);
					}

					if (!StringUtils.isEmpty(tempDetail1.getIsItalic()) && !StringUtils.isEmpty(tempDetail1.getIsBold()))
						if (tempDetail1.getIsItalic() == 1 && tempDetail1.getIsBold() == 1) {
							font = new Font(tTextFont, Font.BOLD + Font.ITALIC, tTextSize);
						}

				}
			}
			g2.setFont(font);
			if (tTextColor != null && !"".equals(tTextColor)) { //设定文字的颜色
				// The color is hex RRGGBB, so "FF0000" is red; a non-hex value throws
				// NumberFormatException.
				Color c = new Color(Integer.parseInt(tTextColor, 16));
				g2.setColor(c);
			}
			FontMetrics fontMetrics = g2.getFontMetrics();

			int drawStringWidth = fontMetrics.stringWidth(drawString);
			if (drawStringWidth <= tWidth) { //文字宽度不超过填写框的宽度时，按填写的字体大小绘制
				// The baseline moves down by size×72/96, so size 32 gives +24.
				tTop = tTop + tTextSize * 72 / 96; //将与字号相关的坐标点转为生成图片的坐标点

				if (horizontalalign == 1) {

				} else if (horizontalalign == 2) {
					// Centering in a 200-wide box with 120-wide text adds 40; right alignment at
					// 325 adds 80.
					tLeft = tLeft + (tWidth - drawStringWidth) / 2;
				} else if (horizontalalign == 3) {
					tLeft = tLeft + (tWidth - drawStringWidth);
				}
				g2.drawString(drawString, tLeft, tTop);
				continue;
			} else { //文字宽度超过填写框的宽度时，先缩小字号
				// narrowFont's results come back through the static textSize and textNum.
				narrowFont(g2, drawString, font, tTextFont, tWidth, tHeight, tTextSize);

				// The shrunk font repeats the style rules, but without the Times New Roman switch.
				font = new Font(tTextFont, Font.PLAIN, textSize);
				if (!StringUtils.isEmpty(tempDetail1.getIsBold()) && tempDetail1.getIsBold() == 1) {
					font = new Font(tTextFont, Font.BOLD, textSize);
				}
				if (!StringUtils.isEmpty(tempDetail1.getIsItalic()) && tempDetail1.getIsItalic() == 1) {
					font = new Font(tTextFont, Font.ITALIC, textSize);
				}

				if (!StringUtils.isEmpty(tempDetail1.getIsItalic()) && !StringUtils.isEmpty(tempDetail1.getIsBold()))
					if (tempDetail1.getIsItalic() == 1 && tempDetail1.getIsBold() == 1) {
						font = new Font(tTextFont, Font.BOLD + Font.ITALIC, textSize);
					}
			}
			g2.setFont(font);
			fontMetrics = g2.getFontMetrics();
			drawStringWidth = fontMetrics.stringWidth(drawString);
			if (textNum == 1) { //文字判断大小之后若仍然在填写框内，直接写
				// The baseline offset still uses the original tTextSize, not the shrunk size.
				tTop = tTop + tTextSize * 72 / 96; //将与字号相关的坐标点转为生成图片的坐标点
				if (horizontalalign == 1) {

				} else if (horizontalalign == 2) {
					tLeft = tLeft + (tWidth - drawStringWidth) / 2;
				} else if (horizontalalign == 3) {
					tLeft = tLeft + (tWidth - drawStringWidth);
				}
				g2.drawString(drawString, tLeft, tTop);
			} else if (textNum >= 2) { //文字判断大小之后仍然不适配，分多行绘制
				// The text is split into equal character counts with the remainder on the last
				// line: 10 characters over 3 lines gives 3, 3 and 4. If textNum exceeds the
				// length, every line except the last is empty.
				int textLength = drawString.length();
				int num = textLength / textNum;
				int left = tLeft;
				int top = 0;
				for (int i = 0; i < textNum; i++) {
					int subBigen = i * num;
					int subEnd = num * (i + 1);
					if (i == textNum - 1) {
						subEnd = textLength;
					}
					String drawS = drawString.substring(subBigen, subEnd);
					int drawSWidth = fontMetrics.stringWidth(drawS);

					// With size 32, the lines sit at tTop+20, tTop+44 and tTop+68.
					top = tTop + (tTextSize * 72 / 96) * i + 20;

					if (horizontalalign == 1) {

					} else if (horizontalalign == 2) {
						left = tLeft + (tWidth - drawSWidth) / 2;
					} else if (horizontalalign == 3) {
						left = tLeft + (tWidth - drawSWidth);
					}
					g2.drawString(drawS, left, top);
				}

			}
		}

	
		File dir = new File(url);
		if (!dir.exists()) {
			// The result of mkdirs is not checked; a failed creation shows up as a write error
			// below.
			dir.mkdirs();
		}
		try {
			File outFile = new File(url + "/" + nodeIp + "." + suffix);
			// The file name comes from the node IP, so a path that resolves outside the dated
			// folder is rejected instead of written.
			if (!outFile.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath())) {
				map.put("err", "图片路径不合法：" + nodeIp);
				return map;
			}
			ImageIO.write(bufferImage, suffix, outFile);
		} catch (IOException e) {
			map.put("err", "文字写入图片出错" + e.getMessage());
			return map;
		}
		map.put("nodeId", nodeIp);
		map.put("userName", userName);
		map.put("imgpath", url + "/" + nodeIp + "." + suffix);
		map.put("err", "ok");
		return map;
	}

	/**
	 * Returns "ok" or an error text instead of throwing; only a failing close in the finally block
	 * can throw.
	 */
	public static String sendFile(Socket client, String imgUrl) throws Exception {
		FileInputStream fis = null;
		DataOutputStream dos = null;
		boolean acquired = false;

		try {
			File file = new File(imgUrl);
			if (!file.exists()) {

				// A missing image sends nothing and reports "ok", so the caller counts it as
				// refreshed.
				return "ok";
			}
			// The permit is taken only after the existence check, and the acquired flag ensures
			// the finally block releases only a permit that was actually taken.
			semaphore.acquire();
			acquired = true;
			fis = new FileInputStream(file);
			dos = new DataOutputStream(client.getOutputStream());

			// 64-byte frame: bytes 0 to 2 are 0x55, byte 3 is 0x05, bytes 4 to 35 are random,
			// bytes 36 to 62 are zero and byte 63 is 0x07.
			byte[] cmdbytes = new byte[64];
			cmdbytes[0] = 0x55;
			cmdbytes[1] = 0x55;
			cmdbytes[2] = 0x55;
			cmdbytes[3] = 0x05;
			byte[] b1 = new byte[32];
			Random r = new Random();
			r.nextBytes(b1);
			for (int z = 0; z < 32; z++) {
				cmdbytes[4 + z] = b1[z];
			}
			cmdbytes[63] = 0x07;

			dos.write(cmdbytes, 0, cmdbytes.length);

			// After 300 ms, only the bytes already available are read; if none have arrived the
			// buffer is empty and the result is "桌牌无返回". Any non-empty reply counts as acceptance.
			Thread.sleep(300);

			String info = null;
			InputStream is = client.getInputStream();
			int len = is.available();
			String ok = "";
			byte[] buffer = new byte[len];
			is.read(buffer);

			info = new String(buffer, "utf-8");
			if (!StringUtils.isEmpty(info)) {
				ok = "ok";
			}
			if (ok.equals("ok")) {
				// 开始传输文件
				byte[] bytes = new byte[1024];
				int length = 0;

				// The file goes out in 1 KB chunks with a 10 ms pause after each.
				while ((length = fis.read(bytes, 0, bytes.length)) != -1) {
					dos.write(bytes, 0, length);
					Thread.sleep(10);
				}

				Thread.sleep(3000);

				// The closing frame reuses the same random bytes and differs only in byte 63
				// (0x08); it is sent after a 3 s pause and followed by a 1 s pause.
				cmdbytes[0] = 0x55;
				cmdbytes[1] = 0x55;
				cmdbytes[2] = 0x55;
				cmdbytes[3] = 0x05;
				cmdbytes[63] = 0x08;

				dos.write(cmdbytes, 0, cmdbytes.length);
				Thread.sleep(1000);

				dos.flush();
				return "ok";
			} else {

				return "桌牌无返回";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "Socket传输出错" + e.getMessage();
		} finally {
			if (fis != null)
				fis.close();
			if (dos != null)
				dos.close();
			// The socket is always closed here, so the close calls in the callers are a second
			// close.
			client.close();
			if (acquired)
				semaphore.release();
		}

	}

	/**
	 * Sets textSize to tTextSize×72/96 (32 gives 24) and textNum to 1, then measures the text with
	 * metrics taken before the new font is set. Lines needed for the width: 450 wide in a 200 box
	 * gives 3. Lines that fit in the height: 100 high with 40-high lines gives 3. When height
	 * lines ≥ width lines, textNum takes that count; otherwise it recurses with the size scaled by
	 * another 72/96. Text with any width in a zero-width box throws ArithmeticException.
	 */
	public static void narrowFont(Graphics2D g2, String drawString, Font font, String tTextFont, int tWidth, int tHeight, int tTextSize) {
		FontMetrics fontMetrics = g2.getFontMetrics();
		textSize = (tTextSize * 72 / 96);
		textNum = 1;
		font = new Font(tTextFont, Font.PLAIN, textSize);
		g2.setFont(font);

		int drawStringWidth = fontMetrics.stringWidth(drawString);
		int drawStringHight = fontMetrics.getHeight();
		if (drawStringWidth > tWidth) {
			int wMultiple = drawStringWidth / tWidth;
			if (drawStringWidth % tWidth > 0) {
				wMultiple = wMultiple + 1;
			}
			int hMultiple = tHeight / drawStringHight;
			if (tHeight % drawStringHight > 0) {
				hMultiple = hMultiple + 1;
			}
			if (hMultiple >= wMultiple) { //高度倍数不小于宽度倍数时，按高度倍数分行
				textNum = hMultiple;
			} else {
				narrowFont(g2, drawString, font, tTextFont, tWidth, tHeight, textSize);
			}
		}
	}

	/**
	 * Each pass tries every entry once and pauses 5 s after each attempt. Entries that still fail
	 * are carried to the next pass, for at most five passes (time 0 to 4). A connection exception
	 * returns at once with only the failures found so far, leaving out entries not yet tried.
	 */
	public static Map cyclicSend(Map<String, String> failsend, int time) {
		Set<String> keys = failsend.keySet();
		Iterator<String> iterator = keys.iterator();
		Map<String, String> map = new HashMap<>();
		while (iterator.hasNext()) {
			String socketip = iterator.next();
			String imgurl = failsend.get(socketip);
			try {
				Socket client = new Socket(socketip, SERVER_PORT);
				String backmsg = sendFile(client, imgurl);
				if (!backmsg.equals("ok")) {
					client.close();
					map.put(socketip, imgurl);

				} else {
					map.remove(socketip);
				}
				Thread.sleep(5000);
			} catch (Exception e) {

				return map;
			}
		}
		if (time > 3) {
			return map;
		} else {
			if (map.size() > 0) {
				map = cyclicSend(map, time + 1);
			}
			return map;
		}
	}
}
