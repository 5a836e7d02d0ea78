/*
 * Callback that receives the clicked view and its position in a list.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position);
}
