/*
 * Handles a flower dropped on an avatar in the race screen's right column. It follows the same
 * steps as the left-column handler: compute the row's on-screen height from layout measures,
 * position and scroll; scroll when the selector would leave the screen; then fill and show the
 * selector and animate the race activity. It differs in two ways: the top adds one extra real
 * vertical line, and the selector's left edge sits just past the screen's centre instead of at 0.
 * The context must be the race activity, since it is cast without a check. Screen height comes
 * from metrics read in the constructor, while the width used for the left margin is passed in by
 * the caller.
 */
package com.welvavik.bloomer.Class;

import android.annotation.SuppressLint;
import android.app.Activity;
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

public class ReceiveFlowerRightListener implements
        View.OnDragListener {
    private Context context;
    private int position;
    int index;
    private String uid;
    /**
     * Used only for the left margin; screen height, by contrast, comes from the metrics read in
     * the constructor.
     */
    private int screenWidth;
    private FrameLayout frameSelectFlower;
    private ScrollView scrollView;
    private TextView txtGiveFlowerIndex;
    private TextView txtGiveFlowerReceiver;
    private TextView txtGiveFlowerPost;
    private int horizontal_line;
    private int verticle_line;
    private int verticle_line_real;
    private int horizontal_line_width;
    private int avatarWidth;
    private int frameLeftWidth;
    private int actionBarHeight;
    DisplayMetrics metrics;
    /**
     * Recomputed from scratch on every drop, so its earlier value never feeds the next one.
     */
    int margin_top = 0;

    public ReceiveFlowerRightListener(Context context, int position, int index,
                                      String uid, int screenWidth,
                                      FrameLayout frameSelectFlower, ScrollView scrollView,
                                      int avatarWidth, int horizontal_line,
                                      int verticle_line, int verticle_line_real,
                                      int horizontal_line_width, int frameLeftWidth,
                                      int actionBarHeight) {
        super();
        this.context = context;
        this.position = position;
        this.index = index;
        this.uid = uid;
        this.screenWidth = screenWidth;
        this.frameSelectFlower = frameSelectFlower;
        this.scrollView = scrollView;
        this.avatarWidth = avatarWidth;
        this.horizontal_line = horizontal_line;
        this.verticle_line = verticle_line;
        this.verticle_line_real = verticle_line_real;
        this.horizontal_line_width = horizontal_line_width;
        this.frameLeftWidth = frameLeftWidth;
        this.actionBarHeight = actionBarHeight;
        txtGiveFlowerIndex = (TextView) frameSelectFlower.findViewById(R.id.txtGiveFlowerIndex);
        txtGiveFlowerReceiver = (TextView) frameSelectFlower.findViewById(R.id.txtGiveFlowerReceiver);
        txtGiveFlowerPost = (TextView) frameSelectFlower.findViewById(R.id.txtGiveFlowerPost);
        // Reading display metrics requires the context to be an Activity, since it is cast to
        // reach the window manager.
        metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager()
                .getDefaultDisplay().getMetrics(metrics);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onDrag(View v, DragEvent event) {

// Handles each of the expected events
        switch (event.getAction()) {
            case DragEvent.ACTION_DROP:
                // Same base as the left column plus one extra real vertical line, so right-column
                // rows start that much lower. A 400-pixel avatar contributes 1493 − 200 here.
                int top_margin = actionBarHeight + pxFromDp(50) + action_top_height() + avatarWidth * 56 / 15 + verticle_line + verticle_line_real - avatarWidth / 2;
                // Each position adds twice the horizontal-plus-real-vertical line pair;
                // subtracting scrollY converts the content offset to a screen offset.
                margin_top = top_margin + position * 2 * (horizontal_line + verticle_line_real) - scrollView.getScrollY();
                // Estimated bottom edge of the selector, compared below with the screen height to
                // decide whether to scroll.
                int heightFrameSelectFlower = margin_top + actionBarHeight + frameLeftWidth + avatarWidth / 2;
                int scrollTo = 0;
                // Scroll so the flower selector stays inside the screen
                if (heightFrameSelectFlower > metrics.heightPixels) {
                    // Overflow past the bottom is scrolled away, and margin_top drops by the same
                    // overflow. For example, bottom 2000 on a 1920 screen at scrollY 100 scrolls
                    // to 180.
                    scrollTo = scrollView.getScrollY() + heightFrameSelectFlower - metrics.heightPixels;
                    scrollView.scrollTo(0, scrollTo);
                    margin_top = margin_top - heightFrameSelectFlower + metrics.heightPixels;
                } else if (margin_top < avatarWidth / 2 + pxFromDp(60)) {
                    // Near the top, the page scrolls up by half an avatar plus 60 dp and the
                    // selector moves down by the same amount.
                    scrollTo = scrollView.getScrollY() - avatarWidth / 2 - pxFromDp(60);
                    scrollView.scrollTo(0, scrollTo);
                    margin_top = margin_top + avatarWidth / 2 + pxFromDp(60);
                }
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) frameSelectFlower
                        .getLayoutParams();
                // Example: screenWidth 1080 and horizontal_line_width 60 put the selector's left
                // edge at 600, just right of centre.
                params.setMargins(screenWidth / 2 + horizontal_line_width, margin_top, 0, 0);
                txtGiveFlowerIndex.setText(String.valueOf(index));
                txtGiveFlowerReceiver.setText(uid);
                txtGiveFlowerPost.setText("");
                frameSelectFlower.setLayoutParams(params);
                frameSelectFlower.setVisibility(View.VISIBLE);
                RaceActivity raceActivity = (RaceActivity) context;
                raceActivity.annimationGiveFlower();
                // Only a scroll to a positive offset below the action bar, 45 dp and button bitmap
                // band shows the HUD; with no scroll, scrollTo remains 0 and the HUD is left
                // alone.
                if (scrollTo > 0 && scrollTo < actionBarHeight + pxFromDp(45) + action_top_height()) {
                    raceActivity.showHUD();
                }
                break;
            default:
                break;
        }
        // Accepting every event keeps this view receiving the drag through to the drop.
        return true;
    }

    /**
     * Converts dp to pixels by density and truncates, e.g. 45 dp at density 2.75 gives 123.
     */
    public int pxFromDp(float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the pressed race-button bitmap's width, added as a vertical offset; the drawable is
     * loaded on each call.
     */
    private int action_top_height() {
        BitmapDrawable bd_malerace_pressed = (BitmapDrawable) context.getResources().getDrawable(R.drawable.btn_malerace_pressed);
        return bd_malerace_pressed.getBitmap().getWidth();
    }
}
