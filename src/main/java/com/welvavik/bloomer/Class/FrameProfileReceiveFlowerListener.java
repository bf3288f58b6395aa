/*
 * Drag listener for a profile frame that, on a drop, opens the flower-selection frame for that
 * profile as a whole rather than for a single post. The constructor looks up the frame's three
 * hidden text fields once. The drop fills them with index "-1", the receiver id and an empty post,
 * then scrolls to the top, places the frame and starts ProfileActivity's animation.
 */
package com.welvavik.bloomer.Class;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvavik.bloomer.ProfileActivity;
import com.welvavik.bloomer.R;

public class FrameProfileReceiveFlowerListener implements View.OnDragListener{

	private Context context;
	final Handler handler = new Handler();
	private int id;
	private TextView txtGiveFlowerIndex;
	private TextView txtGiveFlowerReceiver;
	private TextView txtGiveFlowerPost;
	
	int screenWidth;
	private ScrollView scrollView;
	private FrameLayout frameSelectFlower;
	
	/**
	 * frameSelectFlower must contain views with the three txtGiveFlower* ids; the lookups happen
	 * only here, so a missing view fails later at drop time.
	 */
	public FrameProfileReceiveFlowerListener(Context context, int id, FrameLayout frameSelectFlower, ScrollView scrollView, final int screenWidth){ 
		this.context = context;
		this.id = id;
		this.frameSelectFlower = frameSelectFlower;
		this.screenWidth = screenWidth;
		this.scrollView = scrollView;
		
		txtGiveFlowerIndex = (TextView)frameSelectFlower.findViewById(R.id.txtGiveFlowerIndex);
		txtGiveFlowerReceiver = (TextView)frameSelectFlower.findViewById(R.id.txtGiveFlowerReceiver);
		txtGiveFlowerPost = (TextView)frameSelectFlower.findViewById(R.id.txtGiveFlowerPost);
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
			// Scrolling to the top first makes the fixed margins below line up with the start of
			// the content.
			scrollView.setScrollY(0);
			final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) frameSelectFlower.getLayoutParams();
			// Index "-1" and an empty post mark a drop on the profile itself, whereas the list
			// listeners store a row position and its post id.
			txtGiveFlowerIndex.setText("-1");
			txtGiveFlowerReceiver.setText(String.valueOf(id));
			txtGiveFlowerPost.setText("");
			// Both margins are a third of the width; for a screenWidth of 1080 the frame sits 360
			// px from the left and 360 px from the top.
			params.setMargins(screenWidth/3, screenWidth/3, 0, 0);
			frameSelectFlower.setLayoutParams(params);
			frameSelectFlower.setVisibility(View.VISIBLE);
			
			// Only ProfileActivity gets the animation; any other host still sees the frame but no
			// animation.
			if (context.getClass().getSimpleName().equals("ProfileActivity")) {
				final ProfileActivity profileActivity = (ProfileActivity) context;
				profileActivity.annimationGiveFlower();
			
			}
			break;
		case DragEvent.ACTION_DRAG_ENDED:
			break;
		default:
			break;
		}
		
		// Returns true for all actions so the view stays registered and receives the DROP.
		return true;
	}
	
	public int pxFromDp(final float dp) {
	    return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

}
