/*
 * Loads a user's gallery with a GET request carrying the access token and user id, and on a failed
 * status shows the server's error message as a toast. It also builds, through runnable, the step
 * that moves the profile image pager forward one page and wraps back to the first. That step does
 * nothing while stopSliding is set. The pager, handler, runnable and flag all come from the caller
 * through the constructor.
 */
package com.welvavik.bloomer.request;

import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.welvavik.bloomer.Class.ImageSlider;
import com.welvavik.bloomer.fragment.SliderMyProfileFragment;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SliderProfileUserRequest extends AsyncTask<String, String, JSONObject> {
	private ViewPager mViewPager;
	private FragmentActivity activity;
	private List<ImageSlider> products;
	private SliderMyProfileFragment sliderFragment;
	private String access_token;
	private String id;
	private String url = Config.PRE_SERVER + "picture/galaries.load";
	private Handler handler;
	private Runnable animateViewPager;
	/**
	 * A copy of the caller's boolean taken at construction; later changes to the caller's own
	 * variable are not seen here.
	 */
	private boolean stopSliding;
	private ImageButton btnPre;
	private ImageButton btnNext;

	public SliderProfileUserRequest(ViewPager mViewPager,FragmentActivity activity, List<ImageSlider> products,
				SliderMyProfileFragment sliderMyProfileFragment,String access_token, String id,Handler handler, 
				Runnable animateViewPager, boolean stopSliding,ImageButton btnPre, ImageButton btnNext){
		this.mViewPager = mViewPager;
		this.activity = activity;
		this.products = products;
		this.sliderFragment = sliderMyProfileFragment;
		this.access_token = access_token;
		this.id = id;
		this.handler = handler;
		this.animateViewPager = animateViewPager;
		this.stopSliding = stopSliding;
		this.btnPre = btnPre;
		this.btnNext = btnNext;
	}
	
	@Override
	protected JSONObject doInBackground(String... arg0) {
		// The activity serves as the context the parser needs.
		JsonParser jParser = new JsonParser(activity);
		// getting JSON string from URL
		JSONObject json = jParser.getJSONFromUrl(url + "?access_token=" + access_token 
								+ "&user_id=" + id);
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		try {
			if (json.getString("status").equals("success")) {			
			}
			else {
				// A missing error or msg key is caught below, and then no toast appears.
				String msg = json.getJSONObject("error").getString("msg");
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Builds the auto-advance step for the pager and returns it without posting it. The caller schedules it.
	 */
	public Runnable runnable(final int size) {
		// A no-argument Handler binds to the calling thread's looper, so runnable must be called
		// on a thread that has one, such as the main thread.
		handler = new Handler();
		animateViewPager = new Runnable() {
			public void run() {
				if (!stopSliding) {
					// With size 3, pages go 0, 1, 2 and then back to 0. The jump back uses the
					// one-argument setCurrentItem, while forward steps ask for smooth scrolling.
					if (mViewPager.getCurrentItem() == size - 1) {
						mViewPager.setCurrentItem(0);
					} else {
						mViewPager.setCurrentItem(
								mViewPager.getCurrentItem() + 1, true);
					}

				}
			}
		};
		return animateViewPager;
	}	
			
}
