/*
 * Backs a ListView with a list of RootFolderItem, filling each row's name and path views and
 * wiring its delete button.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of RootFoldersActivity. Each delete button is tagged with its row index and clicks go to
 * the activity.
 */
public class RootFolderAdapter extends BaseAdapter {

	private Activity activity;
	private List<RootFolderItem> items;

	public RootFolderAdapter(Activity activity, List<RootFolderItem> items) {
		this.activity = activity;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every view below is set again for each position.
		if (convertView == null)
			convertView = activity.getLayoutInflater().inflate(R.layout.root_folder_row, parent, false);
		((TextView) convertView.findViewById(R.id.root_folder_name)).setText(items.get(position).name);
		((TextView) convertView.findViewById(R.id.root_folder_path)).setText(items.get(position).path);
		View delete = convertView.findViewById(R.id.root_folder_delete_button);
		// The tag is how the click handler learns which row was pressed; it is the list index at
		// bind time.
		delete.setTag(position);
		// The activity must implement View.OnClickListener, or this cast throws
		// ClassCastException.
		delete.setOnClickListener((View.OnClickListener) activity);
		return convertView;
	}
}
