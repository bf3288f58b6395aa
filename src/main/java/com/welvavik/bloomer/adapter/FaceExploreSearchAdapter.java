/*
 * Backs a name search over a list of faces. The constructor keeps a copy of the full list as the
 * search source, and the filter picks faces whose names start with the typed text. Publishing then
 * replaces the adapter's contents with those matches. Each row shows the face's name and rounded
 * avatar, and a tap opens OtherProfileActivity with the face's id and name. The list passed in is
 * both the adapter's backing list and items, so clear and add in publishResults change what
 * getView reads.
 */
package com.welvavik.bloomer.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.OtherProfileActivity;
import com.welvavik.bloomer.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;

public class FaceExploreSearchAdapter extends ArrayAdapter<Face> implements
		Filterable {

	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions optionsAvatar;
	ImageLoaderConfiguration configPhoto;

	// this is the complete list of faces to search
	private ArrayList<Face> itemsAll;
	// the items whose names start with the current characters
	private ArrayList<Face> suggestions;
	private int viewResourceId;

	private Context context;

	// the list backing the adapter
	private ArrayList<Face> items;

	// recreates the list of suggestions based on the prefix
	Filter nameFilter = new Filter() {
		@Override
		public String convertResultToString(Object resultValue) {
			// Turns a chosen suggestion back into the text shown in the search field: the face's
			// name.
			return ((Face) resultValue).getName();
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// A null constraint returns empty results with count 0, which publishResults ignores,
			// so the rows from the last search stay.
			if (constraint != null) {
				// Each pass fills a new list, so the results hold only matches for the current
				// constraint and a list still being published is left as it is.
				suggestions = new ArrayList<Face>();
				for (Face face : itemsAll) {
					// Matching is a case-insensitive prefix test: "an" matches "Anna" and "ANDY"
					// but not "Joanna".
					if (face.getName().toLowerCase()
							.startsWith(constraint.toString().toLowerCase()))
						suggestions.add(face);
				}
				FilterResults filterResults = new FilterResults();
				filterResults.values = suggestions;
				filterResults.count = suggestions.size();
				return filterResults;
			} else {

				return new FilterResults();
			}
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			ArrayList<Face> filteredList = (ArrayList<Face>) results.values;
			// When nothing matches, the adapter keeps its previous rows rather than showing an
			// empty list.
			if (results != null && results.count > 0) {
				// Clearing and re-adding rewrites the shared items list, while itemsAll keeps the
				// full set for later searches.
				FaceExploreSearchAdapter.this.clear();
				for (Face c : filteredList) {
					FaceExploreSearchAdapter.this.add(c);
				}
				notifyDataSetChanged();
			}

		}
	};

	public FaceExploreSearchAdapter(Context context, int viewResourceId,
			ArrayList<Face> items) {
		super(context, viewResourceId, items);
		this.context = context;
		this.items = items;
		// This shallow copy is taken before any filtering. It is the only place the full set
		// survives once publishResults starts replacing the shared list.
		itemsAll = (ArrayList<Face>) items.clone();
		suggestions = new ArrayList<Face>();
		this.viewResourceId = viewResourceId;
		// RoundedBitmapDisplayer(50) rounds avatar corners with a 50 px radius, and the images are
		// cached in memory and on disk.
		optionsAvatar = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(50)).cacheOnDisk(true)
				.cacheInMemory(true).build();
		configPhoto = new ImageLoaderConfiguration.Builder(
				context.getApplicationContext()).defaultDisplayImageOptions(
				optionsAvatar).build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is reused as it is; only a null convertView causes viewResourceId to be
		// inflated.
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(viewResourceId, null);
		}

		// After filtering, the shared list holds only the current matches, so position indexes the
		// filtered rows.
		final Face face = items.get(position);

		if (face != null) {

			TextView txtName = (TextView) v.findViewById(R.id.txtName);
			if (txtName != null) {
				txtName.setText(face.getName());
			}

			ImageView imgAvatar = (ImageView) v.findViewById(R.id.imgAvatar);
			ImageAware imageAwareAvatar = new ImageViewAware(imgAvatar, false);
			imageLoader.getInstance().displayImage(face.getAvatar(),
					imageAwareAvatar, optionsAvatar);

			// A new listener is set on every bind, replacing the one from the row's previous face,
			// so a tap opens the face currently shown.
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent modelProfile = new Intent(context,
							OtherProfileActivity.class);
					// These extra keys, "uid" and "name", are what OtherProfileActivity receives.
					modelProfile.putExtra("uid", face.getId());
					modelProfile.putExtra("name", face.getName());
					context.startActivity(modelProfile);
				}
			});

		}

		return v;

	}

	@Override
	public Filter getFilter() {
		// The same filter instance is returned every time, so all searches share its suggestions
		// field.
		return nameFilter;
	}

}
