/*
 * Shows a post's text followed by its comments in one list, and lets the user add comments and,
 * when the post is their own, delete them. Each resume starts a content request whose success
 * handler rebuilds the shared comment list with the post as its first row and then starts the
 * comment request, which gets the same list and adapter. A successful send or delete ends in a
 * fresh comment fetch. Every request sends a deleted-post response to onPostDeleted, whose dialog
 * closes the screen with RESULT_OK.
 */
package com.welvavik.bloomer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.welvavik.bloomer.Class.Comment;
import com.welvavik.bloomer.activity.DefaultAuthActivity;
import com.welvavik.bloomer.adapter.ListCommentAdapter;
import com.welvavik.bloomer.request.ContentPostRequest;
import com.welvavik.bloomer.request.DeleteCommentRequest;
import com.welvavik.bloomer.request.FullCommentPictureRequest;
import com.welvavik.bloomer.request.PostCommentRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FullCommentPostActivity extends DefaultAuthActivity implements
		View.OnClickListener {
	private ListView listView;
	private ImageButton btnBack;
	private Button btnSend;
	private EditText contentComment;

	/**
	 * Backing list shared by the adapter and FullCommentPictureRequest, so it must stay the same
	 * instance; row 0 is always the post itself, rebuilt in getContentPost.
	 */
	private ArrayList<Comment> arrayComment;
	
	private ListCommentAdapter listCommentAdapter;

	private String access_token;
	private String device_token;
	String post_id;
	
	/**
	 * Read from the "my_post" extra; when true, tapping a row offers deletion, and the flag is
	 * also handed to the comment request.
	 */
	boolean my_post;
	/**
	 * The launching intent must carry extras, because they are dereferenced directly; a missing
	 * "post_id" key leaves post_id null.
	 */
	Bundle b;
	SharedPreferences sharedpreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_full_comment_post);

		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		// Keeps the keyboard hidden on entry so the list is visible rather than the input box.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		sharedpreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		this.getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM);

		this.getSupportActionBar().setCustomView(
				R.layout.action_bar_comment);

		View actionBarView = this.getSupportActionBar().getCustomView();

		this.findViewActionBar(actionBarView);

		// findView
		listView = (ListView) this.findViewById(R.id.listView);

		// Created before the adapter so the adapter and every later request share this one list.
		arrayComment = new ArrayList<Comment>();

		listCommentAdapter = new ListCommentAdapter(FullCommentPostActivity.this,
				R.layout.item_comment_detait_picture, arrayComment);

		listView.setAdapter(listCommentAdapter);
		
		// send comment
		btnSend = (Button) this.findViewById(R.id.btnSend);
		btnSend.setOnClickListener(this);
		contentComment = (EditText) this.findViewById(R.id.contentComment);
		
		b = this.getIntent().getExtras();
		post_id = b.getString("post_id");
		
		my_post=  b.getBoolean("my_post");
		
		// The delete listener is registered only for the owner's post, so other users' taps do
		// nothing.
		if (my_post){
		// delete comment
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0,
					final View v, final int position, long arg3) {				
						// The post row built in getContentPost never has a comment id set, so this
						// check keeps any row with a null id out of the delete dialog.
						String comment_id = arrayComment.get(position).getCommentId();
						if (comment_id!=null){
							deleteCommentOfPost(comment_id);
						}
			}
		});
		}
		

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the right-slide exit, mirroring the left-slide entry set in onCreate.
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	private void findViewActionBar(View actionBarView) {
		// back
		btnBack = (ImageButton) actionBarView.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FullCommentPostActivity.this.finish();
				FullCommentPostActivity.this.overridePendingTransition(

				R.anim.trans_right_in, R.anim.trans_right_out);

			}

		});

	}
	
	
	@Override
	protected void onResume() {
		// Loading on every resume rather than once in onCreate refreshes the post and comments
		// whenever the screen comes back.
		getContentPost();
		super.onResume();
	}
	
	
	
	/******************** Load post ******************/
	
	
	private void getContentPost() {
		ContentPostRequest contentPostRequest = new ContentPostRequest(FullCommentPostActivity.this,post_id) {
			
				@Override
			protected void doMainFunction() {
				// Builds and runs a brand-new request for the same post before the base behaviour
				// runs.
				getContentPost();
				super.doMainFunction();
			}
				@Override
				protected void doSuccessFunction(JSONObject json) throws JSONException {
					// Clearing first stops repeated resumes from stacking duplicate rows.
					arrayComment.clear();
					JSONObject post = json.getJSONObject("post");
					JSONObject account = post.getJSONObject("account");
					Comment cm = new Comment();
					cm.setName(account.getString("screen_name"));
					cm.setContent(post.getString("content_post"));
					cm.setAvatar(account.getString("avatar"));
					cm.setMyPost(false);
					arrayComment.add(cm);
					listCommentAdapter.notifyDataSetChanged();
					// Comments are fetched only after the post row is in place, so they always
					// follow it in the list.
					getComment();
				}
				
				@Override
				protected void doOnPostDeleted(String msg) {
					onPostDeleted(msg);
				}
		};
		contentPostRequest.execute();
	}

	
	
	
	
	
	
	/**
	 * Shared refresh used after loading the post, after sending and after deleting; the request
	 * receives the list, adapter, post id and ownership flag.
	 */
	protected void getComment() {
		FullCommentPictureRequest commentPictureRequest = new FullCommentPictureRequest(
				FullCommentPostActivity.this, arrayComment,
				listCommentAdapter, post_id, my_post) {
			@Override
			protected void doMainFunction() {
					getComment();
				super.doMainFunction();
			}

			@Override
			protected void doOnPostDeleted(String msg) {
				onPostDeleted(msg);
			}

		};
		commentPictureRequest.execute();
	}

	
	
	
	/********** Delete comment **************/
	
	protected void deleteCommentOfPost(final String comment_id) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Delete Comment");
		// set dialog message
		alertDialogBuilder
				.setMessage("Are you sure you want to delete this comment ?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						 // The network request is only built once the user confirms.
						 DeleteCommentRequest deleteCommentRequest=new  DeleteCommentRequest(FullCommentPostActivity.this, post_id,comment_id) {
							 @Override
							protected void doMainFunction() {
								// Calling deleteCommentOfPost again shows the confirmation dialog
								// again instead of deleting straight away.
								deleteCommentOfPost(comment_id);
								 super.doMainFunction();
							}
							 
							 @Override
							protected void doSuccessFunction(JSONObject json)
									throws JSONException {
								// Only the comments are reloaded; the post row at index 0 stays as
								// it is.
								getComment();
							}
							 
							 @Override
							protected void doOnPostDeleted(String msg) {
								onPostDeleted(msg);
							}
								 
						};
						deleteCommentRequest.execute();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// if this button is clicked, just close
						// the dialog box and do nothing
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/******** Button click event	************/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSend:
			comment();
			break;
		default:
			break;
		}

	}
	
	/************* Comment *************/
	private void comment() {

		String comment = contentComment.getText().toString();
		// Only a zero-length box is rejected; for example "  " has length 2 and is sent.
		if (comment.length() <= 0) {
			Toast.makeText(getBaseContext(), "Please input comment",
					Toast.LENGTH_SHORT).show();
		} else {
			// create jsonobj send to server
			JSONObject jsonobj = new JSONObject();
			// Tokens are read at send time; a missing key gives an empty string.
			access_token = sharedpreferences.getString("access_token", "");
			device_token = sharedpreferences.getString("device_token", "");
			try {
				jsonobj.put("access_token", access_token);
				jsonobj.put("device_token", device_token);
				jsonobj.put("post_id", post_id);
				jsonobj.put("__content", comment);
				// Milliseconds are divided down to whole seconds, so 1,700,000,000,123 ms becomes
				// 1,700,000,000.
				jsonobj.put("__time_comment",
						(int) (System.currentTimeMillis() / 1000));
				PostCommentRequest postCommentRequest = new PostCommentRequest(
						FullCommentPostActivity.this, jsonobj) {
					@Override
					protected void doMainFunction() {
						// The box was emptied when the comment was sent; the retry sends it again.
						contentComment.setText(comment);
						comment();
						super.doMainFunction();
					}

					@Override
					protected void doSuccessFunction(JSONObject json) throws JSONException {
						getComment();
						// The comment reload starts before the base success handling runs.
						super.doSuccessFunction(json);
					}
					
					@Override
					protected void doOnPostDeleted(String msg) {
						onPostDeleted(msg);
					}
				};
				postCommentRequest.execute();

			} catch (JSONException e) {
				// A JSON build failure is only logged, and nothing is sent.
				e.printStackTrace();
			}

		}
		// Runs on both branches, so the box is emptied after a send and also after the empty-input
		// toast.
		contentComment.setText(null);

	}
	
	
	
	
	
	///////// dialog post have been deleted
	protected void onPostDeleted(String msg) {
		// Shown for any request that reports the post as deleted; it cannot be cancelled, and its
		// only button finishes with RESULT_OK so the calling screen can react.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Error");
		// set dialog message
		alertDialogBuilder.setMessage(
				msg)
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent returnIntent = new Intent();
						setResult(RESULT_OK, returnIntent);
						finish();
						overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
}
