// Stand-in for the LRC lyrics parser: reads "[mm:ss.xx]text" lines; tag lines ([ar:..]) are skipped.
package lrc;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LrcParser {
	private static final Pattern TIME = Pattern.compile("\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");

	/** A line with several time stamps is listed once per stamp; lines are sorted by time. */
	public static LrcFile parse(BufferedReader reader) throws IOException {
		LrcFile file = new LrcFile();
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
			for (long t : times) file.lines.add(new LrcLine(t, line.substring(end).trim()));
		}
		reader.close();
		Collections.sort(file.lines, new Comparator<LrcLine>() {
			@Override
			public int compare(LrcLine x, LrcLine y) {
				return Long.compare(x.time, y.time);
			}
		});
		return file;
	}
}
