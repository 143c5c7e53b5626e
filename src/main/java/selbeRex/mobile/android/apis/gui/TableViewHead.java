/*
 * Draws the fixed header row of a table whose rows come from a linked TableViewBody: a wide first
 * column plus up to four scrolling columns chosen by the body's startShowCol. setValue supplies
 * the labels and must run before the view is measured, since onMeasure reads their count to split
 * the width, and setTableViewBody must run before drawing, as the header reads the body's scroll
 * position. onMeasure fixes the column widths that onDraw and onTouchEvent then share, and a tap
 * on the header asks the body to scroll one way or the other. Arrow bitmaps mark that more columns
 * lie off screen.
 */
package selbeRex.mobile.android.apis.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.util.AndroidUtils;

public class TableViewHead extends View
{
	public TableViewHead(Context paramContext)
	{
		super(paramContext);
		this.initialize(paramContext, null);
	}

	public TableViewHead(Context paramContext, AttributeSet paramAttributeSet)
	{
		super(paramContext, paramAttributeSet);
		this.initialize(paramContext, paramAttributeSet);
	}

	private Paint linePaint;
	private Paint headBackgroundPaint;
	private Paint headPaint;
	private String[] heads;
	private TableViewBody tableViewBody;
	
	private float colHeadWidth;	//第一列宽
	private float headHeight;	//头高
	/**
	 * Number of columns drawn, capped at 5 in onMeasure; it is a float so the width division in
	 * onMeasure stays in floating point.
	 */
	private float columnNums;
	private float headWidth;
	private float colWidth;
	
	private Bitmap flagRightBitmap;
	private Bitmap flagLeftBitmap;
	private Paint flagPaint;

	private void initialize(Context paramContext, AttributeSet attrs)
	{
		// To enable keypad
		this.setFocusable(true);

		// To emable touch mode
		this.setFocusableInTouchMode(true);

		// To enable long press
		this.setLongClickable(true);
		
		this.headBackgroundPaint = new Paint();
		this.headPaint = new Paint();
		this.flagPaint = new Paint();
		this.linePaint = new Paint();
		
		// Style values are read by index from the TableView styleable, and each falls back to the
		// default shown when the attribute is absent.
		TypedArray a = paramContext.obtainStyledAttributes(attrs, R.styleable.TableView);
		headPaint.setColor(a.getColor(8, Color.BLACK));
		headPaint.setTypeface(Typeface.DEFAULT_BOLD);
		headPaint.setTextSize(a.getDimension(6, 16));
		linePaint.setColor(a.getColor(7, Color.BLACK));
		headBackgroundPaint.setColor(a.getColor(9, Color.WHITE));
		//初始头的高度
		headHeight = AndroidUtils.getFontHeight(headPaint) * 2;
		// The TypedArray is returned to the pool only after every value, including the text size
		// used for headHeight, has been read from it.
		a.recycle();
		
		this.flagRightBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.right_arrow_2);
		// The arrow is scaled to 25 by 25 pixels; the left arrow is cut from it rotated 180
		// degrees, keeping a strip 22 pixels wide.
		this.flagRightBitmap = Bitmap.createScaledBitmap(flagRightBitmap, 25, 25, false);
		Matrix matrix = new Matrix();
		matrix.setRotate(180);
		this.flagLeftBitmap = Bitmap.createBitmap(flagRightBitmap, 0, 0, 22, 25, matrix, false);
		
