/*
 * Handles a flower dropped on one avatar in a two-column explore grid. The background overlay
 * becomes visible at once. A posted task then places the flower selector beside that avatar's
 * cell, stamps the receiver id into it and starts the give-flower animation. The cell's row and
 * column are derived from the list position fixed at construction. The vertical offset adds the
 * grid's top padding to the heights of two header bitmaps. The selector's text fields are looked
 * up from the selector frame once, in the constructor.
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
import android.widget.TextView;

import com.welvavik.bloomer.ListFacesExploreActivity;
import com.welvavik.bloomer.R;

public class RamdomFaceReceiveFlowerListener implements
        View.OnDragListener {
    private Context context;
    /**
     * Created together with the listener, so posted tasks run on the looper of the thread that
     * built it.
     */
    final Handler handler = new Handler();
    private int position;
    private FrameLayout frameSelectFlower;
    private TextView txtGiveFlowerIndex;
    private TextView txtGiveFlowerReceiver;
    private TextView txtGiveFlowerPost;
    private int avatar_width;
    private FrameLayout backgroundTranparent;
    private int id;
    public RamdomFaceReceiveFlowerListener(Context context, int position, int id,
                                           FrameLayout frameSelectFlower, FrameLayout backgroundTranparent,
                                           int avatar_width) {
        super();
        this.context = context;
        this.position = position;
        this.id = id;
        this.frameSelectFlower = frameSelectFlower;
        this.backgroundTranparent = backgroundTranparent;
        this.avatar_width = avatar_width;
        // The three text fields are found inside the selector frame here, once, rather than on
        // every drop.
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
                backgroundTranparent.setVisibility(View.VISIBLE);
                // Posting with zero delay runs the placement on a later turn of the message loop
                // instead of inside the drag callback itself.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Placement happens only when the context is the explore activity; for any
                        // other context the drop just leaves the overlay visible.
                        if (context.getClass().getSimpleName().equals("ListFacesExploreActivity")) {
                            ListFacesExploreActivity listFacesExploreActivity = (ListFacesExploreActivity) context;
                            listFacesExploreActivity.annimationGiveFlower();
                            BitmapDrawable bd_search = (BitmapDrawable) context.getResources().getDrawable(R.drawable.searchbase);
                            BitmapDrawable bd_change_gender = (BitmapDrawable) context.getResources().getDrawable(R.drawable.button_malerace_normal);
                            // Example for the top margin: with avatar_width 400 and density 3,
                            // position 5 lies in row 5 / 2 = 2. The row term is therefore 2 × (400
                            // + 30) = 860, added to padding plus both header heights, minus 200.
                            int top_margin = 0;
                            int left_margin = 0;
                            // Place the selector over the dropped avatar's row in the two-column grid
                            top_margin = listFacesExploreActivity.getGridViewUserPaddingTop() + bd_search.getBitmap().getHeight() + bd_change_gender.getBitmap().getHeight()
                                    - avatar_width / 2 + position / 2 * (avatar_width + pxFromDp(10));

                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) frameSelectFlower.getLayoutParams();
                            // Even positions are the left column, with the selector a quarter
                            // avatar in. Odd positions are the right column at seven quarters,
                            // e.g. 700 pixels for a 400-pixel avatar.
                            if (position % 2 == 0) {
                                left_margin = avatar_width / 4;
                                params.setMargins(left_margin, top_margin, 0, 0);
                                frameSelectFlower.setLayoutParams(params);
                            } else {
                                left_margin = avatar_width * 7 / 4;
                                params.setMargins(left_margin, top_margin, 0, 0);
                                frameSelectFlower.setLayoutParams(params);
                            }
                            txtGiveFlowerIndex.setText("-1");
                            txtGiveFlowerReceiver.setText(String.valueOf(id));
                            frameSelectFlower.setVisibility(View.VISIBLE);
                        }
                    }
                }, 0);
                break;
            default:
                break;
        }
        // Every event is accepted, so the view keeps receiving the drag until the drop.
        return true;
    }
    /**
     * Converts dp to pixels by screen density and truncates the result: 10 dp at density 1.5 gives
     * 15, and 45 dp at density 1.33 gives 59.
     */
    public int pxFromDp(float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }
}
