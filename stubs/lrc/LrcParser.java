// Stand-in for the LRC lyrics parser (com.b.a.a.a): reads "[mm:ss.xx]text" lines; tag lines ([ar:..]) are skipped.
package com.b.a.a;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class a_2 {
	private static final Pattern TIME = Pattern.compile("\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");

	/** A line with several time stamps is listed once per stamp; lines are sorted by time. */
	public static b a(BufferedReader reader) throws IOException {
		b file = new b();
		String line;
		while ((line = reader.readLine()) != null) {
			Matcher m = TIME.matcher(line);
			int end = 0;
			java.util.List<Long> times = new java.util.ArrayList<>();
			while (m.find() && m.start() == end) {
				String f = m.group(3) == null ? "0" : (m.group(3) + "00").substring(0, 3);
				times.add(Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000 + Long.parseLong(f));
				end = m.end();
			}
			for (long t : times) file.lines.add(new com.b.a.a.a.b(t, line.substring(end).trim()));
		}
		reader.close();
		Collections.sort(file.lines, new Comparator<com.b.a.a.a.b>() {
			@Override
			public int compare(com.b.a.a.a.b x, com.b.a.a.a.b y) {
				return Long.compare(x.time, y.time);
			}
		});
		return file;
	}
}
