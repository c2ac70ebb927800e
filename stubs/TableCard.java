/*
 * 桌牌替身：代替真实的电子桌牌设备，只讲 LayoutTemplateServiceImpl.sendFile 所用协议中桌牌的一方。
 * 用法：java stubs/TableCard.java OUTDIR ADDRESS...
 * 在每个给定地址的 8088 端口监听；收到 64 字节起始帧（0x55 0x55 0x55 0x05，4-35 为随机令牌，第 63 字节 0x07）后立即应答，
 * 再读图片直到对方关闭，末尾须是同一帧头与令牌、第 63 字节为 0x08 的结束帧；帧前的字节存为 OUTDIR/ADDRESS.jpg。
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class TableCard {
	public static void main(String[] args) throws Exception {
		Path outDir = Files.createDirectories(Path.of(args[0]));
		for (int i = 1; i < args.length; i++) {
			String address = args[i];
			ServerSocket server = new ServerSocket(8088, 50, InetAddress.getByName(address));
			new Thread(() -> {
				while (true) {
					try (Socket client = server.accept()) {
						receive(client, outDir, address);
					} catch (Exception e) {
						System.out.println("card " + address + " error: " + e);
					}
				}
			}).start();
			System.out.println("card " + address + " listening on 8088");
		}
	}

	static void receive(Socket client, Path outDir, String address) throws Exception {
		InputStream in = client.getInputStream();
		byte[] start = new byte[64];
		new DataInputStream(in).readFully(start);
		if (!isFrame(start, (byte) 0x07)) {
			System.out.println("card " + address + " refused: bad start frame");
			return;
		}
		client.getOutputStream().write("ok".getBytes());
		byte[] data = in.readAllBytes();
		byte[] end = start.clone();
		end[63] = 0x08;
		if (data.length < 64 || !Arrays.equals(end, Arrays.copyOfRange(data, data.length - 64, data.length))) {
			System.out.println("card " + address + " refused: bad end frame");
			return;
		}
		Files.write(outDir.resolve(address + ".jpg"), Arrays.copyOf(data, data.length - 64));
		System.out.println("card " + address + " received " + (data.length - 64) + " bytes");
	}

	static boolean isFrame(byte[] frame, byte kind) {
		return frame[0] == 0x55 && frame[1] == 0x55 && frame[2] == 0x55 && frame[3] == 0x05 && frame[63] == kind;
	}
}
