/*
 * Lists blocked users by name, each with an unblock control that first asks for confirmation. On a
 * yes, removeBlockUser sends the stored access and device tokens and the user's id through
 * RemoveBlockRequest. When that request reports success, the Face is removed from the backing list
 * and the list is refreshed. arrayFace is changed in place, so it must be the same list the
 * adapter was built with.
 */
package com.welvavik.bloomer.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.R;
import com.welvavik.bloomer.request.RemoveBlockRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListUserBlockAdapter extends ArrayAdapter<Face> {
	private Context context;
	private int textViewResourceId;
	private ArrayList<Face> arrayFace;
	SharedPreferences sharedpreferences;

	public ListUserBlockAdapter(Context context, int textViewResourceId, ArrayList<Face> arrayFace) {
		super(context, textViewResourceId, arrayFace);
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.arrayFace = arrayFace;
		// Default shared preferences, read on each unblock for the two tokens.
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = 
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(textViewResourceId, null);

		// face is captured here and used later to remove this row once the server confirms the
		// unblock.
		final Face face = arrayFace.get(position);
		if(face != null) {
			TextView txtName = (TextView) v.findViewById(R.id.txtName);
			txtName.setText(face.getName());
			
			TextView txtUnblock = (TextView) v.findViewById(R.id.txtUnblock);
			txtUnblock.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Building and showing a dialog needs an Activity context. Yes calls
					// removeBlockUser, and no closes the dialog without sending any request.
					new AlertDialog.Builder(context)
				    .setMessage("Are you sure you want to unblock this user?")
				    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	removeBlockUser(face.getId(), face);
				        }
				     })
				     .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				         public void onClick(DialogInterface dialog, int which) { 
				             // do nothing
				         }
				      })
				      .show();
				}
			});
		}
		
		return v;
	}

	private void removeBlockUser(final int uid, final Face face) {
		JSONObject jsonobj = new JSONObject();
		// Missing tokens fall back to empty strings and are sent as such.
		String access_token = sharedpreferences.getString("access_token", "");
		String device_token = sharedpreferences.getString("device_token", "");
		// If any put throws JSONException, the request is never created or executed and only a
		// stack trace is printed.
		try {
			jsonobj.put("access_token", access_token);
			jsonobj.put("device_token", device_token);
			jsonobj.put("uid", uid);
			RemoveBlockRequest removeBlockRequest = new RemoveBlockRequest(context, jsonobj) {
                @Override
                protected void doMainFunction() {
                	removeBlockUser(uid, face);
                    super.doMainFunction();
                }

				@Override
				protected void doSuccessFunction(JSONObject json) throws JSONException {
					// Removes the face captured when the row was built, whatever its position now,
					// then refreshes so the remaining rows rebind to their new positions.
					arrayFace.remove(face);
					notifyDataSetChanged();
				}
            };
            // doSuccessFunction runs after this call returns, so the row stays visible until
            // success is reported.
            removeBlockRequest.execute();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	

}
