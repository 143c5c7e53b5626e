/*
 * A table body that draws no header and moves its values up one row to fill that space. Names in
 * the first column are tinted when they appear in the new or required product lists. The first
 * column's title carries a "current/total" position counter. Before the base filter runs,
 * filterValue rewrites the focused numeric cell to two decimals. Unit conversion only happens when
 * both case and single-unit flags are set.
 */
package selbeRex.mobile.android.apis.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.util.AndroidUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class TableViewBody extends TableView {

	private TableViewHead headView;
	private ArrayList<String> newProducts = new ArrayList<String>();
	private ArrayList<String> requisiteProducts = new ArrayList<String>();
	private int newProductColor;
	private int requisiteProductColor;
	private boolean hasCase,hasBottle;
	public TableViewBody(Context context, AttributeSet attrs) {
		super(context, attrs);
		defaultIndexY = 0;
		indexY = 0;
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.InputTableView);
		// Attribute indices 2 and 3 give the colors for new and required products, both black by
		// default.
		newProductColor = ta.getInteger(2, Color.BLACK);

		requisiteProductColor = ta.getInteger(3, Color.BLACK);

		ta.recycle();

	}

	public TableViewBody(Context context) {
		super(context);
	}

	public void setProductFeature(ArrayList<String> newProductList,
			ArrayList<String> requisiteProductList) {
		// Stores the given lists as they are, without copying them.
		newProducts = newProductList;
		requisiteProducts = requisiteProductList;
	}

	@Override
	protected void drawHeads(Canvas canvas) {

	}
	
	@Override
	protected void setContentColor(Paint contentPaint ,int showColIndex,String content) {
		if (0 == showColIndex) {
			if (newProducts.contains(content)) {
				contentPaint.setColor(newProductColor);
			}
			// Checked second, so a product in both lists gets the required color.
			if (requisiteProducts.contains(content)) {
				contentPaint.setColor(requisiteProductColor);
			}
		}
	}

	@Override
	protected void drawValue(Canvas canvas, float startRowX, float startColY) {
		// Moves drawing up one row to take the place of the header that drawHeads leaves blank.
		startColY -= rowHeight;
		super.drawValue(canvas, startRowX, startColY);
	}

	@Override
	public void updateDisplayNum() {
		// With indexY 2 and 10 rows, the title becomes name + "(3/10)".
		String displayNum = (indexY + 1) + "/" + rowValues.length;
		heads[0] = firstColumnTitleName + "(" + displayNum + ")";
		if (headView != null) {
			headView.refresh(heads[0]);
		}
		invalidate();
	}

	public void updateDisplayNum(int displayNum) {
		this.displayNum = displayNum;
		String displayContent = displayNum + "/" + rowValues.length;
		heads[0] = firstColumnTitleName + "(" + displayContent + ")";
		invalidate();
	}

	public void setHeadView(TableViewHead head) {
		this.headView = head;
	}

	@Override
	public void filterValue() {
		 try {
				if (inputType[indexX] == 3
						&& getSelectorValue() != "disabled") {
					// Maps the focused row to a data row; an out-of-range result falls back to row
					// 0.
					int rowIndex = startIndex + indexY - defaultIndexY;

					if (rowIndex < 0 || rowIndex >= rowValues.length) {
						rowIndex = 0;
					}

					String values[] = rowValues[rowIndex].getValues();
					String val = values[indexX];

					val = AndroidUtils.parseNumber(val);
					// An empty result is stored as empty; anything else goes through "0.00", so
					// 12.5 is stored as "12.50".
					if (!"".equals(val)) {
						DecimalFormat format = new DecimalFormat("0.00");
						val = format.format(Double.parseDouble(val));
					}

					// Writes into the row's values array in place.
					values[indexX] = val;
				}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("tableviewBody","fail to filter value!!!!!!!");
		}
		// Runs even when the formatting above threw.
		super.filterValue();
	}

	public void setCaseEach(boolean hasCase, boolean hasEach) {
		this.hasCase = hasCase;
		// The second flag is stored as hasBottle.
		this.hasBottle = hasEach;
	}

	@Override
	protected void transferUoms() {
		if (hasCase && hasBottle) {
			super.transferUoms();
		}
	}
	
}
