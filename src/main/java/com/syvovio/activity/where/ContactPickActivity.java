/*
 * Returns the clicked contact's number to the caller as extra number and closes; the position is
 * not used.
 */
package com.syvovio.activity.where;

import android.content.Intent;

import com.syvovio.activity.widget.activity.ContactListActivity;

/**
 * 从通讯录选一个号码（添加功能机时），以 "number" 返回。
 */
public class ContactPickActivity extends ContactListActivity {

	@Override
	public void onContactClick(int position, ContactItem item) {
		setResult(RESULT_OK, new Intent().putExtra("number", item.number));
		finish();
	}
}
