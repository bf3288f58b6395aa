/*
 * Handles a flower dropped on an avatar in the race screen's left column. It works out where that
 * avatar's row sits on screen from fixed layout measures, the list position and the current
 * scroll. If the flower selector would run past the bottom or sit too close to the top, it scrolls
 * the page. It then pins the selector at the left edge at the corrected height and writes the
 * index and uid from construction into it. The race activity, which the context must be, runs its
 * animation and, after some scrolls, shows its HUD. Screen metrics are read once in the
 * constructor.
 */
package com.welvavik.bloomer.Class;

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

public class ReceiveFlowerLeftListener implements
        View.OnDragListener {
    private Context context;
    private int position;
    private int index;
    private String uid;
    private FrameLayout frameSelectFlower;
    private int avatarWidth;
    private ScrollView scrollView;
    private TextView txtGiveFlowerIndex;
    private TextView txtGiveFlowerReceiver;
    private TextView txtGiveFlowerPost;
    private int horizontal_line;
    private int verticle_line;
    private int verticle_line_real;
    private int frameLeftWidth;
    private int actionBarHeight;
    DisplayMetrics metrics;
    /**
     * Last computed top margin; it is reassigned on every drop, so nothing carries over between
     * drops.
     */
    int margin_top = 0;

    public ReceiveFlowerLeftListener(Context context, int position, int index,
                                     String uid, FrameLayout frameSelectFlower, ScrollView scrollView,
                                     int avatarWidth, int horizontal_line, int verticle_line,
                                     int verticle_line_real, int frameLeftWidth, int actionBarHeight) {
        super();
        this.context = context;
        this.position = position;
        this.index = index;
        this.uid = uid;
        this.frameSelectFlower = frameSelectFlower;
        this.scrollView = scrollView;
        this.avatarWidth = avatarWidth;
        this.horizontal_line = horizontal_line;
        this.verticle_line = verticle_line;
        this.verticle_line_real = verticle_line_real;
        this.frameLeftWidth = frameLeftWidth;
        this.actionBarHeight = actionBarHeight;
        txtGiveFlowerIndex = (TextView) frameSelectFlower.findViewById(R.id.txtGiveFlowerIndex);
        txtGiveFlowerReceiver = (TextView) frameSelectFlower.findViewById(R.id.txtGiveFlowerReceiver);
        txtGiveFlowerPost = (TextView) frameSelectFlower.findViewById(R.id.txtGiveFlowerPost);
        // Reaching the window manager needs the context to be an Activity, or the cast fails at
        // construction.
        metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager()
                .getDefaultDisplay().getMetrics(metrics);
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
// Handles each of the expected events
        switch (event.getAction()) {
            case DragEvent.ACTION_DROP:
                // Top of the first row in content coordinates: the header heights plus avatarWidth
                // × 56 / 15 (1493 for a 400-pixel avatar), plus one vertical line, less half an
                // avatar.
                int top_margin = actionBarHeight + pxFromDp(50) + action_top_height() + avatarWidth * 56 / 15 + verticle_line - avatarWidth / 2;
                // Each position step moves down twice the sum of a horizontal and a real vertical
                // line. Subtracting scrollY turns the content offset into an on-screen offset.
                margin_top = top_margin + position * 2 * (horizontal_line + verticle_line_real) - scrollView.getScrollY();
                // Estimated bottom of the selector on screen: the margin plus the action bar, the
                // selector frame width and half an avatar.
                int heightFrameSelectFlower = margin_top + actionBarHeight + frameLeftWidth + avatarWidth / 2;
                int scrollTo = 0;
                // Scroll so the flower selector stays inside the screen
                if (heightFrameSelectFlower > metrics.heightPixels) {
                    // Example: a bottom of 2100 on a 1920-pixel screen with scrollY 300 scrolls to
                    // 480, and margin_top rises by the 180-pixel overflow so the selector follows
                    // the scrolled content.
                    scrollTo = scrollView.getScrollY() + heightFrameSelectFlower - metrics.heightPixels;
                    scrollView.scrollTo(0, scrollTo);
                    margin_top = margin_top - heightFrameSelectFlower + metrics.heightPixels;
                } else if (margin_top < avatarWidth / 2 + pxFromDp(60)) {
                    // Too near the top: scroll up by half an avatar plus 60 dp and push the
                    // selector down by the same amount. The computed target is below zero when
                    // scrollY is smaller than that amount.
                    scrollTo = scrollView.getScrollY() - avatarWidth / 2 - pxFromDp(60);
                    scrollView.scrollTo(0, scrollTo);
                    margin_top = margin_top + avatarWidth / 2 + pxFromDp(60);
                }
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) frameSelectFlower
                        .getLayoutParams();
                // Left margin 0 anchors the selector to the left edge of its parent.
                params.setMargins(0, margin_top, 0, 0);
                txtGiveFlowerIndex.setText(String.valueOf(index));
                txtGiveFlowerReceiver.setText(uid);
                txtGiveFlowerPost.setText("");
                frameSelectFlower.setLayoutParams(params);
                frameSelectFlower.setVisibility(View.VISIBLE);
                RaceActivity raceActivity = (RaceActivity) context;
                raceActivity.annimationGiveFlower();
                // scrollTo stays 0 when no scroll was needed, so the HUD appears only after a
                // scroll to a positive offset that is still within the band of action bar, 45 dp
                // and button bitmap.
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
     * Converts dp to pixels by density, truncating; 60 dp at density 3 gives 180.
     */
    public int pxFromDp(float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Width of the pressed race-button bitmap, used as a vertical offset in the margin sums and
     * the HUD threshold; the drawable is reloaded per call.
     */
    private int action_top_height() {
        BitmapDrawable bd_malerace_pressed = (BitmapDrawable) context.getResources().getDrawable(R.drawable.btn_malerace_pressed);
        return bd_malerace_pressed.getBitmap().getWidth();
    }
}
