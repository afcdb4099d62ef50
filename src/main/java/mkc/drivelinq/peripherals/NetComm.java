package mkc.drivelinq.peripherals;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP client link; connects, reports and retries as LinkComm says. write() hands the bytes to a
 * writer thread, so it may be called from the UI thread.
 */
public class NetComm extends LinkComm<Socket> {
	static final int CONNECT_TIMEOUT		= 10000;

	/**
	 * The context is not needed by a socket.
	 */
	public NetComm(Context context, Handler handler) {
		super(handler);
	}

	/**
	 * address is the host name or address, socketid the TCP port. The ids 1 to 5 are TaxiLinQ
	 * channels (CommManager stores 2 when no port was given) and are taken as that channel's
	 * socket on the box (Peripherals.SOCKET_*). The channel is not needed on a TCP link. A
	 * connection already open is closed first.
	 */
	@Override
	public void connect(String address, long socketid, int port) {
		String host = address == null ? "" : address.trim();
		int tcpPort = tcpPort(socketid);
		start(host, tcpPort, host + ":" + tcpPort);
	}

	private static int tcpPort(long socketid) {
		switch ((int) socketid) {
		case Peripherals.CHANNEL_GPS:		return Peripherals.SOCKET_GPS;
		case Peripherals.CHANNEL_APR:		return Peripherals.SOCKET_APR;
		case Peripherals.CHANNEL_METER:		return Peripherals.SOCKET_METER;
		case Peripherals.CHANNEL_PRINTER:	return Peripherals.SOCKET_PRINTER;
		case Peripherals.CHANNEL_POS:		return Peripherals.SOCKET_POS;
		default:							return (int) socketid;
		}
	}

	@Override
	protected Socket create(Link link) {
		return new Socket();
	}

	@Override
	protected void open(Socket socket, Link link) throws IOException {
		socket.connect(new InetSocketAddress(link.address, link.port), CONNECT_TIMEOUT);
		socket.setTcpNoDelay(true);
	}

	@Override
	protected InputStream input(Socket socket) throws IOException {
		return socket.getInputStream();
	}

	@Override
	protected OutputStream output(Socket socket) throws IOException {
		return socket.getOutputStream();
	}
}
