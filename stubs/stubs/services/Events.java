// Stands in for the events recording server: it takes the zipped trip and payment reports the app PUTs.
package stubs.services;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * PUT events/&lt;name&gt;.zip: the body is a zip of one report XML. The Content-MD5 header (hex,
 * then "==") must match the body and Authorization must read "&lt;COMPANY&gt; 1:&lt;signature&gt;";
 * the zip is kept under data/events and the answer names its report's events.
 */
final class Events {
	private static final Pattern EVENT = Pattern.compile("<event[^>]*\\bid=\"([^\"]*)\"");

	static void install(ServiceHost host) {
		File dir = new File(host.data, "events");
		host.on("/events/", r -> {
			if (!r.method.equals("PUT"))
				return ServiceHost.Reply.text(405, "PUT only");
			String name = r.path.substring(r.path.lastIndexOf('/') + 1);
			StringBuilder md5 = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(r.bytes))
				md5.append(String.format("%02x", b & 0xFF));
			if (!r.header("Content-MD5").equals(md5 + "=="))
				return ServiceHost.Reply.text(400, "Content-MD5 does not match the body");
			if (!r.header("Authorization").matches(".+ 1:\\S+") || r.header("Date").isEmpty())
				return ServiceHost.Reply.text(401, "unsigned");
			StringBuilder events = new StringBuilder();
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.bytes))) {
				for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
					String xml = new String(zip.readAllBytes(), "UTF-8");
					for (Matcher m = EVENT.matcher(xml); m.find(); )
						events.append(events.length() == 0 ? "" : ", ").append(m.group(1));
					events.insert(0, e.getName() + ": ");
				}
			}
			if (events.length() == 0)
				return ServiceHost.Reply.text(400, "not a zip of a report");
			dir.mkdirs();
			Files.write(new File(dir, name).toPath(), r.bytes);
			return ServiceHost.Reply.text(200, "stored " + events);
		});
	}
}
