// Stand-in for the quick-action popup library's menu item (a.a.a.a): title, icon and action id.
package a.a.a;

import android.graphics.drawable.Drawable;

public class a_2 {
	String title;
	Drawable icon;
	int actionId;

	public void a(String title) { this.title = title; }

	public void a(Drawable icon) { this.icon = icon; }

	public void a(int actionId) { this.actionId = actionId; }
}
