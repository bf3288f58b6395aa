/*
 * Handles a flower dropped on the race screen's centre avatar, and only when the uid text view
 * holds a value. On such a drop the page scrolls to the top. The flower selector is centred in the
 * width left after layout_left. Its top sits below the action bar, a 50 dp band, a button bitmap's
 * width and a block proportional to screen width. The selector's fields are filled, then the race
 * activity animates and shows its HUD. The context must be the race activity, since it is cast
 * without a check.
 */
package com.welvavik.bloomer.Class;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvavik.bloomer.R;
import com.welvavik.bloomer.RaceActivity;

public class ReceiveFlowerCenterListener implements
        View.OnDragListener {
    private Context context;
    private FrameLayout frameSelectFlower;
    private TextView txtGiveFlowerIndex;
    private TextView txtGiveFlowerReceiver;
    private TextView txtGiveFlowerPost;
    private TextView txtUid;
    private DisplayMetrics metrics;
    /**
     * Width subtracted from the screen width before halving, to centre the selector in the
     * remaining space.
     */
    private int layout_left;
    private ScrollView scrollView;
    private int actionBarHeight;

    public ReceiveFlowerCenterListener(Context context,
                                       FrameLayout frameSelectFlower, TextView txtUid,
                                       DisplayMetrics metrics, int layout_left,
                                       int avatar_width, ScrollView scrollView,
                                       int actionBarHeight) {
        super();
        this.context = context;
        this.frameSelectFlower = frameSelectFlower;
        this.txtUid = txtUid;
        this.metrics = metrics;
        this.layout_left = layout_left;
        this.scrollView = scrollView;
        this.actionBarHeight = actionBarHeight;
        txtGiveFlowerIndex = (TextView) frameSelectFlower.findViewById(R.id.txtGiveFlowerIndex);
        txtGiveFlowerReceiver = (TextView) frameSelectFlower.findViewById(R.id.txtGiveFlowerReceiver);
        txtGiveFlowerPost = (TextView) frameSelectFlower.findViewById(R.id.txtGiveFlowerPost);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onDrag(View v, DragEvent event) {
// Handles each of the expected events
        switch (event.getAction()) {
            case DragEvent.ACTION_DROP:
                // An empty uid text means no receiver is shown in the centre slot, so the drop
                // changes nothing.
                if (txtUid.getText().toString().length() > 0) {

                    // scrollView smooth scroll to top.
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                    // Example: action bar 168, 50 dp at density 3 = 150, bitmap width 200, and
                    // 1080 × 26 / 60 = 468 give a top of 986 pixels.
                    int top_margin = actionBarHeight + pxFromDp(50) + action_top_height() + metrics.widthPixels * 26 / 60;
                    // With a 1080-pixel screen and layout_left 400, the left edge lands at (1080 −
                    // 400) / 2 = 340.
                    int left_margin = (metrics.widthPixels - layout_left) / 2;
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) frameSelectFlower
                            .getLayoutParams();
                    params.setMargins(left_margin, top_margin, 0, 0);
                    txtGiveFlowerIndex.setText("-1");
                    // The receiver is copied from the text shown in the centre slot, not from a
                    // stored field.
                    txtGiveFlowerReceiver.setText(txtUid.getText().toString());
                    // Post is cleared to an empty string here, while the index gets the -1
                    // placeholder.
                    txtGiveFlowerPost.setText("");
                    frameSelectFlower.setLayoutParams(params);
                    // call method give flower at race activity.
                    RaceActivity raceActivity = (RaceActivity) context;
                    raceActivity.annimationGiveFlower();
                    raceActivity.showHUD();
                }
                break;
            default:
                break;
        }
        // Accepting every event keeps this view receiving the drag through to the drop.
        return true;
    }
    public int pxFromDp(float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }
    /**
     * Returns the width of the pressed race-button bitmap, which the top-margin sum adds as a
     * vertical offset. The drawable is loaded again on each call.
     */
    private int action_top_height() {
        BitmapDrawable bd_malerace_pressed = (BitmapDrawable) context.getResources().getDrawable(R.drawable.btn_malerace_pressed);
        return bd_malerace_pressed.getBitmap().getWidth();
    }
}
