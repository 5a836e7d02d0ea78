/*
 * List adapter that shows one row per File, with an icon and the name. Each row caches a
 * ViewHolder in its tag, so recycled rows skip findViewById. The three icons are decoded once in
 * the constructor and shared by all rows. The caller's list is kept by reference, and getItem
 * returns the position rather than the File, so callers index into their own list.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

public class FileBrowserAdapter extends BaseAdapter {

	private List<File> files;	
	private Bitmap folderIcon;
	private Bitmap backIcon;
	private Bitmap fileIcon;
    private LayoutInflater inflater;
    
    public FileBrowserAdapter(Context context, List<File> files) {    	
        inflater = LayoutInflater.from(context);
        this.files = files;
        this.folderIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.folder);
        this.backIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.back_128_light);
        this.fileIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.file_icon);
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// A '..' entry gets the back icon only at position 0. Anywhere else it is treated like any
		// other entry and gets the folder or file icon from isDirectory.
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with a null parent, so the layout params of the row's root element are not
			// applied.
			convertView = inflater.inflate(R.layout.file_browser_row, null);
			holder = new ViewHolder();
			holder.nameView = (ScrollTextView) convertView
					.findViewById(R.id.browser_line_1);
			holder.nameView.forceFocused = true;
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.browser1_folder_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (position == 0 && files.get(position).getName().equals("..")){
			holder.iconView.setImageBitmap(this.backIcon);
		} else if (files.get(position).isDirectory()){
			holder.iconView.setImageBitmap(this.folderIcon);
		} else {
			holder.iconView.setImageBitmap(this.fileIcon);
		}
		holder.nameView.setText(files.get(position).getName());

		return convertView;
    }
    
    
    static class ViewHolder {
		ScrollTextView nameView;		
		ImageView iconView;
	}



}
