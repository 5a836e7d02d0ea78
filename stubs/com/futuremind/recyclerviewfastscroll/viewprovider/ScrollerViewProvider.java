// Stand-in for futuremind recyclerviewfastscroll's ScrollerViewProvider: supplies the handle view FastScroller drags.
package com.futuremind.recyclerviewfastscroll.viewprovider;

import android.view.View;
import android.view.ViewGroup;

public abstract class ScrollerViewProvider {
	public abstract View provideHandleView(ViewGroup container);
}
