/*
 * Shows chat messages as list rows and picks the row layout per message. Messages flagged by getMe
 * use item_chat_friend. All others use item_chat_me plus an avatar loaded from a server URL built
 * from the message id. Every row gets the message text.
 */
package com.welvavik.bloomer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavik.bloomer.Class.Chat;
import com.welvavik.bloomer.R;
import com.welvavik.bloomer.utils.Config;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class ListChatAdapter extends ArrayAdapter<Chat> {

	ImageLoader imageLoader = ImageLoader.getInstance();

	private ArrayList<Chat> arrayChat;

	private Context context;
	private int textViewResourceId;

	DisplayImageOptions defaultOptions;

	public ListChatAdapter(Context context, int textViewResourceId,
			ArrayList<Chat> arrayChat, ListView listView) {
		super(context, textViewResourceId, arrayChat);

		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.arrayChat = arrayChat;
		// The rounded avatars use a 50 px corner radius. RGB_565 decodes at 2 bytes per pixel
		// instead of 4, trading away alpha for memory.
		defaultOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(50))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context.getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions).build();
		// If the shared loader was already initialized, the library keeps the earlier
		// configuration. That is why getView passes defaultOptions explicitly.
		imageLoader.init(config);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A row is inflated anew on every call, so the two layouts never get mixed through view
		// recycling.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);

		View v;

		Chat chat = arrayChat.get(position);

		// getMe true selects item_chat_friend, which loads no avatar. false selects item_chat_me,
		// the only case that loads an avatar.
		if (chat.getMe()) {
			v = inflater.inflate(R.layout.item_chat_friend, null);

		} else {
			v = inflater.inflate(R.layout.item_chat_me, null);

			if (chat != null) {

				ImageView imgAvatar = (ImageView) v
						.findViewById(R.id.imgAvatar);
				// The URL is Config.PRE_SERVER followed by "picture/himage/", the chat id and
				// "/o". For id 42 that gives PRE_SERVER + "picture/himage/42/o".
				imageLoader.displayImage(Config.PRE_SERVER
						+ "picture/himage/" + chat.getId() + "/o", imgAvatar,
						defaultOptions);

			}

		}

		if (chat != null) {

			// txtComment must exist in both layouts, since it is looked up after either inflate.
			TextView txtComment = (TextView) v.findViewById(R.id.txtComment);
			txtComment.setText(chat.getContent());

		}

		return v;
	}
}
