/*
 * Reacts to a flower dropped on a profile view, but only while the profile pager shows its first
 * page. On such a drop it shows the background overlay and scrolls the page to the top. It then
 * pins the flower selector a third of the way across the screen and writes the profile uid and -1
 * placeholders into the selector's text fields. Every view, the metrics and the uid come from the
 * caller at construction. Finally it starts the give-flower animation on whichever of the two
 * profile activities the context turns out to be.
 */
package com.welvavik.bloomer.Class;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvavik.bloomer.MyProfileActivity;
import com.welvavik.bloomer.OtherProfileActivity;

public class ProfileReceiveFlowerCenterListener implements
        View.OnDragListener {
    private Context context;
    private FrameLayout frameSelectFlower;
    private ScrollView scrollView;
    private TextView txtGiveFlowerIndex;
    private TextView txtGiveFlowerReceiver;
    private TextView txtGiveFlowerPost;
    private ViewPager mViewPager;
    private FrameLayout backgroundTranparent;
    private DisplayMetrics metrics;
    /**
     * Receiver id, written into the selector as text on each accepted drop.
     */
    private int uid;
    public ProfileReceiveFlowerCenterListener(ViewPager mViewPager, Context context,
                                           FrameLayout frameSelectFlower, ScrollView scrollView,
                                           TextView txtGiveFlowerIndex, TextView txtGiveFlowerReceiver,
                                           TextView txtGiveFlowerPost,
                                           DisplayMetrics metrics, FrameLayout backgroundTranparent, int uid) {
        super();
        this.context = context;
        this.frameSelectFlower = frameSelectFlower;
        this.scrollView = scrollView;
        this.txtGiveFlowerIndex = txtGiveFlowerIndex;
        this.txtGiveFlowerReceiver = txtGiveFlowerReceiver;
        this.txtGiveFlowerPost = txtGiveFlowerPost;
        this.metrics = metrics;
        this.backgroundTranparent = backgroundTranparent;
        this.uid = uid;
        this.mViewPager = mViewPager;
    }

    @SuppressLint("NewApi")
	@Override
    public boolean onDrag(View v, DragEvent event) {
        // Handles each of the expected events
        switch (event.getAction()) {
            case DragEvent.ACTION_DROP:
                // Drops while the pager sits on any page other than index 0 change nothing, though
                // the event is still consumed.
                if (mViewPager.getCurrentItem() == 0) {

                    backgroundTranparent.setVisibility(View.VISIBLE);

                    // scrollView smooth scroll to top.
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                    int top_margin = 5;
                    // Example: a 1080-pixel-wide screen puts the selector's left edge at 360
                    // pixels, while the top stays 5 pixels below the parent's edge.
                    int left_margin = metrics.widthPixels/3;
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) frameSelectFlower
                            .getLayoutParams();
                    params.setMargins(left_margin, top_margin, 0, 0);
                    // Index and post both get the -1 placeholder; only the receiver carries a real
                    // value, the profile uid.
                    txtGiveFlowerIndex.setText("-1");
                    txtGiveFlowerReceiver.setText(String.valueOf(uid));
                    txtGiveFlowerPost.setText("-1");
                    frameSelectFlower.setLayoutParams(params);
                    frameSelectFlower.setVisibility(View.VISIBLE);
                    // The activity is matched by simple class name before casting, so a context of
                    // any other class skips the animation but still leaves the overlay and
                    // selector visible.
                    if (context.getClass().getSimpleName().equals("OtherProfileActivity")) {
                        OtherProfileActivity otherProfileActivity = (OtherProfileActivity) context;
                        otherProfileActivity.annimationGiveFlower();
                    } else if (context.getClass().getSimpleName().equals("MyProfileActivity")) {
                        MyProfileActivity myProfileActivity = (MyProfileActivity) context;
                        myProfileActivity.annimationGiveFlower();
                    }
                }
                break;
            default:
                break;
        }
        // Returning true for every event, including the drag-start event, keeps this view
        // receiving the rest of the drag, so the drop arrives here.
        return true;
    }
}
