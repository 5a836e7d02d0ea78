// Stand-in for the LRC lyrics parser's parsed file: the timed lines in time order.
package lrc;

import java.util.ArrayList;

public class LrcFile {
	final ArrayList<LrcLine> lines = new ArrayList<>();

	public ArrayList<LrcLine> getLines() {
		return lines;
	}
}
