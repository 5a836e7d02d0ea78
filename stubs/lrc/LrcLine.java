// Stand-in for the LRC lyrics parser's timed line (com.b.a.a.a.b): start time and text.
package com.b.a.a.a;

public class b {
	public final long time;
	final String text;

	public b(long time, String text) {
		this.time = time;
		this.text = text;
	}

	public String a() {
		return text;
	}
}
