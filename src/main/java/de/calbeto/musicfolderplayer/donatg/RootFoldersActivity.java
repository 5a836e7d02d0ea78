/*
 * Lets the user edit a list of audio root folder paths, starting from AppState's pending list if
 * there is one and otherwise from the saved audioRootFolders, always working on a clone of that
 * list. Folders are added through FileBrowserActivity with request code 0, replaced by tapping an
 * entry (request code 1), and removed through onClick using the row index stored in the view's
 * tag. After each change the display items and a new adapter are rebuilt from folderPaths and
 * rootsChanged is set. OK hands the edited list to pendingRootFolders with RESULT_OK; Cancel
 * clears rootsChanged and returns RESULT_CANCELED.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RootFoldersActivity extends ListActivity implements
		View.OnClickListener {

	/**
	 * Rebuilt from folderPaths after every change, so item i always shows path i.
	 */
	private List<RootFolderItem> folderItems;
	private ArrayList<String> folderPaths;
	AppState settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = AppState.getInstance(getApplicationContext(), null);
		setContentView(R.layout.root_folders);
		if (settings.pendingRootFolders != null) {
			folderPaths = (ArrayList<String>) settings.pendingRootFolders.clone();
		} else
			folderPaths = (ArrayList<String>) settings.audioRootFolders.clone();
		folderItems = new ArrayList<RootFolderItem>();
		for (String path : folderPaths) {
			RootFolderItem item = new RootFolderItem();
			// This exact path gets the internal storage label; any other path shows its last
			// segment, e.g. "/storage/sdcard1/Music" shows "Music".
			if (path.equals("/storage/emulated/0")) {
				item.name = getString(R.string.internal_storage);
			} else {
				item.name = new File(path).getName();
			}
			item.path = path;
			folderItems.add(item);
		}
		setListAdapter(new RootFolderAdapter(this, folderItems));

		getListView().setTextFilterEnabled(true);
		// Inform the list we provide context menus for items
		registerForContextMenu(getListView());

		((Button) findViewById(R.id.root_folders_add_button))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						RootFoldersActivity.this.startActivityForResult(
								new Intent(RootFoldersActivity.this,
										FileBrowserActivity.class), 0);
					}
				});
		((Button) findViewById(R.id.root_folders_ok_button))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Hands over the edited list itself, not a copy.
						settings.pendingRootFolders = folderPaths;
						RootFoldersActivity.this.setResult(Activity.RESULT_OK);
						RootFoldersActivity.this.finish();
					}
				});
		((Button) findViewById(R.id.root_folders_cancel_button))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Clears the flag even if earlier edits set it; pendingRootFolders is left
						// as it was.
						settings.rootsChanged = false;
						RootFoldersActivity.this
								.setResult(Activity.RESULT_CANCELED);
						RootFoldersActivity.this.finish();
					}
				});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The entry whose adapter id is 0 gets no context menu.
		if (menuInfo != null
				&& (int) ((AdapterView.AdapterContextMenuInfo) menuInfo).id == 0)
			return;
		menu.setHeaderTitle(getString(R.string.context_menu_title));
		menu.add(0, 0, 0, R.string.delete);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Ignores positions outside the item list.
		if (position >= folderItems.size())
			return;
		RootFolderItem item = folderItems.get(position);
		if (item != null && item.path != null && item.path.length() != 0) {
			// Request code 1 marks this as a replacement; onActivityResult reads FOLDER_INDEX from
			// the result to choose which entry to overwrite.
			Intent intent = new Intent(this, FileBrowserActivity.class);
			intent.putExtra("path", item.path);
			intent.putExtra("index", position);
			startActivityForResult(intent, 1);
		}
	}

	@Override
	public void onClick(View v) {
		// The tag holds the row position; a missing or out-of-range tag removes nothing.
		Integer removeItem = (Integer) v.getTag();
		if (removeItem != null && removeItem < folderItems.size()) {
			folderPaths.remove(removeItem.intValue());
			settings.rootsChanged = true;
			// rebuild the list with a new adapter
			folderItems = new ArrayList<RootFolderItem>();
			for (String path : folderPaths) {
				RootFolderItem item = new RootFolderItem();
				if (path.equals("/storage/emulated/0")) {
					item.name = getString(R.string.internal_storage);
				} else {
					item.name = new File(path).getName();
				}
				item.path = path;
				folderItems.add(item);
			}
			setListAdapter(new RootFolderAdapter(this, folderItems));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK && intent != null) {
			String dir = intent.getStringExtra("AUDIO_FOLDER");
			// A missing path or one already in the list is ignored for both adding and replacing,
			// so picking a folder already listed changes nothing.
			if (dir == null || folderPaths.contains(dir))
				return;
			if (requestCode == 1) {
				// -1 is the default when no index came back; a missing or out-of-range index drops
				// the result without rebuilding the list.
				Integer index = intent.getIntExtra("FOLDER_INDEX", -1);
				if (index != null && index != -1) {
					if (folderPaths.size() > index) {
						folderPaths.set(index, dir);
						settings.rootsChanged = true;
					} else
						return;
				} else
					return;
			} else {
				// Any other request code, such as 0 from the add button, appends the folder.
				folderPaths.add(dir);
				settings.rootsChanged = true;
			}
			// rebuild the list with a new adapter
			folderItems = new ArrayList<RootFolderItem>();
			for (String path : folderPaths) {
				RootFolderItem item = new RootFolderItem();
				if (path.equals("/storage/emulated/0")) {
					item.name = getString(R.string.internal_storage);
				} else {
					item.name = new File(path).getName();
				}
				item.path = path;
				folderItems.add(item);
			}
			setListAdapter(new RootFolderAdapter(this, folderItems));
		}
	}
}
