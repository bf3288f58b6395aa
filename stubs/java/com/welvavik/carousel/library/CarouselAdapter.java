/*
 * Stand-in for the carousel library: the adapter behind a Carousel, one CarouselItem per element
 * of the list.
 */
package com.welvavik.carousel.library;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class CarouselAdapter<T> extends BaseAdapter {

	private final Context context;
	private final List<T> items;

	public CarouselAdapter(Context context, List<T> items) {
		this.context = context;
		this.items = items;
	}

	/** Builds a new, empty item view. */
	public abstract CarouselItem<T> getCarouselItem(Context context);

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** Builds the item view (or reuses a given one) and fills it once it is fully constructed. */
	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CarouselItem<T> item = convertView instanceof CarouselItem ? (CarouselItem<T>) convertView
				: getCarouselItem(context);
		item.update(getItem(position));
		return item;
	}
}
