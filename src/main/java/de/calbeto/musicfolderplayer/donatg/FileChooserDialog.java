/*
 * Shows a full-screen dialog for browsing the filesystem and picking one file, optionally limited
 * to a set of extensions. The directory being shown is held in a static field, so it is shared by
 * all instances and carries over between dialogs. The constructor falls back to external storage
 * only when that field is unset or no longer a directory. show() lists the current directory and
 * opens the dialog. Tapping a directory relists it; tapping a file dismisses the dialog and passes
 * the file to the listener if it matches.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("deprecation")
public class FileChooserDialog {	

	private static File currentDirectory;

	private Set<String> extensions = null;
	private Dialog dialog;
	private FileSelectedListener listener;
	private CancelListener cancelListener;

	// gui
	private ListView listView;

	private final Activity activity;

	/**
	 * Extensions are lowercased and matched as case-insensitive endings of the file name, so the
	 * string must include the dot if one is required.
	 */
	public void addExtension(String extension) {
		if (extensions == null) {
			extensions = new HashSet<String>();
		}
		extensions.add(extension.toLowerCase());
	}

	public FileChooserDialog setFileSelectedListener(FileSelectedListener listener) {
		this.listener = listener;
		return this;
	}
	
	public FileChooserDialog setCancelListener(CancelListener listener) {
		this.cancelListener = listener;
		return this;
	}
	
	public void dismiss(){
		if (dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
	
	public void show(){
		listDirectory(currentDirectory);
		dialog.show();
	}

	public FileChooserDialog(Activity activity) {
		this.activity = activity;
		dialog = new Dialog(activity);
		listView = new ListView(activity);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int which, long id) {
				// Rows hold names only. Each name is resolved against currentDirectory, which must
				// still be the directory whose listing is on screen.
				String fileOrDirectory = (String) listView.getItemAtPosition(which);
				File file = resolveFile(fileOrDirectory);
				if (file.isDirectory()) {
					listDirectory(file);
				} else {
					File selected = null;
					// without extensions every readable file is listed and selectable
					if (extensions == null) {
						selected = file;
					} else {
						for (String extension : extensions) {
							String filename = file.getName().toLowerCase();
							if (filename.endsWith(extension))
								selected = file;

						}
					}
					// Dismissing does not run the cancel listener, so a file that matches no
					// extension closes the dialog with neither callback.
					dialog.dismiss();
					if (selected != null)
						listener.onFileSelected(selected);
				}
			}
		});

		dialog.setContentView(listView);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener (){
			@Override
			public void onCancel(DialogInterface dialog) {				
				if (cancelListener != null){
					cancelListener.onCancelled();
				}
			}
			
		});
		
		
		if (FileChooserDialog.currentDirectory == null
				|| !FileChooserDialog.currentDirectory.exists()
				|| !FileChooserDialog.currentDirectory.isDirectory()) {
			FileChooserDialog.currentDirectory = Environment
					.getExternalStorageDirectory();
		}
		
	}

	private void listDirectory(File directory) {
		// This is set before the existence check. A directory that no longer exists therefore
		// becomes current, while the old list and title stay on screen.
		FileChooserDialog.currentDirectory = directory;
		if (directory.exists()) {
			File[] directories = directory.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isDirectory() && file.canRead();
				}
			});
			
			File[] extensionFiles = directory.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (file.isDirectory()){
						return false;
					}
					if (!file.canRead()){
						return false;
					}
					if (extensions == null) {
						return true;
					}
					for (String extension : extensions) {
						String filename = file.getName().toLowerCase();
						if (filename.endsWith(extension)) {
							return true;
						}
					}
					return false;
				}
			});
			
			// listFiles returns null when a directory cannot be read; the empty arrays keep the
			// sizing below valid.
			if (directories == null){
				directories = new File[]{};
			}
			if (extensionFiles == null){
				extensionFiles = new File[]{};
			}
			
			

			String[] fileList;
			File parent = directory.getParentFile();
			// Only a filesystem root has no parent, so it gets no '..' row. Example: 2 directories
			// and 3 files under a parent give 6 rows: '..' at 0, directories at 1 and 2, files at
			// 3 to 5.
			if (parent == null) {
				fileList = new String[directories.length
						+ extensionFiles.length];
			} else {
				fileList = new String[directories.length + extensionFiles.length
						+ 1];
				fileList[0] = "..";
			}
			
			// Each array is sorted by path, which orders entries by name within one directory.
			// Directories are placed before files.
			Arrays.sort(directories);
			Arrays.sort(extensionFiles);

			int pos = parent == null ? 0 : 1;
			for (File file : directories) {
				fileList[pos++] = file.getName();
			}
			for (File file : extensionFiles) {
				fileList[pos++] = file.getName();
			}

			dialog.setTitle(FileChooserDialog.currentDirectory.getPath());

			listView.setAdapter(new ArrayAdapter<String>(activity,
					android.R.layout.simple_list_item_1, fileList) {

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					((TextView) view).setSingleLine(true);
					return view;
				}
			});
		}
	}
	
	private File resolveFile(String fileOrDirectory){
		 // '..' maps to the parent of currentDirectory; any other name is a child of it.
		 if (fileOrDirectory.equals("..")) {
			 return currentDirectory.getParentFile();             
         } else {
        	 return new File(currentDirectory, fileOrDirectory);
         }
	}

	public interface FileSelectedListener {
		public void onFileSelected(File file);

	}
	
	public interface CancelListener {
		public void onCancelled();
	}
}
