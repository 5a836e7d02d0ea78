/*
 * Shows rows of the search results provider (NAME, PATH, TYPE) as list items. newView inflates
 * item_filelist and stores a ViewHolder in the view's tag, and bindView reuses that holder to set
 * the name, the path and an icon chosen by TYPE. Both icons are decoded once in the constructor
 * and shared by all rows.
 */
package de.calbeto.musicfolderplayer.donatg.search;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.calbeto.musicfolderplayer.donatg.R;

import java.io.File;
import java.util.HashMap;

public class SearchResultsAdapter extends CursorAdapter
{
    private BitmapDrawable folderIcon;
    private BitmapDrawable noteIcon;
    /**
     * Holds one FileHolder per path, created on first bind and kept for the adapter's lifetime, so
     * rebinding a row reuses it.
     */
    private HashMap<String, FileHolder> holders = new HashMap<String, FileHolder>();

    public SearchResultsAdapter(Context context, Cursor c)
    {
        // Passing true asks CursorAdapter to requery its cursor when content changes are reported.
        super(context, c, true);

        folderIcon = new BitmapDrawable(context.getResources(), loadBitmap(context, R.drawable.folder_no_indicator));
        noteIcon = new BitmapDrawable(context.getResources(), loadBitmap(context, R.drawable.note_blue));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        String path = cursor.getString(cursor.getColumnIndex("PATH"));
        FileHolder f = holders.get(path);
        if(f == null) {
            f = new FileHolder(new File(path), context);
            holders.put(path, f);
        }
        // The tag is set in newView, so bindView expects views created by this adapter.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.primaryText.setText(f.getName());
        viewHolder.secondaryText.setText(path);

        int type = cursor.getInt(cursor.getColumnIndex("TYPE"));
        // TYPE 0 marks directories, as written by SearchCore.insertResult.
        viewHolder.icon.setImageDrawable(type == 0 ? folderIcon : noteIcon);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.item_filelist, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
        viewHolder.primaryText = (TextView) view.findViewById(R.id.primary_info);
        viewHolder.secondaryText = (TextView) view.findViewById(R.id.secondary_info);
        view.setTag(viewHolder);
        return view;
    }

    /**
     * Any failure while decoding, including an Error, yields null instead of being thrown.
     */
    private Bitmap loadBitmap(Context context, int id)
    {
        try {
            return BitmapFactory.decodeResource(context.getResources(), id);
        }catch(Throwable t) {
            return null;
        }
    }

    private class ViewHolder
    {
        public ImageView icon;
        public TextView primaryText;
        public TextView secondaryText;
    }

}
