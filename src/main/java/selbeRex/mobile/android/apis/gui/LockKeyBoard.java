/*
 * Builds a numeric keypad by inflating a layout and indexing its twelve buttons by key value.
 * Digits 0–9 map to themselves, the pound key to -1 and delete to -2. setInputListener gives every
 * button one shared click listener and tags each button with its key, so that listener can tell
 * keys apart by reading the view's tag.
 */
package selbeRex.mobile.android.apis.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import selbeRex.mobile.android.R;

import java.util.HashMap;
import java.util.Set;

/* 解锁键盘 */
public class LockKeyBoard extends LinearLayout {
	private Context mcontext;
	private View inputPanelView;
	private HashMap<Integer, Button> numberButtons = new HashMap<Integer, Button>();

	/**
	 * This constructor inflates nothing, so the button map stays empty and setInputListener has no
	 * effect.
	 */
	public LockKeyBoard(Context context) {
		super(context);
		this.mcontext = context;
	}

	public LockKeyBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mcontext = context;
		LayoutInflater layoutInflater = (LayoutInflater) mcontext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, then attached by addView in the constructor.
		inputPanelView = layoutInflater.inflate(R.layout.lock_keyboard, null);
		initialLoading();
		this.addView(inputPanelView);
	}
	
	/**
	 * Must run after inflation, since it looks the buttons up inside inputPanelView.
	 */
	private void initialLoading(){
		numberButtons.put(1, (Button)inputPanelView.findViewById(R.id.key_1));
		numberButtons.put(2, (Button)inputPanelView.findViewById(R.id.key_2));
		numberButtons.put(3, (Button)inputPanelView.findViewById(R.id.key_3));
		numberButtons.put(4, (Button)inputPanelView.findViewById(R.id.key_4));
		numberButtons.put(5, (Button)inputPanelView.findViewById(R.id.key_5));
		numberButtons.put(6, (Button)inputPanelView.findViewById(R.id.key_6));
		numberButtons.put(7, (Button)inputPanelView.findViewById(R.id.key_7));
		numberButtons.put(8, (Button)inputPanelView.findViewById(R.id.key_8));
		numberButtons.put(9, (Button)inputPanelView.findViewById(R.id.key_9));
		numberButtons.put(0, (Button)inputPanelView.findViewById(R.id.key_0));
		numberButtons.put(-1, (Button)inputPanelView.findViewById(R.id.key_pound));
		numberButtons.put(-2, (Button)inputPanelView.findViewById(R.id.key_del));
	}
	
	public void setInputListener(OnClickListener listener){
		Set<Integer> keys = numberButtons.keySet();
		for(Integer key:keys){
			Button button = numberButtons.get(key);
			button.setOnClickListener(listener);
			// The tag is the Integer key from the map, for example -2 for delete.
			button.setTag(key);
		}
	}
}
