// Stand-in for the LRC lyrics parser's timed line: start time and text.
package lrc;

public class LrcLine {
	public final long time;
	final String text;

	public LrcLine(long time, String text) {
		this.time = time;
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
