/*
 * Builds an input bar in code. It has an edit row, a function row whose first button toggles an
 * emoticon pager, and that pager below them, sized from the stored keyboard height. Button taps go
 * to OnKeyBoardBarViewListener and function items go to FunctionBarListener. Pager and keyboard
 * state changes from its own buttons, touches and hideAutoView are reported to both through
 * notifyState. Emoticon pages come from setBuilder and write into the current edit box, either the
 * built-in one or one passed to setEditText. onFinishInflate attaches the rows and the pager, so
 * they appear only when the view is inflated from a layout.
 */
package com.syvovio.activity.widget.input;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.syvovio.chcare.core.webapi.bean.EmoticonBean;
import cn.syvovio.chcare.core.webapi.bean.EmoticonSetBean;

import com.syvovio.activity.util.DisplayUtil;
import com.syvovio.activity.widget.input.emoticon.EmoticonSetList;
import com.syvovio.activity.widget.input.utils.ImageLoader;
import com.syvovio.activity.widget.input.utils.KeyboardUtils;
import com.syvovio.mhome.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情键盘栏：输入行（输入框、图片、视频、发送键）、功能行（表情键和 addFunctionItem 加的键）和
 * 其下的表情面板（getFootFuncLayout）。布局里写在它里面的视图排在这几行之上。setEditText 给了
 * 外部输入框时不显示输入行，表情输入到那个框里。
 * 状态变化以 (状态, 高度) 通知：KEYBOARD_STATE_BOTH 软键盘弹出（高度不知，-1），
 * KEYBOARD_STATE_FUNC 表情面板打开（面板高度），KEYBOARD_STATE_NONE 都收起（0）。
 */
public class KeyBoardEmoBar extends LinearLayout {
	public static final int KEYBOARD_STATE_NONE = 100;
	public static final int KEYBOARD_STATE_FUNC = 102;
	public static final int KEYBOARD_STATE_BOTH = 103;

	private final LinearLayout barLayout;
	private final LinearLayout chatRow;
	private final KeyBoardEditText chatEdit;
	private final Button multimediaButton;
	private final Button videoButton;
	private final FunctionBar functionBar;
	private final Button faceButton;
	private final ViewPager footFuncLayout;
	/**
	 * The pixel height of the emoticon pager, converted from the stored keyboard height in dp;
	 * cell heights divide it by the row count.
	 */
	private final int footHeight;
	/**
	 * The box that emoticons go into and that the keyboard hides from; it starts as the built-in
	 * box and setEditText replaces it.
	 */
	private KeyBoardEditText editText;
	private FunctionBarListener functionBarListener;
	private OnKeyBoardBarViewListener barViewListener;
	private AutoViewHideListener autoViewHideListener;

