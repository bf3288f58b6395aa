/*
 * Shows the user's block list inside an authenticated activity. onCreate builds an empty list and
 * binds it to the adapter, then each onResume starts a BlockUserRequest that receives that same
 * list and adapter, so the request and the ListView share one list.
 */
package com.welvavik.bloomer;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.activity.DefaultAuthActivity;
import com.welvavik.bloomer.adapter.ListUserBlockAdapter;
import com.welvavik.bloomer.request.BlockUserRequest;

import java.util.ArrayList;

public class BlockListActivity extends DefaultAuthActivity{

    private ListView listView;

    private ListUserBlockAdapter listUserAdapter;
    private ArrayList<Face> arrayFace;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_block_list);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        getSupportActionBar().setCustomView(R.layout.action_bar_list_block);

        listView = (ListView) findViewById(R.id.listView);

        // This one list instance is shared by the adapter and every request; replacing it would
        // detach them.
        arrayFace = new ArrayList<Face>();
        listUserAdapter = new ListUserBlockAdapter(BlockListActivity.this,
                R.layout.item_list_search_user_block, arrayFace);
        listView.setAdapter(listUserAdapter);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the first after onCreate, so the adapter already exists
        // here.
        getBlockList();
        super.onResume();
    }

    private void getBlockList(){
        BlockUserRequest blockUserRequest = new BlockUserRequest(BlockListActivity.this, arrayFace, listUserAdapter){
            @Override
            protected void doMainFunction() {
                // Each time the request calls doMainFunction, a new request starts before the
                // inherited handling runs.
                BlockListActivity.this.getBlockList();
                super.doMainFunction();
            }
        };
        // The request is started with an empty argument array.
        blockUserRequest.execute(new String[0]);
    }


}
