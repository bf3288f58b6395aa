/*
 * A drag listener for one cell of a face grid inside a scroll view. When something is dropped on
 * the cell it shows an overlay, disables the grid and scrolls the page, then places a
 * flower-selection panel next to the cell. The constructor stores the cell's grid position,
 * receiver id and post id, and looks up the panel's three text views once. On a drop, those values
 * are written into the text views so that code reading the panel later knows the target. The panel
 * is placed in a posted Runnable that reads the scroll offset after the scroll call, and then the
 * hosting profile activity is asked to run its give-flower animation.
 */
package com.welvavik.bloomer.Class;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvavik.bloomer.MyProfileActivity;
import com.welvavik.bloomer.OtherProfileActivity;
import com.welvavik.bloomer.ProfileActivity;
import com.welvavik.bloomer.R;

public class ThumbFaceProfileReceiveFlowerListener implements View.OnDragListener {
	/**
	 * Created with no Looper argument, so it binds to the thread that constructs the listener;
	 * construct it on the main thread so the posted placement code can touch views.
	 */
	final Handler handler = new Handler();

	private Context context;
	/**
	 * Used twice: as the child index passed to getChildAt, and through position % 3 to pick one of
	 * three columns.
	 */
	private int position=0;
	private int id=0;
	private String post_id;
	private FrameLayout frameSelectFlower;
	private GridView gridView;
	private ScrollView scrollView;
	private FrameLayout backgroundTranparent;
	int screenWidth =0;
	private TextView txtGiveFlowerIndex;
	private TextView txtGiveFlowerReceiver;
	private TextView txtGiveFlowerPost;
	private int avatar_width=0;
	
	public ThumbFaceProfileReceiveFlowerListener(Context context, int position, int id,String post_id, FrameLayout frameSelectFlower,GridView gridView, ScrollView scrollView,FrameLayout backgroundTranparent, int screenWidth) {
	    this.context = context;
	    this.position = position;
	    this.id = id;
		this.frameSelectFlower = frameSelectFlower;
		this.gridView =gridView;
		this.scrollView=scrollView;
		this.backgroundTranparent =backgroundTranparent;
		this.screenWidth = screenWidth;
		this.post_id = post_id;	
		txtGiveFlowerIndex = (TextView) frameSelectFlower.findViewById(R.id.txtGiveFlowerIndex);
		txtGiveFlowerReceiver = (TextView) frameSelectFlower.findViewById(R.id.txtGiveFlowerReceiver);
		txtGiveFlowerPost = (TextView) frameSelectFlower.findViewById(R.id.txtGiveFlowerPost);
		// A quarter of the screen width; for example, a screenWidth of 1080 gives 270.
		avatar_width = screenWidth /4;
	 }


	@SuppressLint("NewApi")
	@Override
	public boolean onDrag(View v, DragEvent event) {
	  // Only ACTION_DROP does any work, but every action returns true, so the listener keeps
	  // receiving events for the whole drag.
	  switch(event.getAction()) {
	    case DragEvent.ACTION_DROP:	

			backgroundTranparent.setVisibility(View.VISIBLE);	    	
			gridView.setEnabled(false);
			gridView.setSelection(position);

			final BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.button_viewinthumbs_pressed);
			// Scrolls to the cell's y plus one avatar width plus the pressed-button bitmap's
			// height; for example, 400 + 270 + 60 scrolls to 730.
			scrollView.setScrollY((int)gridView.getChildAt(position).getY()+avatar_width+bd.getBitmap().getHeight());		
					                		
		    // A delay of 0 still defers the block until onDrag has returned, so the scroll has
		    // been applied before getScrollY is read below.
		    handler.postDelayed(new Runnable() {
		    	public void run() {
		    		android.view.ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)frameSelectFlower.getLayoutParams();
					// Subtracting the current scroll turns the cell's page coordinate into an
					// on-screen margin. For example, with y 400, screenWidth 1080 (648), two
					// avatar widths (540), a bitmap height of 60, plus 3, and a scroll of 730, top
					// is 400 + 648 + 540 + 60 + 3 - 730 = 921.
					int top = (int)gridView.getChildAt(position).getY()+screenWidth*3/5+avatar_width*2+bd.getBitmap().getHeight()+3-scrollView.getScrollY();
					// With three columns, index 0 mod 3 keeps the panel at the left with a 2/3
					// right margin (720 at 1080), 2 mod 3 indents it by 2/3, and 1 mod 3 indents
					// it by 1/3 (360).
					if (position%3==0){
						params.setMargins(0, top, screenWidth*2/3, 0); // substitute parameters for left, top, right, bottom
						frameSelectFlower.setLayoutParams(params);		
					}else if (position%3==2){
						params.setMargins(screenWidth*2/3, top, 0, 0); // substitute parameters for left, top, right, bottom
						frameSelectFlower.setLayoutParams(params);		
					}else{
						params.setMargins(screenWidth/3, top, 0, 0); // substitute parameters for left, top, right, bottom
						frameSelectFlower.setLayoutParams(params);							
					}
					// Index and receiver are written as decimal strings; the post id is written as
					// given.
					txtGiveFlowerIndex.setText(String.valueOf(position));	    		
					txtGiveFlowerReceiver.setText(String.valueOf(id));			
					txtGiveFlowerPost.setText(post_id);

		    		frameSelectFlower.setVisibility(View.VISIBLE);	    		
		    		
					// Matches on the simple class name, so renaming one of these activities stops the
					// animation. Any other context shows the frame without animating.
					if (context.getClass().getSimpleName().equals("OtherProfileActivity")){
						OtherProfileActivity otherProfileActivity = (OtherProfileActivity)context;
						otherProfileActivity.annimationGiveFlower();
					}else if (context.getClass().getSimpleName().equals("MyProfileActivity")){
						MyProfileActivity myProfileActivity = (MyProfileActivity)context;
						myProfileActivity.annimationGiveFlower();

					}else if (context.getClass().getSimpleName().equals("ProfileActivity")){
						((ProfileActivity) context).annimationGiveFlower();
					}
		    		
		    	}
		    }, 0); 
		
	                		
	    	break;
	  }
	  return true;
	}


	/**
	 * Multiplies by the display density and truncates; for example, 10 dp at density 2.625 gives
	 * 26 px.
	 */
	public int pxFromDp(float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

}
