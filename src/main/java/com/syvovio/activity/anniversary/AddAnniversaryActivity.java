/*
 * Screen for creating or editing one family anniversary, where the intent extra "type" selects add
 * (11) or modify (10). Fields are seeded from the intent, from the cached member birthday, or from
 * a passed FamilyDateView. The date, remind-time and icon pickers report through one shared
 * AnniversaryHandler, and the remind-day popup reports through onDaysSelected; each updates a
 * field and refreshes its button text. Pressing done validates the name and date, packs the state
 * into a new FamilyDateView, and returns it as RESULT_OK only when adding or when isDateChanged
 * finds a difference. Remind days are held as option indices and converted to and from a
 * "|"-joined day-count string by formatRemindDays and parseRemindDays.
 */
package com.syvovio.activity.anniversary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.syvovio.chcare.core.webapi.bean.FamilyDateView;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.DateUtils2;
import com.syvovio.activity.util.DisplayUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.IconPickerDialog;
import com.syvovio.activity.widget.InputTextWatcher;
import com.syvovio.activity.widget.other.datepicker.DatePickerDialog2;
import com.syvovio.activity.widget.other.datepicker.SinglePickerPopup;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class AddAnniversaryActivity extends DataLoadingActivity implements View.OnClickListener, RemindDayPopup.DaySelectionListener {
    @ViewInject(id = R.id.title_layt)
    private ActivityHeaderLayout titleLayout;

    @ViewInject(id = R.id.edit_name)
    private EditText mEditName;
    @ViewInject(id = R.id.btn_time)
    private Button mBtnTime;
    @ViewInject(id = R.id.btn_remind_day)
    private Button mBtnRemindDay;
    @ViewInject(id = R.id.btn_remind_time)
    private Button mBtnRemindTime;
    @ViewInject(id = R.id.img_icon)
    private ImageView mImgIcon;

    /**
     * These day counts are what is written into the period string, and REMIND_ON_DAY (0) stands
     * for the day itself.
     */
    private final int REMIND_ONE_DAY = 1;
    private final int REMIND_THREE_DAYS = 3;
    private final int REMIND_SEVEN_DAYS = 7;
    private final int REMIND_FIFTEEN_DAYS = 15;
    private final int REMIND_ON_DAY = 0;
    /**
     * This is an index into the remind_time string array, used when no remind time is stored.
     */
    private final int DEFAULT_REMIND_TIME = 10;
    /**
     * Passed to the icon picker as its request code and matched again as msg.what in
     * AnniversaryHandler.
     */
    private final int ICON_PICKER_REQUEST = 10942;
    /**
     * The order matters, because iconIndex indexes this array and the last entry is the default
     * icon for annoType 2.
     */
    public static final Integer[] ICON_RES_IDS = {R.drawable.baby_icon,
                                                  R.drawable.dating_icon,
                                                  R.drawable.note_icon,
                                                  R.drawable.dinner_icon,
                                                  R.drawable.pregnancy_icon,
                                                  R.drawable.travel_icon,
                                                  R.drawable.car_icon,
                                                  R.drawable.other_icon};

    private AnniversaryHandler messageHandler;
    private IconPickerDialog iconPicker;
    private SinglePickerPopup remindTimeDialog;
    private RemindDayPopup remindDayDialog;
    private DatePickerDialog2 datePicker;
    private String[] remindDayOptions;
    /**
     * Filled by updateRemindTimeText, and read by the remind-time popup to preselect the current
     * choice, so that method must run first.
     */
    private String[] remindTimeOptions;
    private String[] iconNames;

    private int userId = -1;
    private int remindTimeIndex = DEFAULT_REMIND_TIME;
    /**
     * Holds indices into remindDayOptions, not day counts; the initial 0 selects option 0, the
     * one-day-ahead label.
     */
    private int[] remindDays = {REMIND_ON_DAY};
    // 100 means no icon chosen yet
    private byte iconIndex = 100;
    /**
     * Type 0 seeds the date from the member's birthday, types 0 and 1 lock a passed name, and type
     * 2 shows the icon row and makes a name change count in isDateChanged.
     */
    private byte annoType = 0;
    private boolean lunar = false;

    private Date date;
    private Bundle args;

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);

        args = getIntent().getExtras();
        int type = args.getInt("type");

        // 11: add a new anniversary, 10: modify an existing one
        if(type == 11) {
            titleLayout.getmTitleView().setText(R.string.add_anniversary);

            userId = args.getInt("userID");
            annoType = (byte) args.getInt("anniType");

            // For type 0 the date starts from the member's birthday in the current family cache,
            // but only when that member and its user info exist.
            if(annoType == 0) {
                FamilyMemberInfo memberInfo = UserSession.CurrentFamilyCache.getMemberInfo(UserSession.CurrentFamilyCache.getCurrentFamily().getID(), userId);
                if(memberInfo != null && memberInfo.getUserInfo() != null) {
                    date = memberInfo.getUserInfo().getBirthDay();
                    updateDateText();
                }
            }

        } else if(type == 10) {
            titleLayout.getmTitleView().setText(R.string.modify_anniversary);

            FamilyDateView dateView = (FamilyDateView) args.getSerializable("dateView");
            if(dateView != null) {
                date = dateView.getDate();
                userId = dateView.getUID();
                annoType = dateView.getType();
                iconIndex = dateView.getIcon();
                lunar = dateView.isIsLunar();
                // A missing period means no reminder, so only index 5, the don't-remind option, is
                // selected.
                if(dateView.getPeriod() == null){
                    remindDays = new int[]{5};
                } else {
                    parseRemindDays(dateView.getPeriod());
                }
                // A null remind time falls back to the default index.
                remindTimeIndex = (dateView.getOffset2() == null) ? DEFAULT_REMIND_TIME : dateView.getOffset2();
            }
        }


        // This array must be filled before initViews, whose updateRemindDayText indexes it with
        // remindDays. Its entry order is the index scheme that formatRemindDays and
        // parseRemindDays rely on.
        remindDayOptions = new String[6];
        remindDayOptions[0] = getResources().getString(R.string.in_advance_several_day, 1);
        remindDayOptions[1] = getResources().getString(R.string.in_advance_several_day, 3);
        remindDayOptions[2] = getResources().getString(R.string.in_advance_several_day, 7);
        remindDayOptions[3] = getResources().getString(R.string.in_advance_several_day, 15);
        remindDayOptions[4]= getResources().getString(R.string.remind_right_day);
        remindDayOptions[5]= getResources().getString(R.string.dont_remind);

        iconNames = getResources().getStringArray(R.array.anni_icon_string);

        initViews();
    }

    private void initViews() {
        mEditName.addTextChangedListener(new InputTextWatcher(mEditName, AddAnniversaryActivity.this));

        // A name passed in the intent is shown, and for annoType 0 and 1 it cannot be edited.
        String name = args.getString("name");
        if(name != null) {
            mEditName.setText(name);
            if(annoType == 0
                    || annoType == 1) {
                mEditName.setEnabled(false);
            }

        }

        updateDateText();
        updateRemindDayText();
        updateRemindTimeText();

        mBtnTime.setOnClickListener(this);
        mBtnRemindDay.setOnClickListener(this);
        mBtnRemindTime.setOnClickListener(this);

        if(annoType == 2) {
            // The value 100 means no icon was stored, so a type 2 anniversary falls back to the
            // last icon.
            if(iconIndex == 100)
                iconIndex = (byte)(ICON_RES_IDS.length - 1);
            updateIconView();
            findViewById(R.id.ll_icon).setOnClickListener(this);
        } else {
            findViewById(R.id.ll_icon).setVisibility(View.GONE);
        }
        titleLayout.getmBtnBack().setOnClickListener(this);
        titleLayout.getmBtnRt().setOnClickListener(this);

        titleLayout.getmBtnRt().setWidth(DisplayUtil.dpToPx(this, 60.0F));
        titleLayout.getmBtnRt().setText(R.string.done);
        titleLayout.getmBtnRt().setVisibility(View.VISIBLE);
        titleLayout.getmBtnRt().setTextColor(getResources().getColorStateList(R.color.button_text));
    }

    private void updateDateText() {
        if(date != null) {
            // Solar dates are shown with the yyyy-MM-dd pattern, while lunar ones use the lunar
            // text from DateUtils2.
            if(lunar) {
                mBtnTime.setText(DateUtils2.toLunarString(date));
            } else {
                SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                mBtnTime.setText(formater.format(date));
            }
        }
    }

    private void updateRemindDayText() {
        String str = "";
        // Joins the labels of the selected options with commas. For example, remindDays {0, 2}
        // gives the one-day label, a comma, then the seven-day label.
        for(int i = 0; i < remindDays.length; i++) {
            str += remindDayOptions[remindDays[i]];
            if(i < remindDays.length - 1) {
                str += ",";
            }
        }
        mBtnRemindDay.setText(str);
        Logger.logError(this, "setRemindDay");
    }

    private void updateRemindTimeText() {
        // Reloads the array on every call, which also sets remindTimeOptions for the remind-time
        // popup.
        remindTimeOptions = getResources().getStringArray(R.array.remind_time);
        mBtnRemindTime.setText(remindTimeOptions[remindTimeIndex]);
        Logger.logError(this, "setRemindTime");
    }

    private void updateIconView() {
        // Values outside the array, such as the 100 marker, leave the image unchanged.
        if(iconIndex >= 0 && iconIndex < ICON_RES_IDS.length)
            mImgIcon.setImageResource(ICON_RES_IDS[iconIndex]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back closes the screen without setting a result.
            case R.id.header_btnback: {
                finish();
            }
            break;
            case R.id.header_btnrt: {
                String name = mEditName.getText().toString().trim();
                // The name is checked after trimming, so a name of only spaces is rejected.
                if(name == null || name.length() == 0) {
                    Toast.makeText(AddAnniversaryActivity.this, R.string.toast_add_anni_1, Toast.LENGTH_SHORT).show();
                    return;
                }

                if(date == null) {
                    Toast.makeText(AddAnniversaryActivity.this, R.string.toast_add_anni_2, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Every field comes from the current screen state. A null period (don't remind)
                // forces a null remind time; otherwise the remind-time index is stored.
                FamilyDateView dateView = new FamilyDateView();
                try {
                    dateView.setName(name);
                    dateView.setDate(date);
                    dateView.setIsLunar(lunar);
                    dateView.setPeriod(formatRemindDays(remindDays));
                    if(dateView.getPeriod() == null) {
                        dateView.setOffset2(null);
                    } else {
                        dateView.setOffset2(remindTimeIndex);
                    }
                    dateView.setIcon(iconIndex);
                    dateView.setUID(userId);
                    dateView.setFID(UserSession.CurrentFamilyCache.getCurrentFamily().getID());
                    dateView.setType(annoType);
                    // When modifying, the new view carries the ID of the view passed in.
                    if(args.getInt("type") == 10) {
                        FamilyDateView oldDateView = (FamilyDateView) args.getSerializable("dateView");
                        dateView.setID(oldDateView.getID());;
                    }

                    // An unchanged edit sets no result, so the caller sees the default
                    // RESULT_CANCELED. An exception while building also skips the result, and the
                    // screen still finishes.
                    if(args.getInt("type") == 11 || isDateChanged(dateView)) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("dateView", dateView);
                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

                finish();
            }
            break;
            case R.id.btn_time: {
                hideKeyboard(v);
                // Closes an open remind-time popup before the date picker is shown.
                if(remindTimeDialog != null && remindTimeDialog.isShowing()) {
                    remindTimeDialog.dismiss();
                }

                // The picker is built once and seeded with date and lunar only at that point;
                // later opens show the picker's own kept state.
                if (datePicker == null) {
                    if (messageHandler == null) messageHandler = new AnniversaryHandler();
                    datePicker = new DatePickerDialog2(this, messageHandler, null, null, null, 1);
                    if (date != null) datePicker.setDate(date);
                    datePicker.setShowLunarOption(true);
                    datePicker.setLunar(lunar);
                }
                datePicker.show();
            }
            break;
            case R.id.btn_remind_day: {
                hideKeyboard(v);
                if(remindDayDialog == null) {
                    remindDayDialog = new RemindDayPopup(this);
                }

                // Reloaded with the current remindDays on every open, so the popup always shows
                // the latest selection.
                remindDayDialog.setData(remindDayOptions, remindDays, 5);
                remindDayDialog.setChoiceMode(false, true);
                remindDayDialog.setTitle(getResources().getString(R.string.remind_time_limit));
                remindDayDialog.setListener(this);
                remindDayDialog.show();
            }
            break;
            case R.id.btn_remind_time: {
                hideKeyboard(v);
                // Built once, so its preselected entry comes from remindTimeIndex at creation
                // time.
                if(remindTimeDialog == null) {
                    if (messageHandler == null) messageHandler = new AnniversaryHandler();
                    remindTimeDialog = new SinglePickerPopup(this, messageHandler);
                    remindTimeDialog.setData(getResources().getStringArray(R.array.remind_time), remindTimeOptions[remindTimeIndex]);
                }
                remindTimeDialog.showPopup();
            }
            break;
            case R.id.ll_icon: {
                if(iconPicker == null) {
                    if(messageHandler == null) messageHandler = new AnniversaryHandler();
                    iconPicker = new IconPickerDialog(this, messageHandler);
                }
                iconPicker.setData("提醒图标", ICON_PICKER_REQUEST, iconNames, ICON_RES_IDS);
                iconPicker.show();
            }
            break;
            default:
                break;
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Compares the new view field by field with the one passed in for modify. The name counts only
     * when the old type is 2, followed by date, lunar flag, period, remind time and icon. The
     * first difference found returns true.
     */
    private boolean isDateChanged(FamilyDateView dateView) {
        FamilyDateView oldDateView = (FamilyDateView) args.getSerializable("dateView");
        if(oldDateView.getType() == 2 && !oldDateView.getName().equals(dateView.getName())) {
           return true;
        }
        if(!oldDateView.getDate().equals(dateView.getDate())
                || (oldDateView.isIsLunar() && !dateView.isIsLunar())
                || (!oldDateView.isIsLunar() && dateView.isIsLunar())) {
            return true;
        }
        // Null-aware in both directions: an old "1|7" against a new null is caught by the first
        // half, and an old null against a new "3" by the second. Two nulls count as equal.
        if((oldDateView.getPeriod() != null && !oldDateView.getPeriod().equals(dateView.getPeriod()))
                || (dateView.getPeriod() != null && !dateView.getPeriod().equals(oldDateView.getPeriod()))) {
            return true;
        }
        Integer oldOffset = oldDateView.getOffset2();
        Integer newOffset = dateView.getOffset2();
        // A null remind time equals only another null.
        if(oldOffset == null ? newOffset != null : !oldOffset.equals(newOffset)) {
            return true;
        }
        if(oldDateView.getIcon() != dateView.getIcon()) {
            return true;
        }
        return false;
    }

    @Override
    public void onDaysSelected(ArrayList<Integer> days) {
        remindDays = new int[days.size()];
        for(int i = 0; i < days.size(); i++) {
            remindDays[i] = days.get(i);
        }
        updateRemindDayText();
    }

    private class AnniversaryHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Logger.logError(this, "msg.what " + msg.what);
            switch (msg.what) {
                // date picked
                case 101:
                    if (msg.obj != null) {
                        date = (Date) msg.obj;
                        // The text is built with the current lunar flag, so a lunar change (102)
                        // shows up only on the next date message.
                        updateDateText();
                    }
                    break;
                // lunar switch changed
                case 102:
                    if (msg.obj != null) {
                        // Only stores the flag; the date text is not redrawn here.
                        lunar = (Boolean) msg.obj;
                    }
                    break;
                // remind time picked
                case 109: {

                    // The remind-time popup sends a map whose "index" entry is the chosen position
                    // in remind_time.
                    Map<String, Object> data = (Map<String, Object>) msg.obj;
                    remindTimeIndex = (Integer) data.get("index");
                    updateRemindTimeText();
                }
                break;

                case ICON_PICKER_REQUEST: {
                    // arg1 carries the picked icon position, and values outside ICON_RES_IDS are
                    // ignored.
                    if(msg.arg1 >= 0 && msg.arg1 < ICON_RES_IDS.length) {
                        iconIndex = (byte) msg.arg1;
                        updateIconView();
                    }
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Turns a stored "|"-joined day string into option indices: 1, 3, 7 and 15 map to 0 to 3, and
     * 0 maps to 4. The first loop counts the non-empty pieces to size the array, and the second
     * skips empty pieces, so "|3|" gives {1}. A non-numeric piece throws NumberFormatException,
     * and any other number leaves its slot at 0.
     */
    private void parseRemindDays(String period) {
        String[] split = period.split("\\|");
        int len = 0;
        for(int i = 0; i < split.length; i++){
            if(split[i].length() != 0) {
                len++;
            }
        }
        remindDays = new int[len];
        int j = 0;
        for(int i = 0; i < split.length; i++){

            if(split[i].length() == 0) continue;

            switch (Integer.parseInt(split[i])) {
                case 0:  remindDays[j] = 4;
                    break;
                case 1:  remindDays[j] = 0;
                    break;
                case 3:  remindDays[j] = 1;
                    break;
                case 7:  remindDays[j] = 2;
                    break;
                case 15: remindDays[j] = 3;
                    break;
            }
            j++;
        }
    }

    /**
     * Reverse of parseRemindDays: indices 0 to 4 become 1, 3, 7, 15 and 0 joined with "|", so {0,
     * 2} gives "1|7" and an empty array gives "". Index 5 sets the result to null at once,
     * discarding anything already built, and onClick then stores a null remind time.
     */
    private String formatRemindDays(int[] remindDays) {
        String str = "";
        for(int i = 0; i < remindDays.length; i++){
            switch (remindDays[i]) {
                case 0:
                    str += str.length() == 0 ? String.valueOf(REMIND_ONE_DAY) : "|" + String.valueOf(REMIND_ONE_DAY);
                    break;
                case 1:
                    str += str.length() == 0 ? String.valueOf(REMIND_THREE_DAYS) : "|" + String.valueOf(REMIND_THREE_DAYS);
                    break;
                case 2:
                    str += str.length() == 0 ? String.valueOf(REMIND_SEVEN_DAYS) : "|" + String.valueOf(REMIND_SEVEN_DAYS);
                    break;
                case 3:
                    str += str.length() == 0 ? String.valueOf(REMIND_FIFTEEN_DAYS) : "|" + String.valueOf(REMIND_FIFTEEN_DAYS);
                    break;
                case 4:
                    str += str.length() == 0 ? String.valueOf(REMIND_ON_DAY) : "|" + String.valueOf(REMIND_ON_DAY);
                    break;
                case 5:
                    str = null;
                    break;
            }

            if(str == null) {
                break;
            }
        }
        return str;
    }
}
