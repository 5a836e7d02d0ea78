// Stand-in for the LRC lyrics parser's parsed file (com.b.a.a.b): the timed lines in time order.
package com.b.a.a;

import java.util.ArrayList;

public class b {
	final ArrayList<com.b.a.a.a.b> lines = new ArrayList<>();

	public ArrayList<com.b.a.a.a.b> a() {
		return lines;
	}
}
