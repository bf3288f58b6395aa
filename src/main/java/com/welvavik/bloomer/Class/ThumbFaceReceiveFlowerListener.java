/*
 * A drag listener for one cell of a face grid shown without a scroll view. On a drop it shows the
 * overlay, disables the grid and selects the cell, then places a flower-selection panel under that
 * cell and fills in its index, receiver id and post id. The vertical offset is the cell's y plus
 * the heights of two bitmaps, and the horizontal offset comes from the cell's column. After that,
 * the list activity hosting the grid is asked to run its give-flower animation.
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
import android.widget.TextView;

import com.welvavik.bloomer.ListFacesExploreActivity;
import com.welvavik.bloomer.ListFacesFavotiteActivity;
import com.welvavik.bloomer.R;

public class ThumbFaceReceiveFlowerListener implements View.OnDragListener {
	/**
	 * Binds to the constructing thread's Looper; build the listener on the main thread so the
	 * Runnable can change views.
	 */
	final Handler handler = new Handler();

	private Context context;
	private int position=0;
	private int id=0;
	private String post_id;
	private FrameLayout frameSelectFlower;
	private GridView gridView;
	private FrameLayout backgroundTranparent;
	int screenWidth =0;
	private TextView txtGiveFlowerIndex;
	private TextView txtGiveFlowerReceiver;
	private TextView txtGiveFlowerPost;

	public ThumbFaceReceiveFlowerListener(Context context, int position, int id,String post_id, FrameLayout frameSelectFlower,GridView gridView, FrameLayout backgroundTranparent, int screenWidth) {
	    this.context = context;
	    this.position = position;
	    this.id = id;
		this.frameSelectFlower = frameSelectFlower;
		this.gridView =gridView;
		this.backgroundTranparent =backgroundTranparent;
		this.screenWidth = screenWidth;
		this.post_id = post_id;	
		txtGiveFlowerIndex = (TextView) frameSelectFlower.findViewById(R.id.txtGiveFlowerIndex);
		txtGiveFlowerReceiver = (TextView) frameSelectFlower.findViewById(R.id.txtGiveFlowerReceiver);
		txtGiveFlowerPost = (TextView) frameSelectFlower.findViewById(R.id.txtGiveFlowerPost);
	 }


	@SuppressLint("NewApi")
	@Override
	public boolean onDrag(View v, DragEvent event) {
	  // Only a drop is handled; returning true for every action keeps this view in the drag.
	  switch(event.getAction()) {
	    case DragEvent.ACTION_DROP:	

			backgroundTranparent.setVisibility(View.VISIBLE);	    	
			gridView.setEnabled(false);
			gridView.setSelection(position);

				                		
		    // A zero delay runs the placement on a later turn of the main loop, after onDrag has
		    // returned.
		    handler.postDelayed(new Runnable() {
		    	public void run() {
					BitmapDrawable bd_search = (BitmapDrawable) context.getResources().getDrawable(R.drawable.searchbase);
					BitmapDrawable bd_change_gender = (BitmapDrawable) context.getResources().getDrawable(R.drawable.button_malerace_normal);
		    		android.view.ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)frameSelectFlower.getLayoutParams();
					// getChildAt counts only visible children, so the first visible position is
					// subtracted; for example, position 14 with first visible 9 reads child 5.
					// With y 300 and bitmap heights of 120 and 90, top is 510.
					int top = (int)gridView.getChildAt(position-gridView.getFirstVisiblePosition()).getY()+bd_search.getBitmap().getHeight()+bd_change_gender.getBitmap().getHeight();
					// Column 0 sits flush left with no right margin, column 2 is indented by 2/3
					// of the screen, and column 1 by 1/3; for example, at 1080 px these are 0, 720
					// and 360.
					if (position%3==0){
						params.setMargins(0, top, 0, 0); // substitute parameters for left, top, right, bottom
						frameSelectFlower.setLayoutParams(params);		
					}else if (position%3==2){
						params.setMargins(screenWidth*2/3, top, 0, 0); // substitute parameters for left, top, right, bottom
						frameSelectFlower.setLayoutParams(params);		
					}else{
						params.setMargins(screenWidth/3, top, 0, 0); // substitute parameters for left, top, right, bottom
						frameSelectFlower.setLayoutParams(params);							
					}
					txtGiveFlowerIndex.setText(String.valueOf(position));	    		
					txtGiveFlowerReceiver.setText(String.valueOf(id));			
					txtGiveFlowerPost.setText(post_id);

		    		frameSelectFlower.setVisibility(View.VISIBLE);	    		
		    		
					// Two separate checks on the simple class name, which differ, so at most one
					// activity animates. Any other host gets the panel without animation.
					if (context.getClass().getSimpleName().equals("ListFacesFavotiteActivity")){
						ListFacesFavotiteActivity listFacesFavotiteActivity = (ListFacesFavotiteActivity)context;
						listFacesFavotiteActivity.annimationGiveFlower();
					}
					if (context.getClass().getSimpleName().equals("ListFacesExploreActivity")){ 
						ListFacesExploreActivity listFacesExploreActivity = (ListFacesExploreActivity)context;
						listFacesExploreActivity.annimationGiveFlower();
					}
		    		
		    	}
		    }, 0); 
		
	                		
	    	break;
	  }
	  return true;
	}


	public int pxFromDp(float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

}
