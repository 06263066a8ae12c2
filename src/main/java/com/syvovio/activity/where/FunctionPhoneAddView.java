/*
 * Shows an add button that opens a full-screen popup where the user types or picks a phone number,
 * then sends a fixed text message to it by SMS. setActivity must be called after construction: it
 * wires the add button and supplies the GoWhereActivity used to anchor the popup and to launch the
 * contact picker. The first send registers a sent-status broadcast receiver, and detaching the
 * view from its window unregisters it. A number chosen elsewhere is written back into the field
 * through setPhoneNumber.
 */
package com.syvovio.activity.where;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.syvovio.app.sms.receiver.SmsSentReceiver;

import com.syvovio.activity.util.ToastUtil;
import com.syvovio.common.Logger;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FunctionPhoneAddView extends LinearLayout implements
        View.OnClickListener {

    private EditText phoneEdit;
    private TextView contactsView;
    private GoWhereActivity activity;
    private Context context;

    /**
     * Not assigned in this class; setActivity dereferences it, so it must already be populated
     * when that call is made.
     */
    @ViewInject(id = R.id.btn_add_device)
    private Button btn_add_device;

    /**
     * Replaced on each showAddDialog call; the close button, the back key and the send button each
     * dismiss it.
     */
    private PopupWindow popupWindow;

    /**
     * Non-null only between the first send and detachment, which keeps the receiver from being
     * registered more than once.
     */
    private SmsSentReceiver smsSentReceiver;

    public FunctionPhoneAddView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates add_function_phone with this layout as its root; a failure is only printed,
        // which leaves the view empty.
        try {
            this.context = context;
            LayoutInflater.from(context).inflate(R.layout.add_function_phone,
                    this, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Must run before any click can reach onClick, because until then the add button has no
     * listener and activity is null.
     */
    public void setActivity(GoWhereActivity activity) {

        this.activity = activity;
        btn_add_device.setOnClickListener(this);
    }

    private void showAddDialog() {
        try {
            // The dialog view is inflated without a parent, and every button in it except close
            // routes back to this class's onClick.
            View view = LayoutInflater.from(getContext()).inflate(
                    R.layout.dialog_add_device, null);
            view.findViewById(R.id.btn_close_addDialog).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (popupWindow != null) {
                                popupWindow.dismiss();
                            }

                        }
                    });
            phoneEdit = (EditText) view.findViewById(R.id.edit_device_telenumber);
            phoneEdit.setOnClickListener(this);
            contactsView = (TextView) view.findViewById(R.id.btn_contacts);
            contactsView.setOnClickListener(this);
            ((Button) view.findViewById(R.id.btn_send_message)).setOnClickListener(this);
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The popup is full-screen and focusable so it receives key input, which lets the
            // listener below see KEYCODE_BACK; it is centred on the activity's parent view,
            // shifted 20 px down.
            popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            popupWindow.setFocusable(true);
            popupWindow.showAtLocation((View) activity.findViewById(R.id.parent),
                    Gravity.CENTER, 0, 20);
            popupWindow.update();
            view.setOnKeyListener(new View.OnKeyListener() {
                // 监听返回键
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        popupWindow.dismiss();
                    }
                    // Returning false leaves the back key unconsumed after the dismissal.
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    @Override
    public void onClick(View view) {
        // One listener serves the inline add button and the dialog buttons, told apart by view id.
        switch (view.getId()) {
            case R.id.btn_add_device:
                showAddDialog();
                break;
            case R.id.btn_contacts:
                getContacts();

                break;
            // The popup closes whether or not a send was attempted; an invalid number only shows
            // the send-failed toast.
            case R.id.btn_send_message:
                if (isInputValid()) {
                    sendSms();
                } else {
                    ToastUtil.show(R.string.send_failed);
                }
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                break;
            default:
        }
    }

    private void getContacts() {
        try {
            Intent intent = new Intent(getContext(),
                    ContactPickActivity.class);
            // The picked number is not read here; setPhoneNumber is the way to put a number into
            // the field.
            activity.launchForResult(intent, 10811);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 短信发出参数验证，手机号等等
    private boolean isInputValid() {
        return isValidPhone(phoneEdit.getText().toString());
    }

    public boolean isValidPhone(String strPhone) {
        // Accepts exactly 11 digits starting with 13, 15 or 18, so "13812345678" matches, while
        // "14812345678", a 12-digit string, spaces or a leading + all fail.
        String regex = "^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$";
        Pattern p = Pattern.compile(regex);
        Matcher matcher = p.matcher(strPhone);
        return matcher.matches();
    }

    // 发送短信
    private void sendSms() {
        try {
            String SEND_SMS_ACTION = "cn.syvovio.mhome.send_sms_send";
            IntentFilter filter = new IntentFilter(SEND_SMS_ACTION);
            // The receiver is registered on the view's context, and only on the first send.
            if (smsSentReceiver == null) {
                SmsSentReceiver receiver = new SmsSentReceiver();
                context.registerReceiver(receiver, filter);
                smsSentReceiver = receiver;
            }
            Intent sentPI = new Intent(SEND_SMS_ACTION);
            // Every send uses the same action and request code 0, so each one gets an equal
            // PendingIntent, and the registered receiver gets the sent status.
            PendingIntent pi = PendingIntent.getBroadcast(activity
                    .getApplicationContext(), 0, sentPI, 0);
            String phoneNumber = phoneEdit.getText().toString();
            SmsManager smsManager = SmsManager.getDefault();
            // The body is the bd string resource; no delivery intent is passed, so only the sent
            // status is reported.
            smsManager.sendTextMessage(phoneNumber, null, getResources()
                    .getString(R.string.bd), pi, null);

        } catch (Exception e) {
            // Failures are logged and the user is told the send failed.
            Logger.logError("FunctionPhoneAddView", e);
            ToastUtil.show(R.string.send_failed);
        }
    }

    // 填入号码并校验格式
    public boolean setPhoneNumber(String number) {
        // Returns true only when the number is non-null and passes isValidPhone; an invalid number
        // still stays in the field.
        if (number != null) {
            phoneEdit.setText(number);
            if (isInputValid()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Matches the single registration in sendSms; clearing the field lets a later send
        // register again.
        if (smsSentReceiver != null) {
            context.unregisterReceiver(smsSentReceiver);
            smsSentReceiver = null;
        }
    }

}
