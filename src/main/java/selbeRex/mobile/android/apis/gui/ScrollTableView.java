/*
 * Places one TableViewBody inside a vertical LinearLayout inside a ScrollView, giving the body a
 * fixed height from attributes. The body reports focus moves through a cell-focus listener. This
 * view answers by scrolling one cell height at a time, so the focused row stays within the visible
 * area. Data and listener setters pass straight through to the body.
 */
package selbeRex.mobile.android.apis.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.model.TableData;

public class ScrollTableView extends ScrollView {
	private Context mContext;
	private LinearLayout linearLayout;
	public TableViewBody tableViewBody;
	private AttributeSet attrs;

	/**
	 * Default body height when the layout gives no value at attribute index 5.
	 */
	public int tableView_height = 556;

	public ScrollTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.attrs = attrs;
		this.mContext = context;
		linearLayout = new LinearLayout(mContext, attrs);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		tableViewBody = new TableViewBody(context, attrs);
		initialize();
	}

	public ScrollTableView(Context context) {
		super(context);
	}

	private void initialize() {
		this.setFadingEdgeLength(0);
		TypedArray ta = mContext.obtainStyledAttributes(attrs,
				R.styleable.InputTableView);
		int height = ta.getInteger(5, tableView_height);
		ta.recycle();
		LinearLayout.LayoutParams bodyParsms = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, height);
		Log.v("test", "bodyheight:" + height);
		// A height of exactly 100 means "fill the parent" instead of 100 pixels.
		if (100 == height) {
			bodyParsms = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
		}
		tableViewBody.setPadding(2, 0, 2, 0);
		linearLayout.addView(tableViewBody, bodyParsms);
		linearLayout.setBackgroundColor(Color.WHITE);
		addView(linearLayout);
		tableViewBody.setOnCellFocusChangedListener(listener);
	}
	
	public void setTableData(TableData tableData) { 
		// Passes false when the table has at most one row and true otherwise.
		if (tableData.getRowvalues().length <= 1) {
			tableViewBody.setTableData(tableData, false);
		} else {
			tableViewBody.setTableData(tableData, true);
		}
	}

	public void updateDisplayNum(int displayNum) {
		// Uses the body's int overload, which updates the header text but does not refresh a head
		// view.
		tableViewBody.updateDisplayNum(displayNum);
		invalidate();
	}

	public void setSingleMutipleListener(
			TableView.SingleChoiceAndMutipleListener singleMutipleListener) {
		tableViewBody.setSingleMutipleListener(singleMutipleListener);
	}

	public void setOnFocusChangedListener(
			TableView.OnFocusChangedListener onFocusChangedListener) {
		tableViewBody.setOnFocusChangedListener(onFocusChangedListener);
	}

	public TableViewBody getTableViewBody() {
		return tableViewBody;
	}
	
	private TableView.OnCellFocusChangedListener listener = new TableView.OnCellFocusChangedListener() {

		@Override
		public void onFocusChanged(int direction, int focusIndex,
				float everyCellHeight) {
			if (1 == direction) {// 向下聚焦,需要向上滚动
				// Scrolls down when the bottom of the focused cell passes the visible bottom: with
				// cell height 40, focusIndex 9, height 300 and scrollY 0, 400 > 300 scrolls by 40.
				if ((focusIndex + 1) * everyCellHeight > (getHeight() + getScrollY())) {
					scrollBy(0, (int) Math.ceil(everyCellHeight));
				}
			} else if (0 == direction){ // 向上聚焦，需要向下滚动
				if (getScrollY() > 0) {
					// Less than one cell scrolled snaps back to the top; otherwise it scrolls up
					// one cell once the top is below the focused cell's top (focusIndex 4, cell
					// 40, scrollY 200: 160 < 200).
					if (getScrollY() < everyCellHeight) {
						scrollBy(0, -getScrollY());
					} else {
						if (getScrollY() > focusIndex * everyCellHeight) {
							scrollBy(0, -(int) Math.ceil(everyCellHeight));
						}
					}
				}
			}
		}
	};
}
