/*
 * Lets a RecyclerView supply context-menu info for a long-pressed child. showContextMenuForChild
 * records the child's adapter position and item id in a RecyclerContextMenuInfo, and
 * getContextMenuInfo returns that stored object to the menu code the superclass call goes on to
 * run.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

public class ContextMenuRecyclerView extends RecyclerView {

    public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {

        public RecyclerContextMenuInfo(int position, long id) {
            this.position = position;
            this.id = id;
        }

        public final int position;

        public final long id;
    }

    /**
     * Holds the info from the latest successful long press; it is null until the first one and is
     * never cleared afterwards.
     */
    private RecyclerContextMenuInfo contextMenuInfo;

    public ContextMenuRecyclerView(final Context context) {
        super(context);
    }

    public ContextMenuRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ContextMenuRecyclerView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(final View originalView) {
        final int longPressPosition = getChildAdapterPosition(originalView);
        // A negative position, such as NO_POSITION for a child no longer bound, shows no menu and
        // keeps the previous info.
        if (longPressPosition >= 0) {
            final long longPressId = getAdapter().getItemId(longPressPosition);
            // The info is stored before the superclass call so that it is already in place when
            // the menu is built.
            this.contextMenuInfo = new RecyclerContextMenuInfo(longPressPosition, longPressId);
            return super.showContextMenuForChild(originalView);
        }
        return false;
    }
}
