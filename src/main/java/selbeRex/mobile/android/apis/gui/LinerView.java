/*
 * Draws a framed, rounded box of rows in one of two modes. A string array or vector gives dynamic
 * mode: selectable text rows with an arrow icon, moved through with the D-pad. A map gives static
 * mode: "name: value" rows with optional per-row icons, where long values wrap onto extra lines.
 * Each setter stores the content, switches the mode and sets the row count, then requests layout.
 * onMeasure turns the row count and the extra wrapped-line count into the height, and onDraw reads
 * the same fields to paint.
 */
package selbeRex.mobile.android.apis.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.util.AndroidUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * 按行绘制内容的视图，支持静态（行名: 行值）和动态（可选中的行）两种显示模式。
 */
public class LinerView extends View {
	
	private Context context;
	
	private String title;
	/**
	 * Content for static mode; its key-set iteration order decides both row order and which icon
	 * each row gets.
	 */
	private HashMap hashMap = new HashMap();
	private String[] rowsContent;
	
	private static final String DYNAMIC_MODEL="dynamicmodel";
	private static final String STATIC_MODEL="staticmodel";
	/**
	 * Chosen by whichever setValues overload ran last; onDraw and onTouchEvent branch on it.
	 */
	private String displayModel = STATIC_MODEL;
	
	private float fontSize=15;
	/**
	 * Set in the constructor to three font heights; setValues(HashMap) resets it to 2.584 font
	 * heights for static rows.
	 */
	private float rowHeight;
	/**
	 * Seeded from the display width in the constructor, then replaced by the measured width minus
	 * padding in onMeasure.
	 */
	private float linerViewWidth;
	private float linerTitleWidth;
	
	private Paint titlePaint;  			// 标题的画笔
	private Paint rowNamePaint;    		// 行名的画笔
	private Paint rowValuePaint;    	// 行值的画笔
	
	private float startX=0;
	private float startY=0;
	
	private float innerPadding=5;		//内填充
	/**
	 * Only set in onMeasure, so onDraw depends on a measure pass having run first.
	 */
	private float linerViewHeight;		//控件的高度
	
	private int rowNum=1;				//行数
	/**
	 * Number of wrapped lines beyond the first, summed over all static values; onMeasure adds one
	 * font height for each.
	 */
	private int sonRowsNum=0;
	
	private static final String TAG = "LinerView";
	
	/**
	 * Selected row in dynamic mode; -1 means none, so the first D-pad down selects row 0.
	 */
	private int index = -1;
	
	/**
	 * When false, the selected row gets no highlight, though the D-pad still moves the index.
	 */
	private boolean focusModel = true;
	
	private Bitmap bitmap;
	private Paint rowFlagPaint;  			// 标识的行的画笔---单选框
	private Paint lineFlagPaint; 			// 标识的行的画笔---箭头
	private Paint rowLinePaint;  			// 划分行的直线的画笔
	private Paint bodyBackgroundPaint;		// 主题部分背景的画笔 
	private Paint outsideBackgroundPaint;	// 控件外部背景的画笔
	private Paint rowFocusPaint;  			// 行获得焦点的画笔
	private int[] drawableList;
	private int bodyColor; 					// body部分的颜色
	
