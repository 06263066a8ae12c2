/*
 * Shows one family's conversations by hosting a FamilyConversationFragment in R.id.container. The
 * family id comes from the intent's "attr_inFamilyID" extra, or from the current cached family if
 * the extra is absent, and is passed to the fragment in its arguments.
 */
package com.syvovio.chat;

import android.os.Bundle;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.chat.FamilyConversationFragment;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mhome.R;

public class ConversationsActivity extends DataLoadingActivity {
	private FamilyConversationFragment chatFragment;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		// The fallback expression is evaluated even when the extra is present, so a current family
		// must be cached.
		int familyId = getIntent().getIntExtra(
				"attr_inFamilyID",
				UserSession.CurrentFamilyCache.getCurrentFamily().getID());
		chatFragment = new FamilyConversationFragment();
		Bundle bundle = getIntent().getExtras();
		// Writing the resolved id back lets the fragment see the fallback family too, not only an
		// id the caller sent.
		bundle.putInt("attr_inFamilyID", familyId);
		chatFragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.container, chatFragment).commit();
	}

}
