/*
 * Lists a directory's entries so the user can walk the file system and pick a folder, returning
 * its absolute path as the AUDIO_FOLDER result extra. The start folder comes from the "path"
 * extra, else from the start folder saved in AppState, else from external storage, and falls back
 * to the root if it cannot be read. Tapping a subfolder or the ".." entry reloads the list through
 * loadFiles and updates currentDir and the path label, while tapping a file does nothing.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileBrowserActivity extends ListActivity {

	private AppState settings;
	private File currentDir;
	private List<File> files;
	private TextView pathView;
	/**
	 * The "index" extra passed in, sent back as FOLDER_INDEX on choose; -1 means none was given.
	 */
	private Integer selectedIndex;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.settings = AppState.getInstance(getApplicationContext(), null);
		setContentView(R.layout.file_browser);
		pathView = (TextView) findViewById(R.id.path_full);
		
		// restore current path
		Intent intent = getIntent();
		// check for current path as input parameter
		if(intent!=null && intent.getStringExtra("path") != null){
			currentDir = new File(intent.getStringExtra("path"));	// use passed current path
		}else if(this.settings != null && this.settings.fileBrowserStartDir != null){
			currentDir = this.settings.fileBrowserStartDir;		// use path from app settings
		}else{
			currentDir = Environment.getExternalStorageDirectory();	// use default
		}
		// check path
		if(currentDir == null || ! currentDir.exists() || ! currentDir.isDirectory() || ! currentDir.canRead())
			currentDir = new File("/");
		
		selectedIndex = -1;
		if(intent!=null){
			selectedIndex = intent.getIntExtra("index", -1);
		}
		
		pathView.setText(currentDir.getAbsolutePath());
		files = loadFiles(currentDir);
		setListAdapter(new FileBrowserAdapter(this, files));
		getListView().setTextFilterEnabled(true);

		// Choose button
		Button chooseButton = (Button) findViewById(R.id.file_browser_choose_button);
		chooseButton
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("AUDIO_FOLDER",
								currentDir.getAbsolutePath());
						if (selectedIndex != null && selectedIndex != -1)
							intent.putExtra("FOLDER_INDEX", selectedIndex);
						// After the result is set, the parent of the chosen folder is saved as the
						// next start folder, so choosing /sdcard/Music opens the browser in
						// /sdcard next time.
						setResult(Activity.RESULT_OK, intent);
						// store current path to settings
						settings.fileBrowserStartDir = currentDir.getParentFile();
						finish();
					}
				});

		// Cancel button
		Button cancelButton = (Button) findViewById(R.id.file_browser_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, android.view.View v,
			int position, long id) {
		super.onListItemClick(l, v, position, id);
		File file = files.get(position);
		if (files != null && file != null ) {
			if(file.isFile())
				return;
			// The ".." entry is a relative File placeholder at index 0, so it is replaced with the
			// real parent of currentDir before loading.
			if(position==0 && file.getName().equals("..") && currentDir.getParentFile()!=null){
				file = currentDir.getParentFile();
				if(file== null)
					file = new File("/");
			}
			files = loadFiles(file);
			// An unreadable or empty folder gives an empty list, so a lone ".." entry is shown to
			// allow going back, except at the root.
			if (files == null || files.size() == 0) {
				// Just in case I can't read any files from this dir, just show
				// up
				// button
				files = new ArrayList<File>();
				if(!file.getAbsolutePath().equals("/"))
					files.add(new File(".."));
			}
			setListAdapter(new FileBrowserAdapter(this, files));
			currentDir = file;
			pathView.setText(currentDir.getAbsolutePath());
			if(currentDir.getName().equals("CrashTest_MusicFolderPlayer"))
				new CrashTrigger().trigger();
		}
	}
	
	private class CrashTrigger {
	    void trigger() {
	        String s = null;
	        s.toString();
	    }
	}
	
	
	/**
	 * Builds the rows for dir: a ".." placeholder when dir has a parent and is not the root, then
	 * the subfolders, then the files except the folder-player properties file, each group keeping
	 * the order FileSortComparator produced. A null dir, or one whose listFiles returns null,
	 * gives an empty list with no ".." entry.
	 */
	private List<File> loadFiles(File dir) {
		if(dir == null)
			return new ArrayList<File>();

		File[] fileList = dir.listFiles();
		if(fileList==null)
			return new ArrayList<File>();

		// sort files and folder snippet
		try {
			// If the comparator throws, the entries are used in whatever order the sort left them.
			Arrays.sort(fileList, new
							FileSortComparator(this.settings));
		} catch (Exception ignored) {}

		List<File> result = new ArrayList<File>();
		if(dir.getParent() != null && !dir.equals(new File("/"))){
			result.add(new File(".."));
		}

		for (File f : fileList) {
			if(f.isDirectory()){
				result.add(f);
			}
		}
		for (File f : fileList) {
			if( ! f.isDirectory()){
				// filter out folder player properties file
				if(f.getName().equals(".music_folder_player.properties"))
					continue;
				result.add(f);
			}
		}
		
		return result;
	}
}
