/*
 * Provides an EditText whose text is driven by a digit buffer. A public click listener, meant to
 * be attached to keypad buttons, changes the buffer on each press, rewrites the whole text from it
 * and moves the caret to the end. Touches only take focus: the default EditText touch handling,
 * such as placing the caret, is not run.
 */
package selbeRex.mobile.android.apis.gui;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import selbeRex.mobile.android.R;

public class DisplayEditText extends EditText {
	// 用与拼接键盘点击数字变成字符串
	private StringBuffer content = new StringBuffer();

	public DisplayEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The event is consumed without calling super, so a tap never reaches the base EditText
		// handling.
		requestFocus();
		return true;

	}

	public DisplayEditText(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A view id not listed here changes nothing in the buffer, but the text is still reset
			// from it below.
			switch (v.getId()) {
			case R.id.key_1:
				content.append(1);
				break;
			case R.id.key_2:
				content.append(2);
				break;
			case R.id.key_3:
				content.append(3);
				break;
			case R.id.key_4:
				content.append(4);
				break;
			case R.id.key_5:
				content.append(5);
				break;
			case R.id.key_6:
				content.append(6);
				break;
			case R.id.key_7:
				content.append(7);
				break;
			case R.id.key_8:
				content.append(8);
				break;
			case R.id.key_9:
				content.append(9);
				break;
			// The key_pound button appends an asterisk.
			case R.id.key_pound:
				content.append("*");
				break;
			case R.id.key_0:
				content.append(0);
				break;
			case R.id.key_del:

				// On an empty buffer, delete does nothing, and the field is still rewritten with
				// the empty buffer.
				if (content.length() > 0) {
					// 删除指定位置字符串
					content.deleteCharAt(content.length() - 1);
				}
				break;
			}
			// 向editText中显示在键盘中点击的数字
			setText(content.toString());
			// 将光标移到最后
			Editable ea = getEditableText();
			Selection.setSelection(ea, ea.length());
		}
	};
}
