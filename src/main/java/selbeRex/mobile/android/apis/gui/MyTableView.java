/*
 * A TableView whose first column can take a fixed share of the width. After the base measure pass,
 * a proportion strictly between 0 and 1 sets the head column to that share and splits the rest
 * evenly over the other columns.
 */
package selbeRex.mobile.android.apis.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import selbeRex.mobile.android.R;

public class MyTableView extends TableView{
	/**
	 * Stays -1 from the one-argument path's default until set; values outside (0,1) leave the base
	 * column widths as they are.
	 */
	float firstColProportion=-1;
	float tableWidth;
	public MyTableView(Context context, float firstColProportion) { 
		super(context);
		this.firstColProportion=firstColProportion;
	}

	public MyTableView(Context context, AttributeSet attr){
		super(context,attr);
		TypedArray ta=context.obtainStyledAttributes(attr, R.styleable.MyTableView);
		firstColProportion=ta.getFloat(0, 0.5f);
		ta.recycle();
	}
	
	/**
	 * Assigns the given value to indexX.
	 */
	public void setFocusCol(int indexY){
		this.indexX = indexY;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		tableWidth=super.tableWidth;
		if (firstColProportion>0&&firstColProportion<1) {
			colHeadWidth=tableWidth*firstColProportion;
			// With width 600, proportion 0.4 and 4 columns, the head column is 240 and each other
			// column is 360/3 = 120.
			colWidth=tableWidth*(1-firstColProportion)/(columnNums-1);
		}
	}
	@Override
	public void filterValue() {

	}

}
