package selbeRex.mobile.android.apis.gui;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * 在TableView的基础上，使用系统输入法输入
 *
 * A TableView whose text (2), number (3) and whole-number (4) cells are typed into with the system
 * soft keyboard. Tapping such a cell shows the keyboard, tapping any other cell hides it. Committed
 * text is appended to the focused cell, and delete removes its last character.
 */
public class InputMethodTableView extends TableView {

	public InputMethodTableView(Context context) {
		super(context);
	}

	/**
	 * 当前焦点单元格是否可输入
	 */
	private boolean isEditableCell() {
		if (inputType == null || rowValues == null || indexX <= 0
				|| indexX >= inputType.length) {
			return false;
		}
		if (inputType[indexX] != 2 && inputType[indexX] != 3
				&& inputType[indexX] != 4) {
			return false;
		}
		int index = startIndex + indexY - defaultIndexY;
		if (index < 0 || index >= rowValues.length) {
			return false;
		}
		return !DISABLED.equals(rowValues[index].getValues()[indexX]);
	}

	@Override
	protected void needShowInputSoftBoard(int indexX, int indexY) {
		InputMethodManager imm = (InputMethodManager) mcontext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (isEditableCell()) {
			requestFocus();
			// 根据列的输入类型重新建立输入连接
			imm.restartInput(this);
			imm.showSoftInput(this, 0);
		} else {
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		if (inputType != null && indexX < inputType.length
				&& inputType[indexX] == 2) {
			outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
		} else {
			outAttrs.inputType = InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL;
		}
		outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE
				| EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		return new BaseInputConnection(this, false) {
			@Override
			public boolean commitText(CharSequence text, int newCursorPosition) {
				// 提交的文字追加到当前单元格; a number takes one dot at most
				if (isEditableCell() && text.length() > 0
						&& !(inputType[indexX] != 2 && ".".contentEquals(text)
								&& String.valueOf(getSelectorValue()).contains("."))) {
					updateFocusValue(text.toString());
				}
				return true;
			}

			@Override
			public boolean deleteSurroundingText(int beforeLength, int afterLength) {
				for (int i = 0; i < beforeLength && isEditableCell(); i++) {
					deleteValue();
				}
				return true;
			}
		};
	}
}
