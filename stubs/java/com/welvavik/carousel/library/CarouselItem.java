/*
 * Stand-in for the carousel library: one item view of a Carousel, a FrameLayout holding its
 * inflated layout.
 */
package com.welvavik.carousel.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public abstract class CarouselItem<T> extends FrameLayout {

	/** Inflates the layout into this item and hands it to extractView. */
	public CarouselItem(Context context, int layoutResId) {
		super(context);
		extractView(LayoutInflater.from(context).inflate(layoutResId, this, true));
	}

	/** Finds the views that update fills. */
	public abstract void extractView(View view);

	/** Shows the item's data. */
	public abstract void update(T item);
}
