/*
 * Fetches a post's comments from post.comments.fetch and rebuilds the given layout with rows
 * showing each comment's avatar, name and text. It shows the "view all" view only when there are
 * more than four comments. On the user's own post, tapping a row calls the deleteComment hook. The
 * doFinishedFunction hook runs after a successful rebuild.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavik.bloomer.Class.CircleImageView;
import com.welvavik.bloomer.Class.Comment;
import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.R;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentPictureRequest extends AsyncTaskBase {
	private String url = Config.PRE_SERVER + "social/post.comments.fetch";
	private String post_id;
	private boolean my_post;
	private LinearLayout listComment;
	private TextView viewAllComment;

	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions defaultOptions;
	LoadingDialog loading;
	LayoutInflater inflater;

	public CommentPictureRequest(Context context, LinearLayout listComment,
			TextView viewAllComment, final String post_id, boolean my_post) {
		this.context = context;
		this.listComment = listComment;
		this.viewAllComment = viewAllComment;
		this.post_id = post_id;
		this.my_post = my_post;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// These options are also set as the loader defaults, so every display call uses memory and
		// disk caching with RGB_565.
		defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context.getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions).build();

		imageLoader.init(config);

		loading = new LoadingDialog(context);

	}

	@Override
	protected void onPreExecute() {
		loading.showLoadingDialog();
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		JsonParser jParser = new JsonParser(context);
		JSONObject json = jParser.getJSONFromUrl(url + "?access_token="
				+ access_token + "&device_token=" + device_token + "&post_id="
				+ post_id + "&sort=desc");
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		loading.dismissLoadingDialog();
		super.onPostExecute(result);
	}

	@Override
	protected void doSuccessFunction(JSONObject result) throws JSONException {
		// Old rows are removed so that repeated runs do not duplicate comments. This happens only
		// on success, so a failed request leaves the previous rows.
		if (listComment.getChildCount() > 0) {
			listComment.removeAllViews();
		}

		JSONArray comments = result.getJSONArray("comments");
		Comment cm;
		int count = 0;
		// Show at most the four newest comments, taken from the end of the list
		for (int i = comments.length() - 1; i >= 0; i--) {
			// Declared final so that the click listener can read the comment id when the row is
			// tapped.
			final JSONObject comment = comments.getJSONObject(i);
			cm = new Comment();
			cm.setName(comment.getString("name"));
			cm.setContent(comment.getString("__content"));
			cm.setAvatar(comment.getString("avatar"));
			// Inflated with a null root, so the layout params of the XML root element are not
			// applied.
			LinearLayout layout = (LinearLayout) inflater.inflate(
					R.layout.item_comment_detait_picture, null);

			CircleImageView imgAvatar = (CircleImageView) layout
					.findViewById(R.id.imgAvatar);
			imageLoader.displayImage(cm.getAvatar(), imgAvatar, defaultOptions);

			TextView txtName = (TextView) layout.findViewById(R.id.txtName);
			txtName.setText(cm.getName());

			TextView txtComment = (TextView) layout
					.findViewById(R.id.txtComment);
			txtComment.setText(cm.getContent());

			// Rows are clickable only on the user's own post. A missing "__comment_id" throws at
			// click time, and the exception is only printed.
			if (my_post) {
				layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							deleteComment(comment.getString("__comment_id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
			listComment.addView(layout);
			count++;
			// Stops after four rows. With six comments, indices 5 down to 2 are shown.
			if (count == 4) {
				break;
			}
		}
		// Six comments show the link. Four or fewer hide it, and all of them are then displayed.
		if (comments.length() > 4) {
			viewAllComment.setVisibility(View.VISIBLE);
		} else {
			viewAllComment.setVisibility(View.GONE);
		}

		doFinishedFunction();
	}

	protected void doFinishedFunction() {

	}

	/**
	 * Empty hook that receives the tapped comment's id; deletion happens only if a subclass
	 * overrides it.
	 */
	protected void deleteComment(String commentId) {

	}

}
