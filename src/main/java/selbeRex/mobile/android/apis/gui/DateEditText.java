package selbeRex.mobile.android.apis.gui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * An EditText holding a plain yyyy-MM-dd date. It takes no keyboard focus, so a tap is a click.
 * By default a click opens a date picker; a listener the caller sets with setOnClickListener
 * replaces that default.
 */
public class DateEditText extends EditText {

	public DateEditText(Context context) {
		super(context);
		initialize();
	}

	public DateEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void initialize() {
		setFocusable(false);
		setOnClickListener(pickDateListener);
	}

	/**
	 * 设置日期（yyyy-MM-dd）
	 */
	public void setDateText(String date) {
		setText(date);
	}

	private View.OnClickListener pickDateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar cal = Calendar.getInstance();
			try {
				// 无法解析时从今天开始选择
				cal.setTime(sdf.parse(getText().toString()));
			} catch (ParseException e) {
			}
			new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					Calendar picked = Calendar.getInstance();
					picked.set(year, monthOfYear, dayOfMonth);
					setDateText(sdf.format(picked.getTime()));
				}
			}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH)).show();
		}
	};
}
