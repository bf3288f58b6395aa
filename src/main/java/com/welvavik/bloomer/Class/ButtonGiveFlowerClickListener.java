package com.welvavik.bloomer.Class;

import android.content.ClipData;
import android.content.ClipDescription;
import android.graphics.Color;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavik.bloomer.R;

/**
 * Touching the flower button starts a drag that carries the view's tag as plain text. The drop
 * targets react to the drop, and this class only restores the button look afterwards.
 */
public class ButtonGiveFlowerClickListener implements View.OnTouchListener {

    private FrameLayout frameSelectFlower;
    private FrameLayout backgroundTranparent;
    private LinearLayout frameFlower;
    private TextView txtNumberFlower;

    /**
     * For the screens whose flower button sits in a bar with the flower count: that bar takes the
     * pressed look.
     */
    public ButtonGiveFlowerClickListener(FrameLayout btnGiveFlower, ImageButton imgButtonGiveFlower, FrameLayout frameSelectFlower) {
    	this(btnGiveFlower, (LinearLayout) imgButtonGiveFlower.getParent(), frameSelectFlower,
    			(TextView) ((View) imgButtonGiveFlower.getParent()).findViewById(R.id.txtNumberFlower));
    }
 
    public ButtonGiveFlowerClickListener(FrameLayout backgroundTranparent, LinearLayout frameFlower, FrameLayout frameSelectFlower, TextView txtNumberFlower) {
        this.backgroundTranparent = backgroundTranparent;
        this.frameFlower = frameFlower;
        this.frameSelectFlower = frameSelectFlower;
        this.txtNumberFlower = txtNumberFlower;
    }
 
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      	// The pressed look is applied on every touch event that reaches here, because the event
      	// action is never checked.
      	frameFlower.setBackgroundResource(R.drawable.button_flower_pressed);
    	txtNumberFlower.setTextColor(Color.RED);
        // The view's tag must be a CharSequence. It becomes both the clip label and the single
        // plain-text item.
        ClipData.Item item = new ClipData.Item((CharSequence)v.getTag());
        String[] clipDescription = new String[1];
        clipDescription[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
        ClipData dragData = new ClipData(v.getTag().toString(),clipDescription,item);
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
        // The touched view is passed as local state, so drop handlers can reach it from the drag
        // event.
        v.startDrag(dragData,shadowBuilder,v,0);
 
        // Each touch installs a new drag listener, replacing the previous one. It takes the drag
        // start, without which the view gets no end event, and handles the end of the drag.
        v.setOnDragListener(new View.OnDragListener() {
			 
        	
            @Override
            public boolean onDrag(View v, DragEvent dragevent) {
                boolean result = false;
                if (dragevent == null || v == null) {
                    return result;
                }
                switch(dragevent.getAction()){
                case DragEvent.ACTION_DRAG_STARTED:
                    result = true;
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                	// restore the button look unless the flower was dropped on a target
                	if (backgroundTranparent.getVisibility() == View.GONE) {
                		frameFlower.setBackgroundResource(R.drawable.button_flower_normal);
                		txtNumberFlower.setTextColor(Color.WHITE);
                	}
                    result = true;
                    break;
                }
                return result;
            }});
        
        // Returning true consumes the touch, so no click handling follows on this view.
        return true;
    }
}
