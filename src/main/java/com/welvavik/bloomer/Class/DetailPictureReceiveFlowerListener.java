/*
 * Drag listener for a picture-detail target that reacts only to a drop. On the drop it shows the
 * backgroundTranparent overlay and then starts the flower animation on the hosting activity. The
 * activity is chosen by comparing the context's simple class name and then casting. Making the
 * overlay visible also matters to ButtonGiveFlowerClickListener, which restores the button look at
 * drag end only while this overlay is GONE.
 */
package com.welvavik.bloomer.Class;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.welvavik.bloomer.DetailPictureActivity;
import com.welvavik.bloomer.GalleryPictureProfileActivity;

public class DetailPictureReceiveFlowerListener implements View.OnDragListener{

	private FrameLayout backgroundTranparent;
	private Context context;
	DisplayMetrics metrics;
	final Handler handler = new Handler();
	
	public DetailPictureReceiveFlowerListener(Context context, FrameLayout backgroundTranparent){
		this.context = context;
		
		metrics = context.getResources().getDisplayMetrics();
		this.backgroundTranparent = backgroundTranparent;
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
			backgroundTranparent.setVisibility(View.VISIBLE);
			// Matching on getSimpleName means a subclass or a renamed activity matches neither
			// branch; then only the overlay is shown and no animation starts.
			if (context.getClass().getSimpleName().equals("DetailPictureActivity")) {
				final DetailPictureActivity detailPictureActivity = (DetailPictureActivity) context;
				detailPictureActivity.annimationGiveFlower();
			
			} else if (context.getClass().getSimpleName().equals("GalleryPictureProfileActivity")) {
				final GalleryPictureProfileActivity galleryPictureProfileActivity = (GalleryPictureProfileActivity) context;
				galleryPictureProfileActivity.annimationGiveFlower();
			}
			break;
		case DragEvent.ACTION_DRAG_ENDED:
			break;
		default:
			break;
		}
		
		// Returning true for every action, including DRAG_STARTED, keeps this view registered for
		// the drag so it receives the later DROP.
		return true;
	}
	
	/**
	 * Converts dp to pixels and truncates toward zero: 10 dp at density 2.0 gives 20, while 1.5 dp
	 * at density 1.5 gives 2.25, which becomes 2.
	 */
	public int pxFromDp(final float dp) {
	    return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

}
