/*
 * Hosts a chat screen for the user named by the "userId" extra, handing the intent's extras, with
 * the resolved "userNick", to a ChatFragment placed in R.id.container. While alive, the activity
 * is reachable through the static instance field, which onDestroy clears. A new intent for a
 * different user finishes this screen and starts a fresh one. Back presses go to the fragment
 * first, and MainActivity is opened when this is the only activity left.
 */
package com.syvovio.activity.chat;

import android.content.Intent;
import android.os.Bundle;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.MainActivity;
import com.syvovio.mhome.R;
import com.hyphenate.util.EasyUtils;

public class ChatActivity extends DataLoadingActivity {
	public static ChatActivity instance;
	private ChatFragment chatFragment;
	String userId;
	String userNick;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		instance = this;
		userId = getIntent().getStringExtra("userId");
		// The nickname defaults to the id. For chat types 1 and 2, the "userNick" extra replaces
		// it, even when that extra is absent and yields null.
		userNick = userId;
		int chatType = getIntent().getExtras().getInt("chatType", 1);
			if (chatType == 1) {
				userNick = getIntent().getExtras().getString("userNick");
			} else if (chatType == 2) {
				userNick = getIntent().getExtras().getString("userNick");
			}
			//use chatFragment to take place of ChatActivity to handle chat page
			chatFragment = new ChatFragment();
			Bundle bdl = getIntent().getExtras();
			// The fragment receives the intent's own extras bundle, with "userNick" overwritten by
			// the resolved value.
			bdl.putString("userNick", userNick);
			chatFragment.setArguments(bdl);
			getSupportFragmentManager().beginTransaction().add(R.id.container, chatFragment).commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		String username = intent.getStringExtra("userId");
		// userId was set in onInit. A different or missing id in the new intent restarts the
		// screen instead of reusing it.
		if (userId.equals(username))
			super.onNewIntent(intent);
		else{
			finish();
			startActivity(intent);
		}

	}

	@Override
	public void onBackPressed() {
	    if(chatFragment.canGoBack()){
	    	chatFragment.onBackPressed();
	    }else{
	        chatFragment.onBackPressed();
	        if(EasyUtils.isSingleActivity(this)) {
				Intent intent = new Intent(this, MainActivity.class);
	        	startActivity(intent);
	        }
	    	
	    }
	}
}
