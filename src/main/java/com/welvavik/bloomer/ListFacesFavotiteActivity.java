/*
 * Shows the user's favorite faces as a list or a grid over one shared list of Face objects, pages
 * more in from the server as the visible view is scrolled to its end, and lets the user send
 * flowers to a face's post. The scroll listener starts a ListFavoriteFacesRequest, whose JSON
 * comes back through updateList. That method clears the loading flag and either appends faces and
 * refreshes both adapters, or records the time of an empty page to throttle further requests. Each
 * give-flower action builds a JSON body from the stored access token and the receiver and post
 * labels, starts a ListGiveFlowerRequest that is handed the flower count label and the not-enough
 * and insert frames, and then hides the whole flower picker.
 */
package com.welvavik.bloomer;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloomer.Class.ButtonGiveFlowerClickListener;
import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.activity.DefaultAuthActivity;
import com.welvavik.bloomer.adapter.ListFacesAdapter;
import com.welvavik.bloomer.adapter.ThumbFacesExploreAdapter;
import com.welvavik.bloomer.request.ListFavoriteFacesRequest;
import com.welvavik.bloomer.request.ListGiveFlowerRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every view registered with setOnClickListener(this) in
 * onCreate, and onClick dispatches on the view id.
 */
public class ListFacesFavotiteActivity extends DefaultAuthActivity implements View.OnClickListener {

    private GridView gridView;

    private ListView listView;

    /**
     * Whether we're currently loading more data from the server
     */
    private Boolean loading = false;

    /**
     * Time in milliseconds when the last empty page arrived. Starting at 0 lets the first scroll
     * check pass, since the gap from 0 is far above the 180000 ms (3 minute) threshold.
     */
    private long lastUpdated = 0;

    private ListFacesAdapter listFaceAdapter;
    private ThumbFacesExploreAdapter thumbFaceAdapter;
    /**
     * The single backing list handed to both adapters, so one append followed by both
     * notifyDataSetChanged calls keeps the list and the grid showing the same faces.
     */
    private ArrayList<Face> arrayFace;
    private ImageButton btnBack;
    private TextView txtNumberFlower;

    /**
     * Read once in onCreate from default preferences, empty if absent; every flower request body
     * carries it.
     */
    private String access_token;

    private ImageButton btnExplore;
    private LinearLayout tabGrid, tabList;
    private TextView txtGrid, txtList;
    private ImageView imgGrid, imgList;

    private ImageButton btnGiveFlower;
    private FrameLayout frameSelectFlower;
    private FrameLayout backgroundTranparent;

    private ImageButton btnGiveFlowerFive;
    private ImageButton btnGiveFlowerTen;
    private ImageButton btnGiveFlowerTwentyFive;
    private ImageButton btnGiveFlowerCustom;

    private TextView txtGiveFlowerReceiver;
    private TextView txtGiveFlowerPost;
    private TextView txtGiveFlowerIndex;
    private TextView txtThank;

    private FrameLayout frameGiveFlowerNotEnough;
    private TextView txtMessage;

    private RelativeLayout frameInsertFlower;
    private ImageButton insertFlowerCancel;

    private ImageButton insertFlowerSubmit;
    private EditText edInsertFlower;

    /**
     * Used only to close the soft keyboard after a custom flower amount is submitted.
     */
    InputMethodManager in;

    /**
     * Created while the activity is constructed on the main thread, so the delayed animation
     * runnables posted to it run on the UI thread.
     */
    final Handler handler = new Handler();