	public LinerView(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
		setFocusable(true);
		setFocusableInTouchMode(true);
		titlePaint=new Paint();
		rowNamePaint=new Paint();
		rowValuePaint=new Paint();	
		rowFocusPaint=new Paint();
		rowLinePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		rowFlagPaint=new Paint();
		lineFlagPaint=new Paint();
		bodyBackgroundPaint = new Paint();
		outsideBackgroundPaint = new Paint();
		// Attribute indices used below: 1 title, 2 font size, 3 value text color, 5 body color.
		TypedArray ta=context.obtainStyledAttributes(attrs, R.styleable.LinerView);
		title=ta.getString(1);
		
		titlePaint.setColor(Color.BLACK);
		rowLinePaint.setColor(Color.GRAY);
		rowLinePaint.setStyle(Paint.Style.STROKE);
		rowLinePaint.setAntiAlias(true);	//抗锯齿
		
		bodyColor = ta.getColor(5, Color.WHITE);
		bodyBackgroundPaint.setColor(bodyColor);//控件背景色
		outsideBackgroundPaint.setColor(Color.GRAY);//控件外框
		getResources().getDrawable(R.drawable.btn_browser_draw_1);
		
		fontSize = ta.getDimension(2, 15);
		rowNamePaint.setTextSize(fontSize);
		rowNamePaint.setTextAlign(Paint.Align.RIGHT);
		rowNamePaint.setFakeBoldText(true);
		rowNamePaint.setColor(Color.BLACK);
		
		rowValuePaint.setTextSize(fontSize);
		rowValuePaint.setColor(ta.getColor(3, Color.BLACK));
		
		rowFocusPaint.setColor(Color.WHITE);
		
		// 行高随字体大小变化
		rowHeight=AndroidUtils.getFontHeight(rowValuePaint)*3;
		Log.i(TAG,"rowHeight = "+rowHeight+" fontSize = "+fontSize);
		// Inner padding equals the value paint's width for one character.
		innerPadding=AndroidUtils.getFontWidth(rowValuePaint,1);
		startX=getPaddingLeft();
		startY=getPaddingTop();
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
		// A provisional width used until onMeasure supplies the real one.
		linerViewWidth=wm.getDefaultDisplay().getWidth()-getPaddingLeft()-getPaddingRight();
		linerTitleWidth=linerViewWidth/3;
		
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_browser_draw_1);
		ta.recycle();
		
	}
	
	// 画组件：外边框、主体背景以及行内容
	protected void onDraw(Canvas canvas) {   
		super.onDraw(canvas);
	
		// Turns on anti-aliasing and bitmap filtering for everything drawn on this canvas.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 
	                 Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG)); 
		//(1)控件外边框  
		RectF outsideRectf = new RectF(startX,startY,startX+linerViewWidth,startY+linerViewHeight);
		canvas.drawRoundRect(outsideRectf, 8, 8, outsideBackgroundPaint);
		
		//(2)控件内容背景
		RectF innerRectf = new RectF(startX+1, startY+1, startX+linerViewWidth-1, startY+linerViewHeight-1);
		canvas.drawRoundRect(innerRectf, 8, 8, bodyBackgroundPaint);
				
		if(displayModel.equals(STATIC_MODEL)){
			drawStaticDisplay(canvas);
		}
		else {
			drawDynamicDisplay(canvas);
		}
	} 
	   
	//画动态的内容、焦点框、焦点标识、以及行间的分割线
	private void drawDynamicDisplay(Canvas canvas) {
		// startColY tracks the bottom edge of the current row; text, icon and separator are placed
		// relative to it.
		float startColY = startY + rowHeight;
		float bgStartColY=startY;
		// Text baseline offset from the row's bottom: with rowHeight 60 the baseline sits 60/3 + 2
		// = 22 px above the row line.
		float interval = rowHeight / 3 + 2;
		// The arrow icon is right-aligned, one inner padding in from the right edge.
		float flagStartColX = startX + linerViewWidth - innerPadding - bitmap.getWidth();
		float flagInterval=  bitmap.getHeight()+AndroidUtils.averageSpace(rowHeight, bitmap.getHeight());
		for (int i = 0; i < rowNum; i++) {   
			//绘制焦点框 
			if (i == index && focusModel ) {
				RectF rectfocus = new RectF(startX + 2, bgStartColY + 2,   
										startX + linerViewWidth - 3, bgStartColY + rowHeight - 3);
				canvas.drawRoundRect(rectfocus, 3, 3, rowFocusPaint);
			}  
			// 绘制文本
			canvas.drawText(rowsContent[i], startX+innerPadding, startColY - interval, rowValuePaint);   
			//绘制标识---指向性箭头
			canvas.drawBitmap(bitmap, flagStartColX, startColY - flagInterval, rowFlagPaint);         
			// Separators go only between rows, so the last row has none and the frame closes the
			// box.
			if (i < rowNum-1) {              
				//绘制分割线---标注焦点
				canvas.drawLine(startX, startColY, startX + linerViewWidth, startColY, rowLinePaint);
			}
			startColY += rowHeight;
			bgStartColY +=rowHeight;
		}
	}
	
	private void drawStaticDisplay(Canvas canvas) {
		float startColY = startY + rowHeight;
		// Row names are right-aligned at this x (one third of the width plus 15), and values start
		// 4 px to its right.
		float startRowX = linerTitleWidth + 15;
		float interval = rowHeight / 3 + 2;
		Set<?> set = hashMap.keySet(); 
		Iterator<?> ite = set.iterator();
		int bitmapIndex = 0;
		while(ite.hasNext()){
			// drawableList is indexed by row position, which works because setValues(HashMap,
			// int[]) only keeps a list whose length equals the map size.
			if(drawableList != null){			
				Bitmap bitmapFlag = BitmapFactory.decodeResource(getResources(), drawableList[bitmapIndex]);
				canvas.drawBitmap(bitmapFlag, startX+4, startColY-rowHeight+6 , lineFlagPaint);
			}
			//绘制rowName
			Object rowNameObj = ite.next();
			String rowName = rowNameObj.toString();
			Log.v(TAG,"name = "+rowName);
			canvas.drawText(rowName+": ", startRowX, startColY - interval, rowNamePaint);
			Object rowValueObj = hashMap.get(rowName);
			// A null value draws no text, as the setter counts no lines for it.
			String rowValue = rowValueObj == null ? null : rowValueObj.toString();
			// Splits the value into lines that fit the width to the right of the names.
			String[] temp = AndroidUtils.getRowsValue(rowValuePaint, rowValue, 
														this.linerViewWidth - startRowX);
			if(temp != null){
				int rowNum = temp.length;
				for(int i = 0; i < rowNum; i++){
					canvas.drawText(temp[i],startRowX + 4, startColY - interval, rowValuePaint);
					if(i < rowNum - 1){
						// Each wrapped line after the first moves startColY down one font height,
						// pushing the separator and all later rows down. This matches the extra
						// height sonRowsNum adds in onMeasure.
						startColY += AndroidUtils.getFontHeight(rowValuePaint);	
					}
				}
			}
			//绘制行间的分割线
			if(bitmapIndex < rowNum - 1){
				canvas.drawLine(startX, startColY, startX + linerViewWidth, startColY, rowLinePaint);  
			}
			bitmapIndex++;
			startColY += rowHeight;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// At either end the method returns false, so the key is left unhandled instead of being
		// consumed.
		if (keyCode==KeyEvent.KEYCODE_DPAD_UP) {
			if(index>0){
				index--;
				invalidate();
				return true;
			}
		}
		else if (keyCode==KeyEvent.KEYCODE_DPAD_DOWN) {
			if(index<rowNum-1){
				index++;
				invalidate();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 高度按行数和子行数计算，宽度取父容器给定的宽度
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);		
		int mWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		int mHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int mHeightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Height = rows × rowHeight + extra wrapped lines × font height; for 3 entries that wrap
		// to 2, 1 and 3 lines, that is 3 rows plus 3 extra lines.
		linerViewHeight = rowHeight*rowNum + sonRowsNum *AndroidUtils.getFontHeight(rowValuePaint);
		linerViewWidth=mWidthSize-getPaddingLeft()-getPaddingRight();
		linerTitleWidth=linerViewWidth/3;
		int mHeight;
		// EXACTLY takes the parent's size; other modes take the content height plus vertical
		// padding.
		if (mHeightMode == MeasureSpec.EXACTLY) {
			mHeight = mHeightSize;
		} else if (mHeightMode == MeasureSpec.AT_MOST) {
			mHeight = (int) (linerViewHeight+getPaddingTop()+getPaddingBottom());
		} else {
			mHeight = (int) (linerViewHeight+getPaddingTop()+getPaddingBottom());
		}
		Log.i(TAG,"height = "+mHeight);
		setMeasuredDimension(mWidthSize, mHeight);
	}

	// 触屏事件 
	public boolean onTouchEvent(MotionEvent event) {  

		if (event.getAction() == MotionEvent.ACTION_DOWN) {   
			Log.v(TAG, "onTouchEvent ACTION_DOWN");
			// Taking focus on touch lets the D-pad keys reach onKeyDown afterwards.
			requestFocus(); 
			if(displayModel.equals(DYNAMIC_MODEL)){
				// The press highlight is only applied in dynamic mode, and ACTION_UP restores
				// bodyColor.
				bodyBackgroundPaint.setColor(Color.rgb(255,119,0));
			}
			invalidate();
		} 
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			Log.v(TAG,"onTouchEvent else");
			//ensure background color is original color.
			bodyBackgroundPaint.setColor(bodyColor);                   
			invalidate();
		}
		return super.onTouchEvent(event);
	}	
	
	/**
	 * Wraps the single string in a vector, which gives dynamic mode with one row.
	 */
	public void setValues(String rowContent){
		Vector<String> v = new Vector<String>();
		v.add(rowContent);
		setValues(v);
	}
	
	public void setValues(String[] rowsContent){
		// A null array keeps the earlier content and mode but still triggers a relayout and
		// redraw.
		if(rowsContent != null){
			displayModel=DYNAMIC_MODEL;
			this.rowsContent=rowsContent;
			rowNum=rowsContent.length;
		}
		requestLayout();
		invalidate();
	}
	public void setValues(Vector<String> rowContent){
		if(rowContent!=null){
			displayModel=DYNAMIC_MODEL;
			rowNum=rowContent.size();
			rowsContent=new String[rowNum];
			// Copies into a new array, so later changes to the vector do not change the drawn
			// rows.
			rowContent.copyInto(rowsContent);
		}
		requestLayout();
		invalidate();
	}
	public void setValues(HashMap hashValue, int[] draws){
		// Must run first: it clears drawableList, and the icon list is assigned only after that.
		setValues(hashValue);
		if(draws != null){
			// On a size mismatch the rows get no icons; a null map keeps the previous list.
			if(hashValue != null && (hashValue.size() == draws.length)){
				this.drawableList = draws;
			}
		}
	}
	
	@SuppressWarnings("static-access")
	public void setValues(HashMap hashValue){
		if(hashValue != null){
			displayModel = STATIC_MODEL;
			this.hashMap = hashValue;
			rowNum = hashValue.size();
			// Static rows are shorter than dynamic ones; this height persists until the
			// constructor values are set again, which no other setter does.
			rowHeight = AndroidUtils.getFontHeight(rowValuePaint) * 2.584f;
			// Wraps values against the two-thirds of the width that the names do not take, using
			// the width known when the setter runs.
			float rowValueWidth = linerViewWidth - linerTitleWidth;
			this.sonRowsNum = 0;
			// A new map drops the icons of the previous one; setValues(HashMap, int[]) sets its own.
			this.drawableList = null;
			Iterator<?> iterator = hashValue.values().iterator();
			while(iterator.hasNext()){
				Object rowValueObj = iterator.next();
				if(rowValueObj != null){
					String rowValue = rowValueObj.toString();
					String[] temp = AndroidUtils.getRowsValue(rowValuePaint, rowValue, rowValueWidth);
					if(temp != null){
						this.sonRowsNum += temp.length;
					} 
					else {
						this.sonRowsNum += 1;
					}
				}
			}
			// Subtracting one line per entry leaves only the extra lines; for values that wrap to
			// 2, 1 and 3 lines this gives 6 − 3 = 3.
			this.sonRowsNum -= hashValue.size() ;
			Log.i(TAG,"sonRowsNum = "+this.sonRowsNum);
		}
		requestLayout();
		invalidate();
	}
	
	/**
	 * Does not redraw; the new selection shows on the next draw.
	 */
	public void setIndex(int index) {
		this.index = index;
	}
	
	public void setFocusModel(boolean focus) {
		this.focusModel = focus;
	}
}
