/*
 * Drag listener for one row of a profile's post list inside a ScrollView under a slider. On a drop
 * it shows the overlay and disables the list. It then scrolls so the row sits at the top and, in a
 * posted task, places the selection frame at the row. Finally it writes the row position, receiver
 * id and post id into the frame's hidden fields and starts the animation of whichever of three
 * profile activities hosts it. The posted task reads the scroll position after the scroll call, so
 * the order of scroll and post matters.
 */
package com.welvavik.bloomer.Class;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvavik.bloomer.MyProfileActivity;
import com.welvavik.bloomer.OtherProfileActivity;
import com.welvavik.bloomer.ProfileActivity;
import com.welvavik.bloomer.R;

public class ListFaceProfileReceiveFlowerListener implements View.OnDragListener{

	/**
	 * Row index of this listener's item in listView, used both to compute its vertical offset and
	 * as the stored index.
	 */
	private int position;
	private int id;
	private String post_id;
	private FrameLayout frameSelectFlower;
	private TextView txtGiveFlowerIndex;
	private TextView txtGiveFlowerReceiver;
	private TextView txtGiveFlowerPost;
	private ListView listView;
	private ScrollView scrollView;
	private LinearLayout contentSlider;
	private Context context;
	DisplayMetrics metrics;
	
	private FrameLayout backgroundTranparent;
	
	
	final Handler handler = new Handler();
	
	/**
	 * Creates one listener per row, since position, id and post_id are fixed per instance; the
	 * txtGiveFlower* lookups require those ids inside frameSelectFlower.
	 */
	public ListFaceProfileReceiveFlowerListener(Context context, int position, int id, String post_id, FrameLayout frameSelectFlower, ListView listView, final ScrollView scrollView, LinearLayout contentSlider, FrameLayout backgroundTranparent){
		this.context = context;
		this.position = position;
		this.id = id;
		this.post_id = post_id;
		this.frameSelectFlower = frameSelectFlower;
		this.listView = listView; 
		this.scrollView = scrollView;
		this.contentSlider = contentSlider;
		this.backgroundTranparent = backgroundTranparent;
		
		txtGiveFlowerIndex = (TextView)frameSelectFlower.findViewById(R.id.txtGiveFlowerIndex);
		txtGiveFlowerReceiver = (TextView)frameSelectFlower.findViewById(R.id.txtGiveFlowerReceiver);
		txtGiveFlowerPost = (TextView)frameSelectFlower.findViewById(R.id.txtGiveFlowerPost);
		
		metrics = context.getResources().getDisplayMetrics();
	}
	
	@SuppressLint("NewApi") 
	@Override
	public boolean onDrag(View v, DragEvent event) {
		switch(event.getAction()){
		case DragEvent.ACTION_DRAG_ENTERED:
			break;
		case DragEvent.ACTION_DRAG_EXITED:
			break;
		case DragEvent.ACTION_DRAG_STARTED:
			break;
		case DragEvent.ACTION_DROP:
			// Showing the overlay also keeps ButtonGiveFlowerClickListener from restoring the
			// button look when the drag ends.
			backgroundTranparent.setVisibility(View.VISIBLE);
			// Disabling the list stops it from reacting to input while the selection frame is
			// open.
			listView.setEnabled(false); 
			// The grid button bitmap's height serves below as the fallback top offset of the
			// frame.
			final BitmapDrawable bd = (BitmapDrawable)context.getResources().getDrawable(R.drawable.button_view_picture_grid_activated);
			final BitmapDrawable drawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.button_comment_normal);
	
			// offset of the dropped row inside the scroll view, below the slider
			final int top = listView.getChildAt(0).getMeasuredHeight() * position + position * listView.getDividerHeight()  + contentSlider.getMeasuredHeight();
			
			// The row offset assumes every row is as tall as the first child; for example, a row
			// height of 200, position 3, divider 2 and slider 400 give 600 + 6 + 400 = 1006.
			scrollView.setScrollY(top);
			
			// Posted with zero delay so it runs after this drag callback returns, reading the
			// scroll position as the ScrollView applied it.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) frameSelectFlower.getLayoutParams();

					int topFrame = bd.getBitmap().getHeight();
					// If the scroll stopped short of the row, for example at 900 of a requested
					// 1006, the frame is offset by the 106 px left over; if the scroll reached the
					// row, the bitmap height is used instead.
					if (top > scrollView.getScrollY())
						topFrame = top - scrollView.getScrollY();
					
					
					// With widthPixels 1080 and a topFrame of 106, the frame goes 360 px from the
					// left and 466 px from the top.
					params.setMargins(metrics.widthPixels/3, metrics.widthPixels/3 + topFrame, 0, 0);
					frameSelectFlower.setLayoutParams(params);
					// These hidden fields record which row, receiver and post the current drop
					// targets.
					txtGiveFlowerIndex.setText(String.valueOf(position));
					txtGiveFlowerReceiver.setText(String.valueOf(id));
					txtGiveFlowerPost.setText(post_id);
					frameSelectFlower.setVisibility(View.VISIBLE);
					
					// The host activity is matched by simple class name and then cast; a context
					// that matches none of the three gets the frame but no animation.
					if (context.getClass().getSimpleName().equals("OtherProfileActivity")) {
						final OtherProfileActivity otherProfileActivity = (OtherProfileActivity) context;
						otherProfileActivity.annimationGiveFlower();
					
					} else if (context.getClass().getSimpleName().equals("MyProfileActivity")) {
						final MyProfileActivity myProfileActivity = (MyProfileActivity) context;
						myProfileActivity.annimationGiveFlower();

					} else if (context.getClass().getSimpleName().equals("ProfileActivity")) {
						((ProfileActivity) context).annimationGiveFlower();
					}

				}
			}, 00);
			break;
		case DragEvent.ACTION_DRAG_ENDED:
			break;
		default:
			break;
		}
		
		return true;
	}
	
	public int pxFromDp(final float dp) {
	    return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

}
