/*
 * Drag listener for one row of a plain face list. On a drop it disables the list and selects the
 * row so it scrolls into view. A zero-delay posted task then finds the row's on-screen top,
 * positions the selection frame relative to it and fills the frame's hidden fields with position,
 * receiver id and post id. Last, it starts the animation of the favorites or explore activity,
 * whichever hosts it.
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
import android.widget.ListView;
import android.widget.TextView;

import com.welvavik.bloomer.ListFacesExploreActivity;
import com.welvavik.bloomer.ListFacesFavotiteActivity;
import com.welvavik.bloomer.R;

public class ListFaceReceiveFlowerListener implements View.OnDragListener{

	private int position;
	private int id;
	private String post_id;
	private FrameLayout frameSelectFlower;
	private TextView txtGiveFlowerIndex;
	private TextView txtGiveFlowerReceiver;
	private TextView txtGiveFlowerPost;
	private ListView listView;
	private Context context;
	DisplayMetrics metrics;
	
	final Handler handler = new Handler();
	
	/**
	 * Creates one instance per row; the txtGiveFlower* views must exist inside frameSelectFlower
	 * because they are looked up only here.
	 */
	public ListFaceReceiveFlowerListener(Context context, int position, int id, String post_id,FrameLayout frameSelectFlower, ListView listView){
		this.context = context;
		this.position = position;
		this.id = id;
		this.post_id = post_id;
		this.frameSelectFlower = frameSelectFlower;
		this.listView = listView; 
		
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
			// Disables the list so it ignores input while the frame is open, then selects the row
			// so the list scrolls to it.
			listView.setEnabled(false);
			listView.setSelection(position);
			
			// Deferring the work lets the list lay out after setSelection, so getChildAt sees the
			// row at its new place.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					final BitmapDrawable bd = (BitmapDrawable)context.getResources().getDrawable(R.drawable.btn_giveflower1_normal);
					// Children are indexed from the first visible row: position 7 with first
					// visible 5 reads child 2.
					final int top = listView.getChildAt(position - listView.getFirstVisiblePosition()).getTop();
					final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) frameSelectFlower.getLayoutParams();
					// With widthPixels 1080, row top 50, a 60 px bitmap width and density 2.0, the
					// frame sits 720 px (1080*2/3 in int math) from the left and 1080 + 50 - 120 =
					// 1010 px from the top; the bitmap's pixel width goes through pxFromDp as a dp
					// value.
					params.setMargins(metrics.widthPixels * 2/3, metrics.widthPixels + top - pxFromDp(bd.getBitmap().getWidth()), 0, 0);
					frameSelectFlower.setLayoutParams(params);
					txtGiveFlowerIndex.setText(String.valueOf(position));
					txtGiveFlowerReceiver.setText(String.valueOf(id));
					txtGiveFlowerPost.setText(post_id);
					frameSelectFlower.setVisibility(View.VISIBLE);
					
					// Two separate ifs rather than else-if; the simple names differ, so at most
					// one branch runs.
					if (context.getClass().getSimpleName().equals("ListFacesFavotiteActivity")) {
						final ListFacesFavotiteActivity listFacesFavotiteActivity = (ListFacesFavotiteActivity) context;
						listFacesFavotiteActivity.annimationGiveFlower();
					}
					
					if (context.getClass().getSimpleName().equals("ListFacesExploreActivity")) {
						final ListFacesExploreActivity listFacesExploreActivity = (ListFacesExploreActivity) context;
						listFacesExploreActivity.annimationGiveFlower();

					}
				}
			}, 0);
			
			break;
		case DragEvent.ACTION_DRAG_ENDED:
			break;
		default:
			break;
		}
		
		return true;
	}
	
	/**
	 * dp times density, truncated toward zero: 60 dp at density 2.0 gives 120.
	 */
	public int pxFromDp(final float dp) {
	    return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

}