    DisplayMetrics metrics;
    SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_faces_favorite);

        in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Filled from the default display; the screen width drives the picker size, the page size
        // and the animation distances.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        access_token = sharedpreferences.getString("access_token", "");

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.action_bar_favorite);
        View actionBarView = getSupportActionBar().getCustomView();
        findViewActionBar(actionBarView);

        frameSelectFlower = (FrameLayout) findViewById(R.id.frameSelectFlower);
        // Makes the picker a square one third of the screen width, e.g. a 1080 px wide screen
        // gives 360 × 360 px.
        frameSelectFlower.getLayoutParams().height = metrics.widthPixels / 3;
        frameSelectFlower.getLayoutParams().width = metrics.widthPixels / 3;
        frameSelectFlower.setVisibility(View.INVISIBLE);

        listView = (ListView) findViewById(R.id.listview);
        gridView = (GridView) findViewById(R.id.gridView);

        backgroundTranparent = (FrameLayout) findViewById(R.id.backgroundTranparent);
        backgroundTranparent.setOnClickListener(this);

        btnGiveFlower = (ImageButton) findViewById(R.id.btnGiveFlower);
        btnGiveFlower.setTag("");
        btnGiveFlower.setOnTouchListener(new ButtonGiveFlowerClickListener(
                backgroundTranparent,
                btnGiveFlower,
                frameSelectFlower
        ));

        txtNumberFlower = (TextView) findViewById(R.id.txtNumberFlower);
        // Shows the stored flower count, or "0" when none is stored.
        txtNumberFlower.setText(sharedpreferences.getString("num_flower", "0"));

        btnGiveFlowerFive = (ImageButton) findViewById(R.id.btnGiveFlowerFive);
        btnGiveFlowerFive.setOnClickListener(this);
        btnGiveFlowerTen = (ImageButton) findViewById(R.id.btnGiveFlowerTen);
        btnGiveFlowerTen.setOnClickListener(this);
        btnGiveFlowerTwentyFive = (ImageButton) findViewById(R.id.btnGiveFlowerTwentyFive);
        btnGiveFlowerTwentyFive.setOnClickListener(this);
        btnGiveFlowerCustom = (ImageButton) findViewById(R.id.btnGiveFlowerCustom);
        btnGiveFlowerCustom.setOnClickListener(this);

        txtGiveFlowerReceiver = (TextView) findViewById(R.id.txtGiveFlowerReceiver);
        txtGiveFlowerPost = (TextView) findViewById(R.id.txtGiveFlowerPost);
        txtGiveFlowerIndex = (TextView) findViewById(R.id.txtGiveFlowerIndex);
        txtThank = (TextView) findViewById(R.id.txtThank);

        frameGiveFlowerNotEnough = (FrameLayout) findViewById(R.id.frameGiveFlowerNotEnough);
        txtMessage = (TextView) findViewById(R.id.txtMessage);
        // The message text is kept inside the not-enough-flower bitmap: its width minus 10 dp and
        // its height minus 30 dp. At density 2 a 300 px wide bitmap gives a max width of 280 px.
        BitmapDrawable not_enough_flower = (BitmapDrawable) getResources().getDrawable(R.drawable.not_enough_flower);
        txtMessage.setMaxWidth(not_enough_flower.getBitmap().getWidth() - pxFromDp(10));
        txtMessage.setMaxHeight(not_enough_flower.getBitmap().getHeight() - pxFromDp(30));

        frameInsertFlower = (RelativeLayout) findViewById(R.id.frameInsertFlower);
        insertFlowerCancel = (ImageButton) findViewById(R.id.insertFlowerCancel);
        insertFlowerCancel.setOnClickListener(this);
        insertFlowerSubmit = (ImageButton) findViewById(R.id.insertFlowerSubmit);
        insertFlowerSubmit.setOnClickListener(this);
        edInsertFlower = (EditText) findViewById(R.id.edInsertFlower);

        tabGrid = (LinearLayout) findViewById(R.id.tabGrid);
        tabGrid.setOnClickListener(this);
        imgGrid = (ImageView) findViewById(R.id.iconGrid);
        txtGrid = (TextView) findViewById(R.id.txtGrid);
        tabList = (LinearLayout) findViewById(R.id.tabList);
        tabList.setOnClickListener(this);
        imgList = (ImageView) findViewById(R.id.iconList);
        txtList = (TextView) findViewById(R.id.txtList);

        btnExplore = (ImageButton) findViewById(R.id.btnExplore);
        btnExplore.setOnClickListener(this);
        arrayFace = new ArrayList<Face>();
        listFaceAdapter = new ListFacesAdapter(this,
                R.layout.item_list_face,
                arrayFace,
                frameSelectFlower,
                listView);
        listView.setAdapter(listFaceAdapter);
        // The grid adapter gets the same face list as the list adapter, plus the overlay that the
        // picker uses.
        thumbFaceAdapter = new ThumbFacesExploreAdapter(this, R.layout.item_thumb_face, arrayFace, frameSelectFlower, gridView, backgroundTranparent);
        gridView.setAdapter(thumbFaceAdapter);

        AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The next page loads when the shown view's last item is reached, the empty one
                // first; after an empty page no more is asked for 3 minutes.
                if (!loading && view.getVisibility() == View.VISIBLE && firstVisibleItem + visibleItemCount == totalItemCount
                        && System.currentTimeMillis() - lastUpdated > 180000) {
                    // Set before the request, because onScroll keeps firing while the end is shown
                    // and would otherwise start duplicate requests; updateList clears it.
                    loading = true;
                    // Sends the offset as the count already loaded, the page size from
                    // getMaxONScreen, and the last face's post id as cursor, which is an empty
                    // string for the first page.
                    new ListFavoriteFacesRequest(ListFacesFavotiteActivity.this, arrayFace.size(), getMaxONScreen(),
                            arrayFace.isEmpty() ? "" : arrayFace.get(arrayFace.size() - 1).getPostId()).execute();
                }
            }
        };
        // Both views share one listener; the visibility check in onScroll means only the view
        // currently shown asks for pages.
        listView.setOnScrollListener(onScrollListener);
        gridView.setOnScrollListener(onScrollListener);
    }

    private void findViewActionBar(View actionBarView) {
        btnBack = (ImageButton) actionBarView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the stored count, so the label matches preferences whenever the screen comes
        // back to the front.
        txtNumberFlower.setText(sharedpreferences.getString("num_flower", "0"));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backgroundTranparent:
                hideFrameSelectFlower();
                break;
            case R.id.btnGiveFlowerFive:
                // This button sends 1 flower; the Ten and TwentyFive cases below send 5 and 10.
                JSONObject jsonobjFive = new JSONObject();
                try {
                    jsonobjFive.put("access_token", access_token);
                    jsonobjFive.put("num_flower", 1);
                    String receiver = txtGiveFlowerReceiver.getText().toString();
                    String post = txtGiveFlowerPost.getText().toString();
                    // The receiver label must hold an integer; only JSONException is caught here,
                    // not NumberFormatException.
                    jsonobjFive.put("receiver", Integer.parseInt(receiver));
                    jsonobjFive.put("type", "post");
                    jsonobjFive.put("post_id", post);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The request is handed the count label and the not-enough and insert frames to
                // update, and the picker is hidden at once without waiting for the result.
                new ListGiveFlowerRequest(this, jsonobjFive, txtNumberFlower, frameGiveFlowerNotEnough, txtMessage, frameInsertFlower).execute();
                hideFrameSelectFlower();
                break;
            case R.id.btnGiveFlowerTen:
                JSONObject jsonobjTen = new JSONObject();
                try {
                    jsonobjTen.put("access_token", access_token);
                    jsonobjTen.put("num_flower", 5);
                    String receiver = txtGiveFlowerReceiver.getText().toString();
                    String post = txtGiveFlowerPost.getText().toString();
                    jsonobjTen.put("receiver", Integer.parseInt(receiver));
                    jsonobjTen.put("type", "post");
                    jsonobjTen.put("post_id", post);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new ListGiveFlowerRequest(this, jsonobjTen, txtNumberFlower, frameGiveFlowerNotEnough, txtMessage, frameInsertFlower).execute();
                hideFrameSelectFlower();
                break;
            case R.id.btnGiveFlowerTwentyFive:
                JSONObject jsonobjTwentyFive = new JSONObject();
                try {
                    jsonobjTwentyFive.put("access_token", access_token);
                    jsonobjTwentyFive.put("num_flower", 10);
                    String receiver = txtGiveFlowerReceiver.getText().toString();
                    String post = txtGiveFlowerPost.getText().toString();
                    jsonobjTwentyFive.put("receiver", Integer.parseInt(receiver));
                    jsonobjTwentyFive.put("type", "post");
                    jsonobjTwentyFive.put("post_id", post);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new ListGiveFlowerRequest(this, jsonobjTwentyFive, txtNumberFlower, frameGiveFlowerNotEnough, txtMessage, frameInsertFlower).execute();
                hideFrameSelectFlower();
                break;
            case R.id.btnGiveFlowerCustom:
                // Only reveals the amount input; nothing is sent until insertFlowerSubmit is
                // tapped.
                frameInsertFlower.setVisibility(View.VISIBLE);
                break;
            case R.id.insertFlowerCancel:
                hideFrameSelectFlower();
                break;
            case R.id.insertFlowerSubmit:
                try {
                    // Parsing first works as validation: any non-numeric text, including empty
                    // text, jumps to the NumberFormatException toast and nothing is sent.
                    Integer.parseInt(edInsertFlower.getText().toString());

                    JSONObject jsonobjCustom = new JSONObject();
                    if (edInsertFlower.getText().toString().length() != 0) {
                        try {
                            jsonobjCustom.put("access_token", access_token);
                            jsonobjCustom.put("num_flower", Integer.parseInt(edInsertFlower.getText().toString()));
                            String receiver = txtGiveFlowerReceiver.getText().toString();
                            String post = txtGiveFlowerPost.getText().toString();
                            jsonobjCustom.put("receiver", Integer.parseInt(receiver));
                            jsonobjCustom.put("type", "post");
                            jsonobjCustom.put("post_id", post);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        new ListGiveFlowerRequest(this, jsonobjCustom, txtNumberFlower, frameGiveFlowerNotEnough, txtMessage, frameInsertFlower).execute();
                        hideFrameSelectFlower();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please input number flowers", Toast.LENGTH_LONG).show();
                    }
                } catch (NumberFormatException ex) {
                    Toast.makeText(getBaseContext(), "Number flower not correct", Toast.LENGTH_SHORT).show();
                }
                // Runs after every submit, valid or not, so the keyboard always closes.
                in.hideSoftInputFromWindow(edInsertFlower.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            case R.id.tabGrid:
                // Switches only while the grid is hidden, so repeated taps on the active tab
                // change nothing; the active tab turns red and the other black.
                if (gridView.getVisibility() == View.GONE) {
                    listView.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                    imgGrid.setImageResource(R.drawable.icon_grid_active);
                    txtGrid.setTextColor(Color.parseColor("#CC1F1D"));
                    imgList.setImageResource(R.drawable.icon_list);
                    txtList.setTextColor(Color.BLACK);
                }
                break;
            case R.id.tabList:
                if (listView.getVisibility() == View.GONE) {
                    gridView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    imgGrid.setImageResource(R.drawable.icon_grid);
                    txtGrid.setTextColor(Color.BLACK);
                    imgList.setImageResource(R.drawable.icon_list_active);
                    txtList.setTextColor(Color.parseColor("#CC1F1D"));
                }
                break;
            case R.id.btnExplore:
                Intent exploreIntent = new Intent(this, ListFacesExploreActivity.class);
                // Passes the count as currently shown in the label, as a string.
                exploreIntent.putExtra("num_flower", txtNumberFlower.getText().toString());
                startActivity(exploreIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Counts how many rows of a third-screen-width cell fit in the height, plus 3, e.g. 1080 ×
     * 1920 px: 1920 / 360 = 5, so 8 faces are asked for.
     */
    private int getMaxONScreen() {
        return (metrics.heightPixels / (metrics.widthPixels / 3)) + 3;
    }

    /**
     * Called with one page of faces; loading is cleared whether or not the page is empty.
     */
    public void updateList(JSONArray faces) {
        loading = false;
        if(faces.length() != 0) {
            for (int i = 0; i < faces.length(); i++) {
                // The try sits inside the loop, so a malformed entry is skipped and the remaining
                // entries are still added.
                try {
                    JSONObject face = faces.getJSONObject(i);
                    Face f = new Face();
                    f.setId(face.getInt("uid"));
                    f.setName(face.getString("name"));
                    f.setPhoto(face.getString("uri_photo"));
                    f.setAvatar(face.getString("avatar"));
                    f.setFlower(face.getString("num_flower"));
                    f.setTime(face.getInt("timestamp"));
                    f.setPhotoId(face.getString("photo_id"));
                    f.setPostId(face.getString("post_id"));
                    arrayFace.add(f);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            listFaceAdapter.notifyDataSetChanged();
            thumbFaceAdapter.notifyDataSetChanged();
        } else {
            // An empty page stamps the time, so onScroll asks for nothing more for the next 3
            // minutes.
            lastUpdated = System.currentTimeMillis();
        }
    }

    /**
     * Animation give flowers
     */
    public void annimationGiveFlower() {
        // The distances below use integer pixels from a third of the screen width and this
        // button's measured width.
        final int flower_width = btnGiveFlowerFive.getMeasuredWidth();
        // animation for flower give flowers
        handler.postDelayed(new Runnable() {
            public void run() {
                btnGiveFlowerFive.setVisibility(View.VISIBLE);
                PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", 0f, -metrics.widthPixels / 3 + flower_width);
                ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerFive, pvhX).start();
            }
        }, 50);

        handler.postDelayed(new Runnable() {
            public void run() {
                btnGiveFlowerTen.setVisibility(View.VISIBLE);
                PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", 0f, -metrics.widthPixels / 3 + flower_width + flower_width / 4);
                PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0f, (-metrics.widthPixels / 3 + flower_width) / 2 + flower_width / 16);
                ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerTen, pvhX, pvhY).start();
            }
        }, 100);

        handler.postDelayed(new Runnable() {
            public void run() {
                btnGiveFlowerTwentyFive.setVisibility(View.VISIBLE);
                PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", 0f, (-metrics.widthPixels / 3 + flower_width) / 2);
                PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0f, -metrics.widthPixels / 3 + flower_width + flower_width / 4);
                ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerTwentyFive, pvhX, pvhY).start();
            }
        }, 150);

        handler.postDelayed(new Runnable() {
            public void run() {
                btnGiveFlowerCustom.setVisibility(View.VISIBLE);
                PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0f, -metrics.widthPixels / 3 + flower_width);
                ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerCustom, pvhY).start();
            }
        }, 200);
    }

    /**
     * Hide whole frame give flower
     */
    private void hideFrameSelectFlower() {
        // Runs after each send, a cancel, or a tap on the overlay: it sets every picker part to
        // GONE, re-enables both list views and resets the flower button image.
        backgroundTranparent.setVisibility(View.GONE);
        frameInsertFlower.setVisibility(View.GONE);
        frameSelectFlower.setVisibility(View.GONE);
        btnGiveFlowerFive.setVisibility(View.GONE);
        btnGiveFlowerTen.setVisibility(View.GONE);
        btnGiveFlowerTwentyFive.setVisibility(View.GONE);
        btnGiveFlowerCustom.setVisibility(View.GONE);
        listView.setEnabled(true);
        gridView.setEnabled(true);
        btnGiveFlower.setImageResource(R.drawable.btn_flower_normal);
    }

    /**
     * Convert to PX from DP
     */
    public int pxFromDp(final float dp) {
        // Scales by the screen density and truncates, e.g. 10 dp at density 2.0 gives 20 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

}