	public KeyBoardEmoBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		chatEdit = new KeyBoardEditText(context, null);
		editText = chatEdit;
		multimediaButton = addButton(context, R.string.emo_bar_multimedia);
		videoButton = addButton(context, R.string.emo_bar_video);
		Button sendButton = addButton(context, R.string.send);
		chatRow = new LinearLayout(context);
		// A zero width with weight 1 lets the edit box take whatever width the three buttons
		// leave.
		chatRow.addView(chatEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		chatRow.addView(multimediaButton);
		chatRow.addView(videoButton);
		chatRow.addView(sendButton);
		functionBar = new FunctionBar(context);
		faceButton = addButton(context, R.string.emo_bar_face);
		faceButton.setBackgroundResource(R.drawable.keyboard_emo_btn_normal);
		functionBar.addView(faceButton);
		barLayout = new LinearLayout(context);
		barLayout.setOrientation(VERTICAL);
		barLayout.addView(chatRow);
		barLayout.addView(functionBar);
		footFuncLayout = new ViewPager(context);
		footFuncLayout.setVisibility(GONE);
		footHeight = DisplayUtil.dpToPx(context, KeyboardUtils.getKeyboardHeight(context));

		// One listener serves all four buttons. The face button works with no listener set, while
		// the others do nothing until setOnKeyBoardBarViewListener is called.
		OnClickListener clicks = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == faceButton) {
					toggleFootFunc();
				} else if (barViewListener == null) {
					return;
				} else if (v == multimediaButton) {
					barViewListener.onMultimediaBtnClick();
				} else if (v == videoButton) {
					barViewListener.onVideoBtnClick();
				} else {
					// The send button is the only other view using this listener, so the last
					// branch is its case; it sends the built-in box's text, not that of an
					// external box.
					barViewListener.onSendBtnClick(chatEdit.getText().toString());
				}
			}
		};
		faceButton.setOnClickListener(clicks);
		multimediaButton.setOnClickListener(clicks);
		videoButton.setOnClickListener(clicks);
		sendButton.setOnClickListener(clicks);
		// Only the built-in box is watched here; setEditText adds the same watch to an external
		// box.
		watchTouch(chatEdit);
	}

	private Button addButton(Context context, int textId) {
		Button button = new Button(context);
		button.setText(textId);
		return button;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		addView(barLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The pager gets the fixed footHeight even while hidden; GONE keeps it from taking space.
		addView(footFuncLayout, new LayoutParams(LayoutParams.MATCH_PARENT, footHeight));
	}

	/** 点输入框时收起表情面板，软键盘随即弹出。 */
	private void watchTouch(KeyBoardEditText edit) {
		edit.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch to the edit box so it still takes focus; the
				// listener only closes the pager and reports BOTH with an unknown height.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showFootFunc(false);
					notifyState(KEYBOARD_STATE_BOTH, -1);
				}
				return false;
			}
		});
	}

	public void setEditText(KeyBoardEditText editText) {
		this.editText = editText;
		// Hides the whole built-in row, including its send, picture and video buttons, since input
		// now goes to the external box.
		chatRow.setVisibility(GONE);
		watchTouch(editText);
	}

	public KeyBoardEditText getEt_chat() {
		return chatEdit;
	}

	public void setHintText(String hint) {
		editText.setHint(hint);
	}

	public void setMultimediaVisibility(boolean visible) {
		multimediaButton.setVisibility(visible ? VISIBLE : GONE);
	}

	public void setVideoVisibility(boolean visible) {
		videoButton.setVisibility(visible ? VISIBLE : GONE);
	}

	public void clearInput() {
		// Clears only the built-in box, even after setEditText.
		chatEdit.setText("");
	}

	public FunctionBar getFunctionBar() {
		return functionBar;
	}

	public View getFootFuncLayout() {
		return footFuncLayout;
	}

	public int getBarHeight() {
		// The height of the two rows only, which is zero before layout.
		return barLayout.getHeight();
	}

	public void setFunctionBarViewListener(FunctionBarListener listener) {
		this.functionBarListener = listener;
	}

	public void setOnKeyBoardBarViewListener(OnKeyBoardBarViewListener listener) {
		this.barViewListener = listener;
	}

	public void setAutoViewHideListener(AutoViewHideListener listener) {
		this.autoViewHideListener = listener;
	}

	/**
	 * 表情面板按页排开所有表情组的表情，每页 emoticonColumns × emoticonRows 格，最后一格是删除键。
	 */
	public void setBuilder(EmoticonSetList emoticonSets) {
		List<EmoticonBean> emoticons = new ArrayList<EmoticonBean>();
		// Sets with a null list are skipped. Emoticons from all sets are laid out in one run, so a
		// page can mix sets.
		for (EmoticonSetBean set : emoticonSets.config.getEmoticonSets()) {
			if (set.getEmoticonList() != null) {
				emoticons.addAll(set.getEmoticonList());
			}
		}
		// One cell per page is kept for the delete key. With 7 columns and 3 rows that leaves 20
		// emoticons a page, so 45 emoticons give pages of 20, 20 and 5.
		int perPage = KeyboardUtils.emoticonColumns * KeyboardUtils.emoticonRows - 1;
		List<View> pages = new ArrayList<View>();
		// No emoticons means no pages, and the pager gets an empty adapter.
		for (int i = 0; i < emoticons.size(); i += perPage) {
			pages.add(createPage(emoticons.subList(i, Math.min(emoticons.size(), i + perPage))));
		}
		footFuncLayout.setAdapter(new ExpressionPagerAdapter(pages));
	}

	private View createPage(final List<EmoticonBean> emoticons) {
		// Uses integer division, so a 750 px pager with 3 rows gives 250 px cells.
		final int cellHeight = footHeight / KeyboardUtils.emoticonRows;
		GridView grid = new GridView(getContext());
		grid.setNumColumns(KeyboardUtils.emoticonColumns);
		List<EmoticonBean> cells = new ArrayList<EmoticonBean>(emoticons);
		// The null cell appended after the emoticons is the delete key, and both the view code and
		// the click code test for it.
		cells.add(null);
		grid.setAdapter(new ArrayAdapter<EmoticonBean>(getContext(), 0, cells) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView cell = new ImageView(getContext());
				cell.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, cellHeight));
				// A failed image load is printed and the cell is returned empty, so one bad icon
				// does not break the page.
				try {
					if (getItem(position) != null) {
						ImageLoader.getInstance(getContext()).loadImage(getItem(position).getIconUri(), cell);
					} else {
						cell.setImageDrawable(SmileUtils.getSmiledDrawable(getContext(), "delete_expression"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return cell;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions past the emoticons can only be the trailing delete cell.
				if (position < emoticons.size()) {
					// Selection ends are -1 when the box has no selection, hence the clamp to 0.
					// Start may lie after end for a backward selection, hence min and max. Any
					// selected text is replaced.
					int start = Math.max(editText.getSelectionStart(), 0);
					int end = Math.max(editText.getSelectionEnd(), 0);
					// getSmiledText turns emoticon tokens in the content into images sized to the
					// box's line height.
					editText.getText().replace(Math.min(start, end), Math.max(start, end),
							SmileUtils.getSmiledText(getContext(), emoticons.get(position).getContent(), true, editText));
				} else {
					deleteBeforeCursor();
				}
			}
		});
		return grid;
	}

	/** 删除光标前的一个表情文字，不是表情时删一个字。 */
	private void deleteBeforeCursor() {
		// Works from the selection start and ignores any selected range. In "hi[ee_3]" with the
		// cursor at 8, the text from the last '[' is "[ee_3]", a whole token, so characters 2 to 8
		// go. In "a[b" with the cursor at 3, "[b" is no token and only "b" goes.
		int end = editText.getSelectionStart();
		// Position 0 has nothing before it, and -1 means no selection, so neither does anything.
		if (end > 0) {
			String before = editText.getText().toString().substring(0, end);
			int start = before.lastIndexOf('[');
			editText.getText().delete(start >= 0 && SmileUtils.containsKey(before.substring(start)) ? start : end - 1, end);
		}
	}

	private void toggleFootFunc() {
		// Closing the pager hands input back to the soft keyboard. Opening it hides the keyboard
		// first, so the two never show at once.
		if (footFuncLayout.getVisibility() == VISIBLE) {
			showFootFunc(false);
			editText.requestFocus();
			KeyboardUtils.showKeyboard(editText);
			notifyState(KEYBOARD_STATE_BOTH, -1);
		} else {
			hideSoftKeyboard();
			showFootFunc(true);
			notifyState(KEYBOARD_STATE_FUNC, footHeight);
		}
	}

	private void showFootFunc(boolean show) {
		footFuncLayout.setVisibility(show ? VISIBLE : GONE);
		// The face button's background follows the pager's visibility, so it is set wherever the
		// pager is shown or hidden.
		faceButton.setBackgroundResource(show ? R.drawable.keyboard_btn_normal : R.drawable.keyboard_emo_btn_normal);
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the current edit box's window token, so after setEditText it is the external box's
		// window that loses the keyboard.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * 收起表情面板和软键盘；hint 不空时设为输入框的提示。
	 */
	public void hideAutoView(String hint) {
		showFootFunc(false);
		hideSoftKeyboard();
		if (!TextUtils.isEmpty(hint)) {
			setHintText(hint);
		}
		// Reported after the hint is set and before the hide listener runs, so both state
		// listeners see NONE with height 0 first.
		notifyState(KEYBOARD_STATE_NONE, 0);
		if (autoViewHideListener != null) {
			autoViewHideListener.onAutoViewHide();
		}
	}

	private void notifyState(int state, int height) {
		// FunctionBarListener is told first, then OnKeyBoardBarViewListener, with the same values;
		// either one may be unset.
		if (functionBarListener != null) {
			functionBarListener.onHeightChanged(state, height);
		}
		if (barViewListener != null) {
			barViewListener.onKeyBoardStateChange(state, height);
		}
	}

	/** 功能行：表情键之后是 addFunctionItem 加的键（各处加的都是图片键），点击以其 id 通知 onFunctionClick。 */
	public class FunctionBar extends LinearLayout {
		/**
		 * An inner class, so its items can use the bar's addButton and read functionBarListener at
		 * click time; a listener set after items are added still gets their clicks.
		 */
		FunctionBar(Context context) {
			super(context);
		}

		public void addFunctionItem(final int id, int iconRes) {
			Button item = addButton(getContext(), R.string.emo_bar_multimedia);
			item.setBackgroundResource(iconRes);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (functionBarListener != null) {
						// The id given to addFunctionItem comes back unchanged, so callers can
						// tell items apart by it.
						functionBarListener.onFunctionClick(id);
					}
				}
			});
			addView(item);
		}
	}

	public interface FunctionBarListener {
		void onHeightChanged(int state, int height);

		void onFunctionClick(int id);
	}

	public interface OnKeyBoardBarViewListener {
		void onSendBtnClick(String text);

		void onKeyBoardStateChange(int state, int height);

		void onVideoBtnClick();

		void onMultimediaBtnClick();
	}

	public interface AutoViewHideListener {
		void onAutoViewHide();
	}
}
