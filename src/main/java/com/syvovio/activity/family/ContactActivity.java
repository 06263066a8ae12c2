/*
 * Lists contacts and lets the user send each one an SMS invitation to a family. onInit builds a
 * broadcast PendingIntent for the sent-SMS action and reads the family id and type from the
 * launching intent. A contact click resolves the family id, falling back to the session's current
 * family, and opens a confirmation dialog. On confirm, a SmsSentReceiver is registered once, the
 * text goes out through SmsManager, and the row is marked invited so bindItemView draws it grey;
 * onDestroy unregisters that receiver.
 */
package com.syvovio.activity.family;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.syvovio.app.sms.receiver.SmsSentReceiver;
import cn.syvovio.chcare.core.webapi.bean.Family;

import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.activity.widget.activity.ContactListActivity;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mhome.R;

/**
 * 
 * 	发送邀请短信
 */
public class ContactActivity extends ContactListActivity {
	
	/**
	 * Broadcasts the same action the receiver in showInviteDialog filters on, so the send result
	 * reaches SmsSentReceiver.
	 */
	private PendingIntent sendPendingIntent;
	private PendingIntent deliveryPendingIntent;
	
	/**
	 * 短信广播接收
	 */
	BroadcastReceiver smsSentReceiver;
	/**
	 * 0 means the intent carried no id; onContactClick then falls back to the session's current
	 * family.
	 */
	private int familyId = 0;
	/**
	 * 0 picks sms_invite_text, any other value picks sms_invite_text2.
	 */
	private int familyType = 0;
	

	@Override
	protected void onInit(Bundle savedInstanceState) {

		super.onInit(savedInstanceState);

		// This action string must match the IntentFilter built in showInviteDialog, or the
		// receiver never hears about sends.
		Intent intent = new Intent("cn.syvovio.mhome.send_sms_send");
		sendPendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
				0, intent, 0);
		
		familyId = this.getIntent().getIntExtra("familyID", 0);
		familyType = this.getIntent().getIntExtra("familyType", 0);
		
	}

	/**
	 * Reuses convertView through its ContactViewHolder tag; status 1 shows the grey
	 * already-invited label, status 0 the invite prompt, and any other status leaves whatever text
	 * the recycled view last held.
	 */
	@Override
	protected View bindItemView(int position, View convertView,
			ContactItem item) {
		ContactViewHolder holder = null;
		if (convertView == null) {
			holder = new ContactViewHolder();
			convertView = LayoutInflater.from(ContactActivity.this).inflate(
					R.layout.item_contact, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.numberView = (TextView) convertView.findViewById(R.id.number);
			holder.inviteView = (TextView) convertView
					.findViewById(R.id.sms_invite);
			convertView.setTag(holder);
		} else {
			holder = (ContactViewHolder) convertView.getTag();
		}

		holder.nameView.setText(item.name);
		holder.numberView.setText(item.number);
		if (item.status == 1) { // 已发送短信
			holder.inviteView.setText(R.string.has_invite);
			holder.inviteView.setTextColor(getResources().getColor(
					R.color.txt_item_gray));
		} else if (item.status == 0) { // 未发送短信
			holder.inviteView.setText(R.string.sms_invite);
			holder.inviteView.setTextColor(getResources().getColor(
					R.color.title_back));
		}

		return convertView;
	}
	
	private class ContactViewHolder {
		TextView nameView;
		TextView numberView;
		TextView inviteView;
	}

	@Override
	public void onContactClick(int position, ContactItem item) {
		
		// If neither the intent nor the current family yields a positive id, the click does
		// nothing.
		if(familyId <= 0){
			Family family = UserSession.CurrentFamilyCache.getCurrentFamily();
			if(family != null && family.getID() != 0)
				familyId = family.getID();
		}
		
		if(familyId > 0)
			showInviteDialog(getAdapter().getContact(position).number, familyId, position);

	}

	/**
	 * 发送邀请短信操作
	 * @param phone
	 * @param familyId
	 * @param position
	 */
	private void showInviteDialog(final String phone, final int familyId, final int position) {
		
		final ConfirmDialog dialog = new ConfirmDialog(ContactActivity.this, R.style.appdialog);
		final String inviteText = getString(familyType == 0? R.string.sms_invite_text : R.string.sms_invite_text2, familyId, "http://dwz.cn/Arpea");
		dialog.setTitleRes(R.string.sms_invite)
			  .setMessage(R.string.sms_invite_dialog_msg)
			  .setPositiveButton(R.string.ok_queren, new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Registered only on the first confirmed send, so repeated invites share one
					// receiver.
					if (smsSentReceiver == null) {
						smsSentReceiver = new SmsSentReceiver();
						IntentFilter filter = new IntentFilter(
								"cn.syvovio.mhome.send_sms_send");
						registerReceiver(smsSentReceiver, filter);
					}
					SmsManager.getDefault().sendTextMessage(phone, null, inviteText,
							sendPendingIntent, deliveryPendingIntent);

					dialog.dismiss();
					// The row is marked invited right after handing the text to SmsManager, before
					// any send result arrives.
					getAdapter().setItemStatus(position, 1);
				}
			})
			.setNegativeButton(R.string.cancel_quxiao).show();
		
	}

	@Override
	protected void onDestroy() {
		// Unregistering a receiver that was never registered throws IllegalArgumentException,
		// hence the null check.
		if (smsSentReceiver != null) {
			unregisterReceiver(smsSentReceiver);
		}
		super.onDestroy();
	}
}
