// Stand-in for the quick-action popup library's menu item: title, icon and action id.
package quickaction;

import android.graphics.drawable.Drawable;

/**
 * Holds only a title, icon and action id behind setters, unlike the library's ActionItem, which
 * also has getters and a sticky flag.
 */
public class ActionItem {
	String title;
	Drawable icon;
	int actionId;

	public void setTitle(String title) { this.title = title; }

	public void setIcon(Drawable icon) { this.icon = icon; }

	public void setActionId(int actionId) { this.actionId = actionId; }
}
