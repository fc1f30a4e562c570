/*
 * A text field that, once the fast editor is enabled, opens a KeyboardView in a PopupWindow below
 * itself instead of relying on the system soft keyboard. Gaining focus or a click calls
 * showDropDown, and losing focus, losing window focus, detaching, Back or Enter call
 * dismissDropDown. The inner FMListener keeps a StringBuilder copy of the field's text. It changes
 * that copy for each key and writes it back with setText. With auto close on, the popup closes as
 * soon as the text has the set number of digits after the decimal point. The two keyboards are
 * loaded lazily from the ids passed to setKbdIds.
 */
package de.ixsatro.slf;

import android.content.Context;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;

/**
 * EditText that can show its own keyboard in a popup instead of the soft input
 */
public final class FastKbdView extends EditText implements View.OnClickListener {
	/**
	 * Non-null only from showDropDown until dismissDropDown, which nulls it, so each opening wraps
	 * a new KeyboardView in a new popup.
	 */
	private PopupWindow mPopup;
	private Runnable mShowDropDownRunnable;
	private boolean mUseFastEditor = false;
	/**
	 * Loaded once on the first show and reused after that; mKbdShift stays null when no shift id
	 * was given.
	 */
	private Keyboard mKbd, mKbdShift;
	/**
	 * Kept across popups, so a reopened keyboard starts on whichever layout was active last.
	 */
	private boolean mIsShifted = false;
	private boolean mAutoClose;
	private FMListener mKeyboardActionListener;
	/**
	 * Digits after the point that make an entry complete; with 2, "3.50" is complete and "3.5" is
	 * not.
	 */
	private int mAutoCloseDecimals = 2;
	private int mKbdId = -1;
	private int mKbdShiftId = -1;

	private AdapterView.OnItemSelectedListener mOnItemSelectedListener;

	public FastKbdView(Context context) {
		this(context, null);
	}