		setBackgroundColor(Color.WHITE);

	}

	@Override
	protected void onDraw(Canvas paramCanvas)
	{
		super.onDraw(paramCanvas);
		
		// Anti-aliasing and bitmap filtering are switched on for everything drawn on this canvas,
		// including the arrow bitmaps.
		paramCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		
		// 画单元格背影
		float l = getPaddingLeft();
		float t = getPaddingTop();
		float r = headWidth + getPaddingLeft();
		float b = headHeight + getPaddingTop();
		paramCanvas.drawRect(l, t, r, b, headBackgroundPaint);
		
		drawHeads(paramCanvas);//画头文字
		
		float startRowX = getPaddingLeft();
		float stopRowX = headWidth + getPaddingLeft();
		
		//画数据表隔线
		paramCanvas.drawLine(startRowX, 2, stopRowX, 2, linePaint);
		paramCanvas.drawLine(startRowX, headHeight, stopRowX, headHeight, linePaint);
		
		float startColY = getPaddingTop();
		float stopColY = headHeight + getPaddingTop();
		float colX = getPaddingLeft();
		// One line per column edge, so columnNums + 1 lines; with headWidth 480 and five columns
		// they fall at x = 0, 240, 300, 360, 420 and 480, plus the left padding.
		for(int i=0; i < columnNums + 1; i++) {
			paramCanvas.drawLine(colX, startColY, colX, stopColY, linePaint);
			if(i == 0) colX += colHeadWidth;
			else colX += colWidth;
		}
		
		
	}

	protected void drawHeads(Canvas paramCanvas) {
		if(heads == null) return;
		//第一列头
		float startLeft = getPaddingLeft();
		drawHeadCell(paramCanvas, 0, startLeft);
		//其它类列头
		startLeft = startLeft + colHeadWidth;
		int startShowCol = tableViewBody.startShowCol;
		// Four scrolling columns are drawn, from startShowCol to startShowCol + 3; drawHeadCell
		// skips any index past the last label.
		for(int i = startShowCol; i < startShowCol +5-1; i++) {
			drawHeadCell(paramCanvas, i, startLeft);
			startLeft = startLeft + colWidth;
		}
		
	}

	private void drawHeadCell(Canvas paramCanvas, int i, float startLeft) {
		if(i >= heads.length) return;
		paramCanvas.save();
		float moveWidth = colWidth;
		if(i == 0) moveWidth = colHeadWidth;
		// Clipping to the cell keeps long labels and arrows out of the neighbouring cell; save and
		// restore undo the clip before the next cell.
		paramCanvas.clipRect(startLeft, getPaddingTop(), startLeft + moveWidth, getPaddingTop() + headHeight);
		float fontH = AndroidUtils.getFontHeight(headPaint);
		String head = heads[i];
		int startShowCol = tableViewBody.startShowCol;
		// Arrows appear only when there are more labels than the five visible columns: a right
		// arrow on the fourth scrolling column while a later column exists, and a left arrow on
		// the first scrolling column once it is no longer column 1.
		if(heads.length > 5) {
			if(i - startShowCol == 3 && i < heads.length-1) {
				paramCanvas.drawBitmap(flagRightBitmap, startLeft + moveWidth - 20, getPaddingTop() + 2, flagPaint);
			}
			if(i - startShowCol == 0 && i != 1) {
				paramCanvas.drawBitmap(flagLeftBitmap, startLeft, getPaddingTop() + 2, flagPaint);
			}
		}
		// Offsets from AndroidUtils.averageSpace, taken from the cell width against the text width
		// and the header height against the font height, place the label inside the cell.
		float intervalW = AndroidUtils.averageSpace(moveWidth, headPaint.measureText(heads[i]));
		float intervalH = AndroidUtils.averageSpace(headHeight, fontH);
		
		paramCanvas.drawText(head, startLeft + intervalW, headHeight - intervalH, headPaint);
		paramCanvas.restore();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		
		case MotionEvent.ACTION_UP:
			float x = event.getX();
			event.getY();
			// Touch x is compared with the widths from onMeasure: a tap on the first scrolling
			// column asks the body to move right, a tap past the second scrolling column asks it
			// to move left, and taps on the first column or the second scrolling column do
			// neither.
			if(x > colHeadWidth && x < colHeadWidth + colWidth && tableViewBody != null) {
				tableViewBody.flingMoveRight();
			}
			if(x > colHeadWidth + colWidth *2 && x < headWidth && tableViewBody != null) {
				tableViewBody.flingMoveLeft();
			}
			// Redraw so the header follows the body's new startShowCol.
			invalidate();
			break;
			
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		View.MeasureSpec.getMode(widthMeasureSpec);
		
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		
		View.MeasureSpec.getMode(heightMeasureSpec);

		View.MeasureSpec.getSize(heightMeasureSpec);

		headWidth = width - getPaddingLeft() - getPaddingRight();
		
		// The first column takes half the width and the other half is shared by the remaining
		// columns; with headWidth 480 and five or more labels, colWidth is 240 / 4 = 60.
		columnNums = heads.length;
		if(columnNums > 5) columnNums = 5;
		colHeadWidth = headWidth/2;
		colWidth = (headWidth/2)/(columnNums - 1);
		
		Log.v("TableViewHead ", "headWidth = " + headWidth);
		
		// Height is always the header height set in initialize; the height spec is not used.
		setMeasuredDimension(width, Math.round(headHeight));
	}

	public void setValue(String[] heads) {
		if(heads == null) return;
		this.heads = heads;
		// A null array is ignored and the previous labels stay.
		this.columnNums = heads.length;
	}

	public void setTableViewBody(TableViewBody tableViewBody) {
		this.tableViewBody = tableViewBody;
	}

	public void refresh(String headName) {
		// Only the first-column label changes, and setValue must have run first.
		heads[0] = headName;
		invalidate();
	}

	public void release() {
		// After this the view must not draw again, because drawHeadCell would use the recycled
		// bitmaps.
		flagRightBitmap.recycle();
		flagLeftBitmap.recycle();
	}
}
