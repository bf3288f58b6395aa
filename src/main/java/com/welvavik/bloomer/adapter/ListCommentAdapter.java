/*
 * Shows comments as list rows with avatar, name and text, inflating a fresh row from the given
 * layout on each getView call. Only the first row also makes the horizontal view visible.
 */
package com.welvavik.bloomer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavik.bloomer.Class.CircleImageView;
import com.welvavik.bloomer.Class.Comment;
import com.welvavik.bloomer.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

public class ListCommentAdapter extends ArrayAdapter<Comment> {

	ImageLoader imageLoader = ImageLoader.getInstance();

	private ArrayList<Comment> arrayComment;

	private Context context;
	private int textViewResourceId;

	DisplayImageOptions defaultOptions;

	public ListCommentAdapter(Context context, int textViewResourceId,
			ArrayList<Comment> arrayComment) {
		super(context, textViewResourceId, arrayComment);

		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.arrayComment = arrayComment;
		// Images are cached in memory and on disk and decoded as RGB_565, at 2 bytes per pixel
		// instead of 4.
		defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context.getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions).build();
		// If the shared loader was already initialized, the library keeps the earlier
		// configuration, so getView passes these options explicitly.
		imageLoader.init(config);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);

		// Because convertView is not reused, the VISIBLE set on row 0 cannot leak into a recycled
		// row at another position.
		View v = inflater.inflate(textViewResourceId, null);

		Comment comment = arrayComment.get(position);

		// A null entry leaves the freshly inflated layout without avatar or text.
		if (comment != null) {

			CircleImageView imgAvatar = (CircleImageView) v
					.findViewById(R.id.imgAvatar);

			imageLoader.displayImage(comment.getAvatar(), imgAvatar,
					defaultOptions);

			TextView txtName = (TextView) v.findViewById(R.id.txtName);
			txtName.setText(comment.getName());

			TextView txtComment = (TextView) v.findViewById(R.id.txtComment);
			txtComment.setText(comment.getContent());

			// Only position 0 shows the horizontal view; every other row keeps the layout's own
			// setting.
			if (position == 0) {
				LinearLayout horizontal = (LinearLayout) v.findViewById(R.id.horizontal);
				horizontal.setVisibility(View.VISIBLE);
			}
			
		}

		return v;
	}
}
