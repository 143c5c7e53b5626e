/*
 * Provides a LinearLayout that inflates a numeric keypad and records its buttons in a map keyed by
 * the value each one enters. setButtonClickListener then tags each mapped button with its key and
 * gives every button one shared listener, including the extra image button, so the listener can
 * read a digit from the tag. Only the constructor that takes attributes inflates and attaches the
 * keypad; the one-argument constructor leaves inputPanelView and the map unset.
 */
package selbeRex.mobile.android.apis.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import selbeRex.mobile.android.R;

import java.util.HashMap;
import java.util.Map;

public class InputPanel extends LinearLayout {
	private static final String TAG = "InputPanel";

	private Context mcontext;

	private View inputPanelView;

	/**
	 * Each key becomes the view tag of its button, so a listener can get the entered value from
	 * the view instead of from its id.
	 */
	private Map<Integer, Button> mNumberButtons;

	public InputPanel(Context context) {
		super(context);
	}

	public InputPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mcontext = context;

		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.InputTableView);

		createInputPanelView();
		addView(inputPanelView);
		
		ta.recycle();
	}

	/**
	 * 加载数字键盘布局，并按数值收集各按钮（-1 为清除，-2 为小数点）
	 * */
	private void createInputPanelView() {
		// The layout is inflated with a null parent, so the attributes its root gives itself for a
		// parent are not applied. The view is attached afterwards by addView in the constructor.
		inputPanelView = ((LayoutInflater) mcontext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.im_numpad, null);

		mNumberButtons = new HashMap<Integer, Button>();
		mNumberButtons.put(1, (Button) inputPanelView
				.findViewById(R.id.button_1));
		mNumberButtons.put(2, (Button) inputPanelView
				.findViewById(R.id.button_2));
		mNumberButtons.put(3, (Button) inputPanelView
				.findViewById(R.id.button_3));
		mNumberButtons.put(4, (Button) inputPanelView
				.findViewById(R.id.button_4));
		mNumberButtons.put(5, (Button) inputPanelView
				.findViewById(R.id.button_5));
		mNumberButtons.put(6, (Button) inputPanelView
				.findViewById(R.id.button_6));
		mNumberButtons.put(7, (Button) inputPanelView
				.findViewById(R.id.button_7));
		mNumberButtons.put(8, (Button) inputPanelView
				.findViewById(R.id.button_8));
		mNumberButtons.put(9, (Button) inputPanelView
				.findViewById(R.id.button_9));
        mNumberButtons.put(0, (Button) inputPanelView
                .findViewById(R.id.button_0));
        mNumberButtons.put(-1, (Button) inputPanelView
                .findViewById(R.id.button_clear));
        mNumberButtons.put(-2, (Button) inputPanelView
                .findViewById(R.id.button_dot));
		
	}

	/**
	 * 设置点击监听事件，初始化“数字按钮”和“取消按钮”
	 * */
	public void setButtonClickListener(OnClickListener clickListener) {

		// The button_invalid image button is not in the map and gets no tag, so the listener has
		// to recognise it by view id.
		ImageButton popButton = (ImageButton) inputPanelView
				.findViewById(R.id.button_invalid);
		popButton.setOnClickListener(clickListener);

		// HashMap iteration order is unspecified. That does not matter here, because each button
		// only receives its own tag and the same listener.
		for (Integer num : mNumberButtons.keySet()) {
			Button b = mNumberButtons.get(num);
			b.setTag(num);
			b.setOnClickListener(clickListener);
		}
	}

}
