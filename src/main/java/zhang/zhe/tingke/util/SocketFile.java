/*
 * Streams files to a server over one TCP connection. The connection is opened at construction from
 * the address held by the Declare application object, and every connect or send outcome updates
 * its connected flag. sendFile writes each file as one frame and reconnects once when no stream is
 * open. Any error closes the socket, so the next send tries a fresh connection.
 */
package zhang.zhe.tingke.util;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 转播：连接转播服务器（地址形如 host:port），把截图逐个作为一帧发送：
 * 文件名(writeUTF)、长度(writeLong)、文件内容
 */
public class SocketFile {
	private static final int CONNECT_TIMEOUT = 2000;
	private Declare declare;
	private Socket socket;
	private DataOutputStream out;

	public SocketFile(Context context) {
		declare = (Declare) context.getApplicationContext();
		connect();
	}

	private void connect() {
		try {
			String address = declare.getAdd_zhuanbo();
			// Splits at the last colon, so "host:9000" gives host "host" and port 9000. An address
			// without a colon throws below and is recorded as not connected.
			int colon = address.lastIndexOf(':');
			socket = new Socket();
			socket.connect(new InetSocketAddress(address.substring(0, colon).trim(),
					Integer.parseInt(address.substring(colon + 1).trim())), CONNECT_TIMEOUT);
			out = new DataOutputStream(socket.getOutputStream());
			declare.setConnected(true);
		} catch (Exception e) {
			closeSocket();
			declare.setConnected(false);
		}
	}

	public synchronized void sendFile(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return;
		}
		if (out == null) {
			connect();
			if (out == null) {
				return;
			}
		}
		try {
			// The whole file is read into memory; the length sent is the count actually read, so
			// the frame stays consistent if the file is shorter than expected.
			byte[] data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			in.close();
			// A receiver has to read in this order: writeUTF name, 8-byte length, then that many
			// bytes.
			out.writeUTF(file.getName());
			out.writeLong(read);
			out.write(data, 0, read);
			out.flush();
		} catch (Exception e) {
			closeSocket();
			declare.setConnected(false);
		}
	}

	public synchronized void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
		}
		socket = null;
		out = null;
	}
}
