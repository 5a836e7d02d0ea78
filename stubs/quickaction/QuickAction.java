// Stand-in for the quick-action popup library's popup: a PopupWindow listing the added items under an anchor view.
package quickaction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

public class QuickAction {
	/** Reports the picked item: its position among the items and its action id. */
	public interface OnActionItemClickListener {
		void onItemClick(QuickAction sender, int itemId, int menuId);
	}

	private final Context context;
	private final LinearLayout list;
	private final PopupWindow window;
	private OnActionItemClickListener listener;
	private int count;

	public QuickAction(Context context) {
		this.context = context;
		list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(0xff303030);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(list);
		window = new PopupWindow(scroll, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setOutsideTouchable(true);
	}

	/** Adds a row with the item's current title, icon and id (the caller reuses the item). */
	public void addActionItem(ActionItem item) {
		final int position = count++;
		final int actionId = item.actionId;
		TextView row = new TextView(context);
		row.setText(item.title);
		row.setTextColor(0xffffffff);
		row.setGravity(Gravity.CENTER_VERTICAL);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		row.setPadding(pad, pad, pad * 2, pad);
		row.setCompoundDrawablePadding(pad);
		Drawable icon = item.icon == null || item.icon.getConstantState() == null ? item.icon : item.icon.getConstantState().newDrawable();
		row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Always dismisses the popup before calling the listener, unlike the library's
				// popup, which calls the listener first and keeps sticky items open.
				window.dismiss();
				if (listener != null) listener.onItemClick(QuickAction.this, position, actionId);
			}
		});
		list.addView(row);
	}

	/** Adds a separator line. */
	public void addSeparator() {
		View line = new View(context);
		line.setBackgroundColor(0xff808080);
		list.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		// Drops down below the anchor with no arrow or animation, unlike the library's popup,
		// which places itself around the anchor with an arrow.
		window.showAsDropDown(anchor);
	}
}
