// Part of the Google Maps web services stand-in (stubs.services.Google): its places and routes, shared with the Places and HERE SDK stand-ins.
package stubs.services;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The places of a gazetteer file (name, address, postal code, lat, lon; tab-separated), the one in
 * the data folder if there is one, else stubs/stubs/services/gazetteer.txt. A place is found when
 * every word asked for starts a word of its name or address. A route runs from origin to
 * destination through the corner at the origin's latitude and the destination's longitude.
 */
public final class Gazetteer {
	private Gazetteer() {
	}

	/** The places: {name, address, postal code, lat, lon}; data may be null. */
	public static List<String[]> places(File data) throws Exception {
		File f = new File(data, "gazetteer.txt");
		if (data == null || !f.isFile())
			f = new File("stubs/stubs/services/gazetteer.txt");
		List<String[]> out = new ArrayList<>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
			if (!line.startsWith("#") && line.split("\t").length == 5)
				out.add(line.split("\t"));
		return out;
	}

	public static List<String[]> find(List<String[]> places, String asked) {
		List<String[]> out = new ArrayList<>();
		String[] wanted = words(asked);
		for (String[] p : places) {
			boolean all = wanted.length > 0 && !asked.trim().isEmpty();
			for (String w : wanted) {
				boolean hit = false;
				for (String have : words(p[0] + " " + p[1]))
					hit |= have.startsWith(w);
				all &= hit;
			}
			if (all)
				out.add(p);
		}
		return out;
	}

	/** The place nearest the point, or null when there is none. */
	public static String[] nearest(List<String[]> places, double lat, double lon) {
		String[] best = null;
		for (String[] p : places)
			if (best == null || distance(point(p), new double[] { lat, lon }) < distance(point(best), new double[] { lat, lon }))
				best = p;
		return best;
	}

	public static double[] point(String[] p) {
		return new double[] { Double.parseDouble(p[3]), Double.parseDouble(p[4]) };
	}

	/** The route's points from one {lat, lon} to another. */
	public static double[][] route(double[] from, double[] to) {
		return new double[][] { from, { from[0], to[1] }, to };
	}

	private static String[] words(String s) {
		return s.toLowerCase(Locale.ROOT).replace("'", "").trim().split("[\\s,+]+");
	}

	public static String id(String[] p) {
		return "gz" + Integer.toHexString(p[0].hashCode() & 0x7FFFFFFF);
	}

	/** Metres between two {lat, lon}. */
	public static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