	public FastKbdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Keyboard XML ids, with -1 meaning unset; call this before the first showDropDown, because
	 * the keyboards are built only once and later id changes are not picked up.
	 */
	void setKbdIds(int id, int idShift) {
		mKbdId = id;
		mKbdShiftId = idShift;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Lets a click reopen the popup after Back closed it while the field kept focus.
		setOnClickListener(this);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			showDropDown();
		} else {
			if (mUseFastEditor) {
				dismissDropDown();
			} else {
				// In plain mode no popup exists, so leaving the field only hides the system
				// keyboard.
				SLApp.getInputMethodManager(getContext()).hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (!hasWindowFocus) {
			dismissDropDown();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		dismissDropDown();
		super.onDetachedFromWindow();
	}

	void dismissDropDown() {
		if (null != mPopup) {
			mPopup.dismiss();
			// Drops the keyboard view together with the popup, so the next show builds a fresh
			// pair.
			mPopup.setContentView(null);
			mPopup = null;
		}
	}

	void setAutoClose(boolean autoClose) {
		mAutoClose = autoClose;
	}

	void setAutoCloseDecimals(int decimals) {
		mAutoCloseDecimals = decimals;
	}

	boolean isPopupShowing() {
		return (null != mPopup && mPopup.isShowing());
	}

	void showDropDown() {
		if (getWindowVisibility() == View.GONE) {
			return;
		}

		// In plain mode the field is edited through the system input method and nothing is built
		// here.
		if (!mUseFastEditor) {
			return;
		}

		final Context ctx = getContext();

		if (null == mKeyboardActionListener) {
			mKeyboardActionListener = new FMListener();
		}
		// Seeds the buffer from the current text, so keys continue from whatever the field shows,
		// including text set from outside.
		mKeyboardActionListener.initText();

		KeyboardView kv = new KeyboardView(ctx, null);
		kv.setPreviewEnabled(false);
		kv.setProximityCorrectionEnabled(false);
		kv.setOnKeyboardActionListener(mKeyboardActionListener);

		if (null == mKbd) {
			mKbd = new Keyboard(ctx, mKbdId);
			if (-1 != mKbdShiftId) {
				mKbdShift = new Keyboard(ctx, mKbdShiftId);
			}
		}
		kv.setKeyboard(mIsShifted ? mKbdShift : mKbd);

		if (null == mPopup) {
			mPopup = new PopupWindow(kv);
			mPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The popup is shown through a posted runnable, so it appears after pending layout of
			// this field.
			mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		}

		if (null == mShowDropDownRunnable) {
			mShowDropDownRunnable = new Runnable() {
				@Override
				public void run() {
					// The null check covers a dismiss between post and run; hiding the soft input
					// afterwards keeps only the popup keyboard on screen.
					if (null != mPopup) {
						mPopup.showAsDropDown(FastKbdView.this);
						SLApp.getInputMethodManager(ctx).hideSoftInputFromWindow(getWindowToken(), 0);
					}
				}
			};
		}

		post(mShowDropDownRunnable);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Back down with the popup open falls through and returns true, so it is consumed; Back up
		// dismisses first, so it returns false and passes on.
		if (KeyEvent.KEYCODE_BACK == keyCode && isPopupShowing() && mUseFastEditor) {
			if (KeyEvent.ACTION_UP == event.getAction()) {
				dismissDropDown();
			}
		} else if (KeyEvent.KEYCODE_ENTER == keyCode) {
			return super.onKeyPreIme(keyCode, event);
		}

		// While the popup is open, all keys other than Enter are swallowed here.
		return isPopupShowing();
	}

	@Override
	public void onClick(View v) {
		if (!isPopupShowing()) {
			showDropDown();
		}
	}

	void setUseFastEditor(boolean enable) {
		if (enable != mUseFastEditor) {
			if (enable) {
				// TYPE_NULL keeps the system input method from editing the text, so only the popup
				// keyboard changes it.
				setInputType(InputType.TYPE_NULL);
				setCursorVisible(false);
			} else {
				if (isPopupShowing()) {
					dismissDropDown();
				}

				setCursorVisible(true);

				setInputType(InputType.TYPE_CLASS_NUMBER);
			}

			mUseFastEditor = enable;
		}
	}

	void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

	private final class FMListener implements KeyboardView.OnKeyboardActionListener {
		/**
		 * Working copy of the field's text; every change goes through it and is then copied back
		 * by updateText.
		 */
		final StringBuilder sb = new StringBuilder();

		private boolean hasDecimal() {
			return decimalIndex() != -1;
		}

		private int decimalIndex() {
			return sb.indexOf(".");
		}

		private boolean isComplete() {
			final int decInd = sb.indexOf(".");
			// "3.50" with 2 decimals: the point is at 1, 4 - 1 = 3 = 2 + 1, so it is complete.
			return (decInd != -1 && sb.length() - decInd == mAutoCloseDecimals + 1);
		}

		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
			switch (primaryCode) {
				case Keyboard.KEYCODE_SHIFT:
					// Swaps the shown layout and lights the shift key on the newly set keyboard to
					// match the state.
					mIsShifted = !mIsShifted;
					Keyboard kbd = null;
					if (mIsShifted) {
						kbd = mKbdShift;
					} else {
						kbd = mKbd;
					}
					((KeyboardView) mPopup.getContentView()).setKeyboard(kbd);
					kbd.getKeys().get(kbd.getShiftKeyIndex()).on = mIsShifted;
					break;

				case KeyEvent.KEYCODE_DEL:
					// Removes one character; on an empty buffer nothing happens and the text is
					// not rewritten.
					final int curLen = sb.length();
					if (curLen > 0) {
						sb.setLength(curLen - 1);
						updateText();
					}
					break;

				case Keyboard.KEYCODE_DELETE:
					// Clears the whole entry.
					sb.setLength(0);
					updateText();
					break;

				case KeyEvent.KEYCODE_ENTER:
					dismissDropDown();
					if (null != mOnItemSelectedListener) {
						// Signals a finished entry; position and id are always 0 and both views
						// are null.
						mOnItemSelectedListener.onItemSelected(null, null, 0, 0);
					}
					break;
			}
		}

		void initText() {
			sb.setLength(0);
			sb.append(getText());
		}

		private void updateText() {
			setText(sb.toString());
			if (mAutoClose && isComplete()) {
				dismissDropDown();
			}
		}

		@Override
		public void onText(CharSequence text) {
			// A second point truncates at the old one, dropping its decimals: "12.5" plus "."
			// becomes "12.". On an empty buffer a leading zero is added, giving "0.".
			if (text.charAt(0) == '.') {
				if (hasDecimal()) {
					sb.setLength(decimalIndex());
				} else if (sb.length() == 0) {
					sb.append('0');
				}
			}

			// A complete entry is replaced by the next key: with 2 decimals, "3.50" plus "7"
			// becomes "7".
			if (mAutoClose && isComplete()) {
				sb.setLength(0);
			}

			sb.append(text);
			updateText();
		}

		@Override
		public void swipeDown() {}

		@Override
		public void swipeLeft() {}

		@Override
		public void swipeRight() {}

		@Override
		public void swipeUp() {}

		@Override
		public void onPress(int primaryCode) {}

		@Override
		public void onRelease(int primaryCode) {}
	}
}
