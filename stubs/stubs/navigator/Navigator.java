// Stands in for the MapFactor navigator app's command link: a TCP server on this machine speaking its "$command\n" lines.
package stubs.navigator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes one client at a time. Each line it receives is kept in {@link #received} and printed, and
 * answered: $protocol_version with the version, $destination=lat,lon;"name";... by taking it as
 * the route's end ($navigation_statistics then tells its name and position), $stop_navigation by
 * dropping it; $minimize, $maximize and $message=... by saying the window or message changed.
 *
 * <pre>java -cp target/classes stubs.navigator.Navigator [port]</pre>
 */
public final class Navigator {
	private static final Pattern DESTINATION = Pattern.compile("\\$destination=([-\\d.]+),([-\\d.]+);\"([^\"]*)\".*");

	/** The lines received, oldest first. */
	public final List<String> received = new CopyOnWriteArrayList<>();
	private final ServerSocket server;
	private volatile String destination = null;

	public Navigator(int port) throws IOException {
		server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws Exception {
		Navigator nav = new Navigator(args.length > 0 ? Integer.parseInt(args[0]) : 4242);
		System.out.println("navigator listening on port " + nav.port());
		nav.serve();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Serves on a thread of its own until {@link #stop}. */
	public void start() {
		Thread t = new Thread(this::serve, "navigator");
		t.setDaemon(true);
		t.start();
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				OutputStream out = s.getOutputStream();
				for (String line; (line = in.readLine()) != null; ) {
					received.add(line);
					String answer = answer(line.trim());
					System.out.println("navigator: " + line + (answer.isEmpty() ? "" : " -> " + answer));
					if (!answer.isEmpty())
						out.write((answer + "\n").getBytes(StandardCharsets.ISO_8859_1));
				}
			} catch (IOException e) {
				if (!server.isClosed())
					System.out.println("navigator: " + e);
			}
		}
	}

	private String answer(String line) {
		Matcher d = DESTINATION.matcher(line);
		if (d.matches()) {
			destination = "\"" + d.group(3) + "\" " + d.group(1) + "," + d.group(2);
			return "$destination=ok";
		}
		switch (line) {
		case "$protocol_version": return "$protocol_version=1";
		case "$navigation_statistics": return "$navigation_statistics=" + (destination == null ? "none" : destination);
		case "$stop_navigation": destination = null; return "$stop_navigation=ok";
		case "$minimize": case "$maximize": return line + "=ok";
		default: return line.startsWith("$message=") ? "$message=ok" : "$unknown=" + line;
		}
	}
}
