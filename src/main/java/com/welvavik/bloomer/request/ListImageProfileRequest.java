/*
 * Fetches a user's posts, newest first, for a profile screen and routes the returned faces to
 * whichever profile activity started the request. The query uses the tokens inherited from
 * AsyncTaskBase. The base class's onPostExecute reaches doSuccessFunction, which does the routing.
 */
package com.welvavik.bloomer.request;

import android.content.Context;

import com.welvavik.bloomer.MyProfileActivity;
import com.welvavik.bloomer.OtherProfileActivity;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListImageProfileRequest extends AsyncTaskBase {
  private String url = Config.PRE_SERVER + "social/post.fetch.posts-user";
  private int min;
  private int num;

  private String user_id;
  private String post_id;

  public ListImageProfileRequest(Context context, int user_id, int min, int num, String post_id) {
    this.context = context;
    this.user_id = String.valueOf(user_id);
    this.post_id = post_id;
    this.min = min;
    this.num = num;
  }


  @Override
  protected JSONObject doInBackground(String... params) {
    JsonParser jParser = new JsonParser(context);
    // Unlike the favorites request, num is sent unchanged as max, and post_id is concatenated as
    // is.
    JSONObject json = jParser.getJSONFromUrl(url + "?access_token=" + access_token + "&device_token=" + device_token + "&user_id=" + user_id
        + "&max=" + String.valueOf(num) + "&post_id="
        + post_id + "&order_by=" + "desc");
    return json;
  }

  @Override
  protected void doSuccessFunction(JSONObject json) throws JSONException {
    // The simple class name picks the cast target: MyProfileActivity or OtherProfileActivity. Any
    // other context gets no update, and a missing "faces" key throws JSONException back to the
    // base class.
    JSONArray faces = json.getJSONArray("faces");
    if (context.getClass().getSimpleName().equals("MyProfileActivity")) {
      MyProfileActivity myProfileActivity = (MyProfileActivity) context;
      myProfileActivity.updateList(faces);
    } else if (context.getClass().getSimpleName().equals("OtherProfileActivity")) {
      OtherProfileActivity otherProfileActivity = (OtherProfileActivity) context;
      otherProfileActivity.updateList(faces);
    }

  }

}
