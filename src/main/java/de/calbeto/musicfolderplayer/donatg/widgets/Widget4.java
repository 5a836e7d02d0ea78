/*
 * App widget variant that differs from WidgetBase only in using the widget_4 layout.
 */
package de.calbeto.musicfolderplayer.donatg.widgets;

import de.calbeto.musicfolderplayer.donatg.R;

public class Widget4 extends WidgetBase {

    @Override
    int getLayout() {
        return R.layout.widget_4;
    }
}
