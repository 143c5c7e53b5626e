/*
 * Draws a scrollable data table on a canvas, keeps a focused cell, and edits the row value arrays
 * it gets from TableData in place as the user taps, presses arrow keys, types or flings. The first
 * column is always shown at half the width, and a window of STATIONARY_COL - 1 further columns
 * starting at startShowCol shares the other half, while startIndex picks the first data row shown
 * under the header. Focus lives in indexX (data column) and indexY (screen row, with the header as
 * row 0), so the focused data row is startIndex + indexY - defaultIndexY. setTableData must run
 * before the view is measured or drawn, because onMeasure, onDraw and updateDisplayNum read heads,
 * rowValues and inputType, and rowValues and inputType start null. Each inputType code decides how
 * a cell is drawn and edited: 0 toggles CHECKED and UNCHECKED, 1 opens a choice dialog, 2 allows
 * longer typed text, 3 and 4 are number-filtered, and 8 shows marker bitmaps.
 */
package selbeRex.mobile.android.apis.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.model.TableData;
import selbeRex.mobile.android.apis.util.AndroidUtils;

import java.util.HashMap;

/**
 * Subclasses can change behaviour through setContentColor, needShowInputSoftBoard, transferUoms
 * and the protected fields.
 */
public class TableView extends View
{
    private static final String TAG = "TableView";

    /** 默认一屏的列数 */
    public final static int STATIONARY_COL = 5;

    /**
     * Cell values for input type 0 columns: a tap swaps CHECKED and UNCHECKED, while DISABLED,
     * which every column type recognises, draws a diagonal line and blocks typing.
     */
    public final static String UNCHECKED ="UNCHECKED";

    public final static String CHECKED = "CHECKED";

    public final static String DISABLED = "disabled";

    /**
     * Marker values that make a cell draw the checked or unchecked bitmap instead of text; in type
     * 8 columns a tap on either marker fires singleMutipleListener and the selector is not drawn.
     */
    public static final String SPECIAL_VALUE_CHECKED = "\u03B4";

    public static final String SPECIAL_VALUE_UNCHECKED = "\u03A8";

    /** 存储用于选择的多个复选框的选项 */
    protected HashMap<String, String> mutipleItems;

    /**
     * 表格的宽度
     */
    protected float tableWidth;

    /**
     * 表格的高度
     */
    private float tableHeight;

    /**
     * 行高度
     */
    protected float rowHeight;

    /**
     * 第一列的宽度
     */
    protected float colHeadWidth;

    /**
     * 其他列的宽
     */
    protected float colWidth;

    /**
     * 列数
     */
    protected int columnNums = 0;

    /**
     * 默认开始显示第二列
     */
    public int startShowCol = 1;

    /**
     * 是否点击了备注按钮
     */
    private boolean isPressingNote = false;

    /**
     * 行数
     */
    private int rowNums = 0;

    /**
     * 列做头的值
     */
    protected String[] heads = {"title1","title2"};

    /**
     * 每行的值
     */
    protected TableData.RowValue[] rowValues = null;

    /**
     * item的值输入类型
     */
    protected int[] inputType = null;

    /** X轴方向选择的位置 */
    protected int indexX = 0;

    /** Y轴方向选择的位置 */
    protected int indexY = 1;

    /** 默认的Y轴方向选择的位置 */
    protected int defaultIndexY = 1;

    /** 是否第一列处于焦点位置 */
    protected boolean isFirstCol = false;

    /** 每行的起始的值的index */
    public int startIndex = 0;

    /** 允许输入的最大数量 */
    public final byte maxInputNum = 8;

    /** 第一列的列明 */
    protected String firstColumnTitleName = null;

    /** table的标题 */
    private String title;

    /**
     * Told of vertical arrow-key moves by moveSelection, with the direction, the new indexY and
     * the row height.
     */
    private OnCellFocusChangedListener listener = null;

    //用于手势识别
    private GestureDetector gestureDetector;

    //用于保存旧的焦点行
    int oldIndexY = 0;
    /** 选中description中的项点击事件 */
    protected SingleChoiceAndMutipleListener singleMutipleListener;

    /**
     * Context used to build the choice dialog and the fling toasts.
     */
    protected Context mcontext;

    /**
     * Called on each touch up with the new and the previous focused screen row.
     */
    protected OnFocusChangedListener onFocusChangedListener;

    /** 表格的标题 */
    private Paint titlePaint;

    /**  表格头文字画笔 */
    private Paint headPaint;

    /**  表格头的背景 */
    private Paint headBackgroundPaint;

    /**  表格文字画笔 */
    private Paint contentPaint;

    /**  表格填充的画笔（斑马线） */
    private Paint zibraPaint;

    /**  表格线的画笔 */
    private Paint linePaint;

    /**  不可用单元格的画笔 */
    private Paint disabledPaint;

    /**  选择框外圈画笔 */
    private Paint selectorOutsidePaint;

    /**  选择框内圈画笔 */
    private Paint selectorInsidePaint;

    /**  checkbox画笔 */
    private Paint choicePaint;

    /**  mutiple画笔 */
    private Paint multiplePaint;

    /**  备注画笔 */
    private Paint notePaint;

    /** 内容的颜色 */
    private int contentColor;

    /**
     * Decoded and scaled in initialize and recycled in release; drawValue reads checked, unchecked
     * and multipleBit on every draw.
     */
    private Bitmap checked;

    private Bitmap unchecked;

    private Bitmap multipleBit;

    private Bitmap rowNoteNormal;

    private Bitmap rowNotePressed;

    /** 是否显示初始化的列数据 */
    private boolean displayInitRow;

    /** 当前页数。要显示索引当前页。 */
    protected int displayNum;

    /**
     * Field initializers run before this body, so gestureListener is already set when the detector
     * is built.
     */
    public TableView(Context context) {
        super(context);
        mcontext = context;
        initialize(context, null);
        //用于手势识别
        gestureDetector = new GestureDetector(gestureListener);
    }

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mcontext = context;
        initialize(context, attrs);
        //用于手势识别
        gestureDetector = new GestureDetector(gestureListener);
    }

    private void initialize(Context context, AttributeSet attrs)
    {
        // Focusable in touch mode so arrow keys reach onKeyDown after a tap.
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Being long-clickable makes View.onTouchEvent report events as handled, so the move and
        // up events of a touch keep arriving here.
        setLongClickable(true);

        titlePaint = new Paint();
        contentPaint = new Paint();
        linePaint = new Paint();
        headPaint = new Paint();
        selectorOutsidePaint = new Paint();
        selectorInsidePaint = new Paint();
        headBackgroundPaint = new Paint();
        choicePaint = new Paint();
        multiplePaint = new Paint();
        notePaint = new Paint();
        zibraPaint = new Paint();
        disabledPaint = new Paint();

        // Attributes are read by index from the TableView styleable; each call falls back to its
        // default when the layout does not set that attribute.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TableView);

        title = ta.getString(1);

        titlePaint.setColor(ta.getColor(4, Color.BLACK));
        headPaint.setColor(ta.getColor(8, Color.BLACK));
        headPaint.setTypeface(Typeface.DEFAULT_BOLD);
        headPaint.setTextSize(ta.getDimension(6, 16f));
        headBackgroundPaint.setColor(ta.getColor(9, Color.WHITE));
        disabledPaint.setColor(ta.getColor(13, Color.BLUE));
        linePaint.setColor(ta.getColor(7, Color.BLACK));
        zibraPaint.setColor(ta.getColor(14, Color.WHITE));
        // Selector colors are fixed rather than styled: a dark outer ring and a light fill.
        selectorOutsidePaint.setColor(0xFF001F65);
        selectorInsidePaint.setColor(0xFF94CBFF);
        // Kept so drawValue can restore contentPaint after setContentColor recolors it.
        contentColor = ta.getColor(11, Color.BLACK);
        contentPaint.setColor(contentColor);
        contentPaint.setTextSize(ta.getDimension(5, 14f));
        setBackgroundColor(ta.getColor(12, Color.WHITE));

        // The two radio bitmaps are scaled to 26 and 28 pixels square; multipleBit keeps its
        // decoded size.
        checked = BitmapFactory.decodeResource(getResources(), R.drawable.btn_radio_on);
        checked = Bitmap.createScaledBitmap(checked, 26, 26, false);
        unchecked = BitmapFactory.decodeResource(getResources(), R.drawable.btn_radio_off);
        unchecked = Bitmap.createScaledBitmap(unchecked, 28, 28, false);
        multipleBit = BitmapFactory.decodeResource(getResources(), R.drawable.multiple);

        // The TypedArray must be recycled once all attributes have been read.
        ta.recycle();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        //设置画布的滤镜
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));

        //画表格头
        drawHeads(canvas);

        //画表格值
        drawValue(canvas, getPaddingLeft(), getPaddingTop());

        // Grid lines are drawn last so they sit over backgrounds and text; rowNums + 1 horizontal
        // lines bound rowNums screen rows, the header included.
        float startRowX = getPaddingLeft();
        float stopRowX = tableWidth + getPaddingLeft();
        float rowsY = getPaddingTop();

        // 画表格行线
        for (int i = 0; i < rowNums + 1; i++)
        {
            canvas.drawLine(startRowX, rowsY, stopRowX, rowsY, linePaint);
            rowsY += rowHeight;
        }

        //画竖直线
        float startColY = getPaddingTop();
        // Vertical lines run from the top padding down to tableHeight minus the bottom padding;
        // the first step is colHeadWidth and the rest colWidth, giving columnNums + 1 lines.
        float stopColY = tableHeight - getPaddingBottom();
        float colX = getPaddingLeft();
        for (int i = 0; i < columnNums + 1; i++)
        {
            canvas.drawLine(colX, startColY, colX, stopColY, linePaint);
            if(i == 0)
                colX += colHeadWidth;
            else
                colX += colWidth;
        }
    }

    /**
     * 载入表格头
     *
     * @param canvas
     */
    protected void drawHeads(Canvas canvas)
    {
        //首先画矩形的背景
        float left = getPaddingLeft();
        // The header strip spans the whole table width and is one rowHeight tall.
        float top = getPaddingTop();
        float right = tableWidth + getPaddingLeft();
        float buttom = rowHeight + getPaddingTop();
        canvas.drawRect(left,top, right, buttom, headBackgroundPaint);

        if (heads != null)
        {
            // Column 0 comes first, then heads startShowCol to startShowCol + STATIONARY_COL - 2;
            // with startShowCol 3 that is heads 3, 4, 5 and 6.
            float startLeft = getPaddingLeft();
            //header画第一列
            drawHeadCell(canvas, 0, startLeft);

            startLeft += colHeadWidth;

            //画剩余的列
            for (int i = startShowCol; i < startShowCol + STATIONARY_COL - 1; i++)
            {
                drawHeadCell(canvas, i, startLeft);
                startLeft += colWidth;
            }
        }
    }

    /**
     * Draws one head clipped to its own cell so long text cannot spill into the next column; an
     * index past the end of heads draws nothing.
     */
    private void drawHeadCell(Canvas canvas, int i, float startLeft)
    {
        //判断i是否有效，
        if(i < heads.length)
        {
            float width;
            canvas.save();
            //画头
            width = colWidth;
            if (i == 0)
                width = colHeadWidth;
            canvas.clipRect(startLeft,
                    getPaddingTop(),
                    startLeft + width,
                    getPaddingTop() + rowHeight);

            float fontH = AndroidUtils.getFontHeight(headPaint);
            //画头的值
            String head = heads[i];

            // Scroll hints appear only when there are more heads than fit: '>' after the last
            // visible scrolling column unless it is the final head, and '<' before the first
            // scrolling column unless it is column 1.
            if (heads.length > STATIONARY_COL)
            {
                //加上前标
                if (i - startShowCol == 3 && i < heads.length - 1)
                {
                    head += ">";
                }
                if (i - startShowCol == 0 && i != 1)
                {
                    head = "<" + head;
                }
            }

            // The horizontal offset is measured from heads[i] without the added arrow characters;
            // subtracting the top padding from intervalH moves the baseline rowHeight - intervalH
            // down by that padding.
            float intervalW = AndroidUtils.averageSpace(width, headPaint.measureText(heads[i]));
            float intervalH = AndroidUtils.averageSpace(rowHeight, fontH) - getPaddingTop();

            canvas.drawText(head, startLeft + intervalW , rowHeight - intervalH, headPaint);
            canvas.restore();
        }
    }

    /**
     * 画选择框
     *
     * @param canvas
     * @param content
     * @param left
     * @param baseLine
     * @param showWidth
     */
    private void drawSelector(Canvas canvas, String content, float left, float baseLine, float showWidth)
    {
        // A DISABLED cell shows an empty selector.
        String s = content;
        if (DISABLED.equals(content))
        {
            s = "";
        }
        // Text is wrapped to the cell width, and the selector grows by one rowHeight for each
        // extra line; at least one line is assumed when no lines come back.
        String[] rows = AndroidUtils.getRowsValue(contentPaint, s, showWidth);
        int rowsNum = 1;
        if(rows != null && rows.length > 0)
        {
            rowsNum = rows.length;
        }
        // top sits one pixel below the row's top edge, and bottom starts at baseLine, which
        // drawValue passes as the row's bottom edge.
        float top = baseLine - (rowHeight - 1);
        float bottom = baseLine + (rowHeight) * (rowsNum - 1);
        Log.v(TAG, "bottom = " + bottom + " tableHeight = " + tableHeight);
        //下面选取时如果出屏幕，则向上走
        int orientation = 1;
        // If growing downward would pass tableHeight while the whole box still fits, it grows
        // upward: with rowHeight 30, baseLine 300 and three lines, bottom 360 exceeds a
        // tableHeight of 330, so the box becomes 211 to 300 and orientation turns -1.
        if(bottom > tableHeight && (bottom - top) < tableHeight)
        {
            bottom = baseLine;
            top = baseLine - (rowHeight) * rowsNum + 1;
            orientation = -1;
        }
        RectF rectOutside = new RectF(left, top, left + showWidth, bottom);
        canvas.drawRoundRect(rectOutside, 5, 5, selectorOutsidePaint);
        // The inner rectangle is inset by one pixel, leaving a one-pixel outer ring.
        RectF rectInside = new RectF(left + 1, top + 1, left + showWidth - 1,  bottom - 1);
        canvas.drawRoundRect(rectInside, 5, 5, selectorInsidePaint);

        float contentBottomIntervel = AndroidUtils.averageSpace(rowHeight, AndroidUtils.getFontHeight(contentPaint));

        if(rows != null)
        {
            for (int i = 0; i < rows.length; i++)
            {
                String row = rows[i];
                float realWidth = AndroidUtils.getFontWidth(contentPaint, row);
                float intervalLeft = AndroidUtils.averageSpace(showWidth, realWidth);
                //指定了居中
                float textBottom = baseLine + orientation * rowHeight * i - contentBottomIntervel;
                if (orientation == -1)
                {
                    textBottom = baseLine + orientation * rowHeight * (rows.length - i - 1) - contentBottomIntervel;
                }

                float textLeft = left + intervalLeft;
                canvas.drawText(row, textLeft, textBottom, contentPaint);
            }
        }
    }

    /**
     * Draws every visible data row from startIndex, records where the focused cell lies, and
     * paints the selector last so it covers that cell.
     */
    protected void drawValue(Canvas canvas, float startRowX, float startColY)
    {
        float width;
        float rowTop = startColY + rowHeight;
        // rows is capped by both the screen row count and the data, and showRows stops at the last
        // data row: startIndex 15, rowNums 10 and 20 rows draw data rows 15 to 19.
        int rows = Math.min(rowNums, rowValues.length);

        float selectorLeft = 0;
        float selectorBaseline = 0;
        float selectorShowWidth = 0;
        String selectorValue = null;

        float fontH = AndroidUtils.getFontHeight(contentPaint);
        float intervalH = AndroidUtils.averageSpace(rowHeight, fontH);
        // Bitmap offsets are computed once per draw from the bitmap sizes; the horizontal one uses
        // colWidth for every column.
        float intervalHeightChoice = AndroidUtils.averageSpace(rowHeight, checked.getHeight());
        float intervalHeightMutiple = AndroidUtils.averageSpace(rowHeight, multipleBit.getHeight());
        float intervalWidthChoice = AndroidUtils.averageSpace(colWidth, checked.getWidth());
        width = colWidth;
        int showRows = startIndex + rows;
        if (showRows > rowValues.length)
        {
            showRows = rowValues.length;
        }
        String[] values;
        //画表格的值
        int colNums = heads.length;
        for (int i = startIndex; i < showRows; i++)
        {
            values = rowValues[i].getValues();

            //画斑马线
            if (i % 2 == 0)
            {
                // Stripes follow the even data row index, so they scroll with the data rather than
                // staying at fixed screen positions.
                canvas.drawRect(startRowX + 2,
                        rowTop,
                        getWidth() + startRowX - 2,
                        rowTop + rowHeight - 2,
                        zibraPaint);
            }

            // Once a column left of startShowCol is reached, canPaintCol turns false and every
            // later screen column j draws data column startShowCol + j - 1; with startShowCol 3
            // and seven heads, j 1 to 4 draw columns 3 to 6 and j 5 and 6 are skipped, while with
            // startShowCol 1 each j draws column j.
            boolean canPaintCol = true;
            //逐列画值，第一列固定显示
            for (int j = 0; j < colNums; j++)
            {
                canvas.save();
                int showColIndex = j;
                if (j == 0 )
                {
                    width = colHeadWidth;
                }
                else if(j >= startShowCol && canPaintCol)
                {
                    width = colWidth;
                }
                else
                {
                    width = colWidth;
                    if (j < colNums)
                    {
                        //从第二列开始。
                        showColIndex = startShowCol + j - 1;
                    }
                    //如果大于长度，则跳过
                    if (showColIndex < colNums)
                    {
                        canPaintCol = false;
                    }
                    else
                    {
                        continue;
                    }
                }

                //根据不同的输入类型，画不同的值
                if (inputType[showColIndex] == 0)
                {
                    //choice
                    if (values[showColIndex].equals(CHECKED))
                    {
                        // Type 0 cells draw the checked or unchecked bitmap or the disabled
                        // diagonal; any other value in them draws nothing.
                        canvas.drawBitmap(checked, startRowX + intervalWidthChoice, rowTop + intervalHeightChoice, choicePaint);
                    }
                    else if (values[showColIndex].equals(DISABLED))
                    {
                        canvas.drawLine(startRowX + 2,
                                rowTop + 2,
                                startRowX + width - 3,
                                rowTop + rowHeight - 1,
                                disabledPaint);
                    }
                    else if (values[showColIndex].equals(UNCHECKED))
                    {
                        canvas.drawBitmap(unchecked, startRowX + intervalWidthChoice, rowTop + intervalHeightChoice, choicePaint);
                    }
                }
                else if (inputType[showColIndex] == 1 && 0 == values[showColIndex].length())
                {
                    //mutiple
                    canvas.drawBitmap(multipleBit, startRowX + intervalWidthChoice, rowTop + intervalHeightMutiple, multiplePaint);
                }
                else
                {
                    // Only an empty type 1 cell shows the multiple bitmap; a filled one falls
                    // through to here and draws like any other value, clipped to its cell.
                    canvas.clipRect(startRowX, rowTop, startRowX + width,  rowTop + rowHeight);
                    if (SPECIAL_VALUE_CHECKED.equals(values[showColIndex]))
                    {
                        //选中状态
                        canvas.drawBitmap(checked, startRowX + intervalWidthChoice, rowTop + intervalHeightChoice, choicePaint);
                    }
                    else if (SPECIAL_VALUE_UNCHECKED.equals(values[showColIndex]))
                    {
                        //未选中
                        canvas.drawBitmap(unchecked, startRowX + intervalWidthChoice, rowTop + intervalHeightChoice, choicePaint);
                    }
                    else if (DISABLED.equals(values[showColIndex]))
                    {
                        //画表格值不可选颜色
                        canvas.drawLine(startRowX + 2,
                                rowTop + 2,
                                startRowX + width - 3,
                                rowTop + rowHeight - 1,
                                disabledPaint);
                    }
                    else
                    {
                        // Subclasses can recolor a value through setContentColor. The paint is set
                        // back to the styled content color afterwards.
                        setContentColor(contentPaint, showColIndex, values[showColIndex]);
                        //表格数据左对齐
                        canvas.drawText(values[showColIndex], startRowX + 2, rowTop + rowHeight - intervalH, contentPaint);

                        contentPaint.setColor(contentColor);
                    }
                }

                //记录选中单元格的位置
                if (i - startIndex == indexY - defaultIndexY && (j == indexX - startShowCol + 1))
                {
                    // The focused cell is the one whose screen row is indexY - defaultIndexY and
                    // whose screen column is indexX - startShowCol + 1; its left edge, bottom
                    // edge, width and value feed drawSelector.
                    selectorLeft = startRowX;
                    selectorBaseline = rowTop + rowHeight;
                    selectorShowWidth = width;
                    selectorValue = values[showColIndex];
                }
                startRowX += width;
                canvas.restore();
            }
            // Each row restarts at the left padding.
            startRowX = getPaddingLeft();
            //画下一行
            rowTop += rowHeight;
        }

        // The selector is skipped for type 0 and 1 columns and for type 8 cells holding a marker
        // value; every other column type gets it.
        if (indexX < inputType.length)
        {
            if (inputType[indexX] == 0
                    || inputType[indexX] == 1)
            {
                // Choice and multiple columns show no selector.
            }
            else
            {
                if (inputType[indexX] != 8
                        || (!SPECIAL_VALUE_CHECKED.equals(selectorValue)
                                && !SPECIAL_VALUE_UNCHECKED.equals(selectorValue)))
                {
                    drawSelector(canvas, selectorValue, selectorLeft, selectorBaseline, selectorShowWidth);
                }
            }
        }
    }

    /**
     * Receives the data column index and the cell text; it does nothing here.
     */
    protected void setContentColor(Paint contentPaint, int showColIndex, String content)
    {
    }

    protected void updateFocusValue(String newChar)
    {
        // Appends newChar to the focused cell, leaving column 0, rows outside the data and
        // DISABLED cells unchanged. The row is indexY + startIndex - 1, which matches startIndex +
        // indexY - defaultIndexY while defaultIndexY is 1. Most cells take up to maxInputNum (8)
        // characters and type 2 cells up to 24, so "1234567" becomes "12345678" and further input
        // is dropped. A null cell is set to newChar.
        int index = indexY + startIndex - 1;
        int maxInputNumForCol = maxInputNum;

        if(indexX > 0 && index >= 0 && index < rowValues.length)
        {
            String[] rowvalue = rowValues[indexY + startIndex - 1].getValues();

            Log.v(TAG, "rowvalue[indexX]" + rowvalue[indexX]);
            if (!DISABLED.equals(rowvalue[indexX]))
            {
                if (rowvalue[indexX] != null)
                {
                    //输入类型为2时最大长度为24
                    if (inputType[indexX] == 2)
                    {
                        maxInputNumForCol = 24;
                    }

                    if (rowvalue[indexX].length() < maxInputNumForCol)
                        rowvalue[indexX] += newChar;
                }
                else
                {
                    rowvalue[indexX] = newChar;
                }
            }

            // Redraws whenever the row was in range, even if nothing changed.
            invalidate();
        }
    }

    protected void deleteValue()
    {
        // Removes the last character of the focused cell; a one-character or empty value becomes
        // empty, and a null value stays null.
        int index = indexY + startIndex - 1;

        if(index >= 0 && index < rowValues.length)
        {
            String[] rowvalue = rowValues[indexY + startIndex - 1].getValues();
            if (rowvalue[indexX] != null)
            {
                if (rowvalue[indexX].length() > 1)
                {
                    rowvalue[indexX] = rowvalue[indexX].substring(0, rowvalue[indexX].length() - 1);
                }
                else
                {
                    rowvalue[indexX] = "";
                }
            }

            invalidate();
        }
    }


    /**
     * 设置焦点。
     * 因为touchUp和touchDowm都要使用
     */
    private void setFocusIndex(float eventX, float eventY)
    {
        //第一行为title。
        if (eventY < rowHeight * defaultIndexY)
            return;

        // Taps in the header band return early and leave focus as it was; coordinates are used as
        // given, without subtracting padding.
        if (eventX < colHeadWidth)
        {
            indexX = 0;
            isFirstCol = true;
        }
        else
        {
            // Columns right of the fixed one are counted in colWidth steps from 1: with
            // colHeadWidth 200 and colWidth 50, x 290 gives 90 / 50 + 1 = 2.8, truncated to 2.
            float tempX = (eventX - colHeadWidth) / colWidth + 1;
            indexX = (int) tempX;
            isFirstCol = false;
        }

        // The screen column is shifted by startShowCol - 1 to give the data column, and this shift
        // applies to column 0 too.
        indexX += startShowCol - 1;
        // The screen row is eventY / rowHeight truncated, with the header as row 0.
        float tempY = eventY / rowHeight;
        indexY = (int) tempY;

        //如果长度大于行数据，则选取第一列
        if (indexY > rowValues.length)
        {
            // When the screen row exceeds the number of data rows, focus falls back to screen row
            // 1, column 0.
            indexY = 1;
            indexX = 0;
        }

        //防止数组越界
        if (indexX >= inputType.length)
        {
            // Keeps the column within the inputType array.
            indexX = inputType.length - 1;
        }
    }

    /**
     * Touch down only moves the focus; toggles and dialogs wait for touch up.
     */
    private void setFocusByTouchDown(float eventX, float eventY)
    {
        setFocusIndex(eventX, eventY);
    }

    private void setFocusByTouchUp(float eventX, float eventY)
    {
        // Recomputes focus from the up position, acts on the cell according to its input type, and
        // finally calls needShowInputSoftBoard with the new focus.
        setFocusIndex(eventX, eventY);

        if(indexX < inputType.length)
        {
            //可选框输入类型，切换选中状态
            if (inputType[indexX] == 0)
            {
                // A negative row index clamps to the first row. A toggle moves CHECKED to
                // UNCHECKED freely, but UNCHECKED to CHECKED only when the row's getCheckAvailable
                // is true.
                int rowIndex = startIndex + indexY - defaultIndexY;
                if(rowIndex < 0)
                {
                    rowIndex = 0;
                }
                if(rowIndex < rowValues.length)
                {
                    String[] values = rowValues[rowIndex].getValues();
                    System.out.println("values[indexX] = " + values[indexX]);
                    if (!DISABLED.equals(values[indexX]))
                    {
                        if (values[indexX].equals(CHECKED))
                        {
                            values[indexX] = UNCHECKED;
                        }
                        else if(values[indexX].equals(UNCHECKED)
                                && rowValues[rowIndex].getCheckAvailable())
                        {
                            values[indexX] = CHECKED;
                        }
                    }
                }

                // The listener fires after any tap on a type 0 column, whether or not a value
                // changed.
                if (singleMutipleListener != null)
                {
                    singleMutipleListener.action();
                }
            }
            else if (inputType[indexX] == 1)
            {
                //用于mutiple争议选择
                int rowIndex = startIndex + indexY - defaultIndexY;
                //当点击了mutiple又有供选择的选项时
                if (mutipleItems != null && rowIndex < rowValues.length && rowValues[rowIndex].getPopReason())
                {
                    // Shown only when mutipleItems exists and the row's getPopReason is true; the
                    // dialog lists the map's values with item 0 preselected.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mcontext);
                    String[] reasons = new String[mutipleItems.size()];
                    mutipleItems.values().toArray(reasons);
                    dialog.setTitle(R.string.GENERAL_MUTIPLE_TITLE);
                    dialog.setSingleChoiceItems(reasons, 0, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            String[] values = rowValues[rowIndex].getValues();
                            // Picking item 0 clears the cell, and picking item n stores the key at
                            // position n, which matches because a HashMap's keySet and values
                            // iterate in the same order while the map is unchanged.
                            if (which == 0)
                            {
                                //点击第一项时清空
                                values[indexX] = "";
                            }
                            else
                            {

                                values[indexX] = mutipleItems.keySet().toArray()[which].toString();
                                Log.v(TAG, "values[indexX] " + values[indexX]);

                                Log.v(TAG, "mutiple ");
                            }

                            if(singleMutipleListener != null)
                            {
                                singleMutipleListener.action();
                            }

                            //重新刷新界面
                            invalidate();
                        }
                    }).show();
                }
            }
            else if(inputType[indexX] == 8)
            {
                int rowIndex = startIndex + indexY - defaultIndexY;
                if(rowIndex < rowValues.length)
                {
                    //当点击选择或是not选择时触发监听
                    String[] values = rowValues[rowIndex].getValues();
                    // Type 8 cells fire the listener only when they hold one of the two marker
                    // values; the tap itself changes no value.
                    if ((values[indexX].equals(SPECIAL_VALUE_CHECKED)
                            || values[indexX].equals(SPECIAL_VALUE_UNCHECKED))
                            && singleMutipleListener != null)
                    {
                        singleMutipleListener.action();
                    }
                }

            }
        }
        // Called after every touch up, with the column and screen row now focused.
        needShowInputSoftBoard(indexX, indexY);
    }

    /**
     * 子类实现，是否需要显示输入键盘
     * @param indexX
     * @param indexY
     */
    protected void needShowInputSoftBoard(int indexX, int indexY)
    {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        Log.v(TAG, "this is touch event");
        if (event.getAction() == MotionEvent.ACTION_UP)
        {

            // On up, focus is set again and the tapped cell is acted on, then
            // onFocusChangedListener gets the new indexY together with the row saved at touch
            // down.
            float eventX = event.getX();
            float eventY = event.getY();
            setFocusByTouchUp(eventX, eventY);

            if (onFocusChangedListener != null)
            {
                onFocusChangedListener.action(indexY, oldIndexY);
            }

            isPressingNote = false;
            invalidate();
        }
        else if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // On down, the cell being left is filtered before focus moves, and its screen row is
            // kept in oldIndexY for the up event.
            filterValue();
            oldIndexY = indexY;

            float eventX = event.getX();
            float eventY = event.getY();
            setFocusByTouchDown(eventX, eventY);
            invalidate();
        }

        // Every event also goes to the gesture detector, which turns horizontal flings into column
        // scrolling.
        gestureDetector.onTouchEvent(event);

        updateDisplayNum();
        // View.onTouchEvent returns true for this long-clickable view, so the rest of the gesture
        // keeps arriving.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Each arrow key first filters the cell being left, then moves focus one step; only these
        // four keys are consumed, and other keys return false without reaching View.onKeyDown.
        boolean done = false;
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_DPAD_UP:

            filterValue();
            moveSelection(0, -1);

            done = true;
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:

            filterValue();
            moveSelection(0, 1);
            done = true;
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:

            filterValue();
            moveSelection(-1, 0);
            done = true;
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:

            filterValue();
            moveSelection(1, 0);
            done = true;
            break;
        }

        return done;
    }

    //因为可能输入的是a.b或.c或.d等，故使用这方法
    public void filterValue()
    {
        // Everything runs inside one try block: any exception, for example from
        // Double.parseDouble, is logged and swallowed, and the view still redraws. transferUoms
        // runs after the type checks for every input type.
        try
        {
            //如果是可输入数值
            if (inputType[indexX] == 3
                    && !DISABLED.equals(getSelectorValue()))
            {
                Log.v(TAG, "filterValue  indexY = " + indexY + " indexX = " + indexX);
                // When the focus row is outside the data, the index falls back to 0 and the first
                // row is filtered instead.
                int rowIndex = startIndex + indexY - defaultIndexY;
                //由于indexY起始为第一个非标题
                if(rowIndex < 0 || rowIndex >= rowValues.length)
                {
                    rowIndex = 0;
                }
                String[] values = rowValues[rowIndex].getValues();
                String value = AndroidUtils.parseNumber(values[indexX]);
                if (!"".equals(value))
                {
                    double doubleVal = Double.parseDouble(value);
                    // Type 3 values are kept as the text from AndroidUtils.parseNumber and emptied
                    // outside 0 to 999, so 999.5 is emptied and 0 is kept.
                    if (doubleVal > 999 || doubleVal < 0)
                    {
                        value = "";
                    }
                }

                values[indexX] = value;
            }
            else if (inputType[indexX] == 4
                    && !DISABLED.equals(getSelectorValue()))
            {
                Log.v(TAG, "filterValue  indexY = " + indexY + " indexX = " + indexX);
                int rowIndex = startIndex + indexY - defaultIndexY;
                //由于indexY起始为第一个非标题
                if(rowIndex < 0 || rowIndex >= rowValues.length)
                {
                    rowIndex = 0;
                }
                String[] values = rowValues[rowIndex].getValues();
                int val = AndroidUtils.getIntByString(values[indexX]);
                // Type 4 values become an integer from 1 to 999 or empty: "12" stays "12", while
                // "0" and "1000" are emptied.
                if (val > 999 || val <= 0)
                {
                    values[indexX] = "";
                }
                else
                {
                    values[indexX] = String.valueOf(val);
                }
            }

            //把多余 eaches转变为cases
            transferUoms();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e(TAG, "fail to filter value!!!!!!!");
        }
        invalidate();
    }

    /**
     * 转换数量。把多余部一case打包的转变为整case
     */
    protected void transferUoms()
    {
        // Works on the focused row; rows outside the data are left alone.
        int rowIndex = startIndex + indexY - defaultIndexY;

        //防止越界
        if(rowIndex < 0 || rowIndex > rowValues.length - 1)
        {
            return;
        }

        TableData.RowValue rowValue = rowValues[rowIndex];
        if (rowValue.uomNum == 0)
        {
            Log.v(TAG, "uomNum = 0");
        }
        else
        {
            //if the specified uom number is great than 0,
            //then  need to transfer uom to case from each.
            String[] value = rowValue.getValues();
            // Column 1 holds cases and column 2 eaches, and whole uomNum groups of eaches move
            // into cases: with uomNum 12, 2 cases and 27 eaches become 4 cases and 3 eaches. A
            // negative uomNum changes nothing.
            if (value != null && value.length >= 3 )
            {
                int caseNum = AndroidUtils.getIntByString(value[1]);
                int eachNum = AndroidUtils.getIntByString(value[2]);
                if(eachNum >= rowValue.uomNum && rowValue.uomNum > 0)
                {
                    int addCaseNum = eachNum / rowValue.uomNum;
                    caseNum += addCaseNum;
                    eachNum = eachNum % rowValue.uomNum;
                    Log.v(TAG, "addCaseNum = " + addCaseNum);
                    value[1] = String.valueOf(caseNum);
                    value[2] = String.valueOf(eachNum);
                }
            }

            invalidate();
        }
    }

    /**
     * Moves the Selector object according to the change in the x-axis and y-axis.
     *
     * @param selectionX change on the x-axis
     * @param selectionY change on the y-axis
     */
    private void moveSelection(int selectionX, int selectionY)
    {
        // The step is applied before clamping, so vertical moves report the new, not yet clamped,
        // indexY and the row height to the cell listener.
        indexX += selectionX;
        indexY += selectionY;

        if (selectionY == -1)
        {
            if (listener != null)
            {
                listener.onFocusChanged(OnCellFocusChangedListener.ARROW_UP, indexY, rowHeight);
            }

        }
        else if (selectionY == 1)
        {
            if (listener != null)
            {
                listener.onFocusChanged(OnCellFocusChangedListener.ARROW_DOWN, indexY, rowHeight);
            }
        }

        //判断y轴是否越界
        if (indexY < defaultIndexY)
        {
            // Moving above the first data row keeps focus there and scrolls the window up one row
            // when it can.
            indexY = defaultIndexY;
            if(startIndex > 0 )  startIndex--;
        }
        else if (indexY >= rowNums)
        {
            //超出可见行数时向下滚动一行
            indexY = rowNums - 1;
            // Moving past the last screen row keeps focus on it and scrolls down one row while
            // startIndex + rowNums <= rowValues.length; with rowNums 10, 20 rows and startIndex 0,
            // a down press from screen row 9 sets startIndex to 1.
            if(startIndex + rowNums <= rowValues.length) startIndex++;
        }

        //判断x轴是否越界
        if (indexX <= 0)
        {
            // The column is clamped to 0 through columnNums - 1, so arrow keys reach at most data
            // column STATIONARY_COL - 1, whatever startShowCol is.
            indexX = 0;
        }
        else if (indexX >= columnNums - 1)
        {
            indexX = columnNums - 1;
        }

        updateDisplayNum();
        invalidate();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        Log.i(TAG, "widthSpecMode = " + getMeasureSpecModeString(widthSpecMode));
        Log.i(TAG, "widthSpecSize = " + widthSpecSize);

        Log.i(TAG, "heightSpecMode = " + getMeasureSpecModeString(heightSpecMode));
        Log.i(TAG, "heightSpecSize = " + heightSpecSize);

        // With displayInitRow the view sizes itself to all rows: rowNums is the data row count
        // plus the header, and the height fits them with padding plus 3 pixels. Otherwise rowNums
        // is the number of whole rows that fit the given height.
        if(displayInitRow)
        {
            rowNums = rowValues.length + 1;
            tableHeight = rowNums * rowHeight + getPaddingTop() + getPaddingBottom();
        }
        else
        {
            tableHeight = heightSpecSize - getPaddingTop() - getPaddingBottom();
            rowNums = (int) (tableHeight / rowHeight);
        }

        tableWidth = widthSpecSize - getPaddingLeft() - getPaddingRight();

        // The first column takes half the width and up to STATIONARY_COL - 1 columns share the
        // other half; a 400-pixel table with 7 heads gets colHeadWidth 200 and colWidth 50.
        columnNums = heads.length;
        if (columnNums > STATIONARY_COL)
        {
            columnNums = STATIONARY_COL;
        }

        colHeadWidth = tableWidth / 2;
        colWidth = tableWidth / 2  /  (columnNums - 1);

        Log.v(TAG + " ", "displayInitRow = " + displayInitRow + "tableWidth = " + tableWidth + " tableHeight = " + tableHeight);

        if(displayInitRow)
        {
            setMeasuredDimension(widthSpecSize, Math.round(tableHeight) + 3);
        }
        else
        {
            setMeasuredDimension(widthSpecSize, heightSpecSize);
        }
    }

    /**
     * Stores the sizing flag before loading the data, then requests layout so onMeasure recomputes
     * rowNums and tableHeight with it.
     */
    public void setTableData(TableData tableData, boolean displayInitRow) {
        this.displayInitRow = displayInitRow;
        setTableData(tableData);
        requestLayout();
    }

    public void setTableData(TableData tableData)
    {
        heads = tableData.getHead();
        rowValues = tableData.getRowvalues();
        inputType = tableData.getInputType();
        mutipleItems = tableData.getMutipleItems();
        // Row height is three times the content font height, and the view returns to the first
        // data row.
        rowHeight = AndroidUtils.getFontHeight(contentPaint) * 3;

        startIndex = 0;
        // The first column's title is captured only while firstColumnTitleName is null, because
        // updateDisplayNum rewrites heads[0] with the counter appended; later calls keep the title
        // from the first data set.
        if (heads.length != 0 && firstColumnTitleName == null)
        {
            firstColumnTitleName = heads[0];
        }
        updateDisplayNum();
        invalidate();
    }

    /**
     * 获取每行的数据
     * @return
     */
    public TableData.RowValue[] getRowValues()
    {
        return rowValues;
    }

    public float getRowHeight()
    {
        return rowHeight;
    }

    /**
     * 获取指定cell的数据
     * @param indexX
     * @param indexY
     * @return
     */
    public String getSelectorValue(int indexX, int indexY)
    {
        // indexY here is a screen row counted from 1 below the header, so the data row is
        // startIndex + indexY - 1.
        String[] values = rowValues[startIndex + indexY - 1].getValues();
        return values[indexX];
    }

    /**
     * 获取当前光标下表格中的值（从rowValues中取值）
     * @return
     */
    public String getSelectorValue()
    {
        // Returns null for type 8 columns and when focus is outside the data, so callers never get
        // a marker value from here.
        if(inputType.length > indexX && inputType[indexX] != 8)
        {
            int index = startIndex + indexY - defaultIndexY;
            if(rowValues.length > index && index >= 0)
            {
                String[] values = rowValues[index].getValues();
                return values[indexX];
            }
        }

        return null;
    }



    /** 设置当前光标下表格中的值（写入rowValues中） */
    public void setSelectorValue(String value)
    {
        // Writes only to columns whose type is neither 0 nor 8, since those change through taps;
        // the view redraws in every case.
        if(indexX < inputType.length && indexX >= 0
                && inputType[indexX] != 0
                && inputType[indexX] != 8)
        {
            int index = startIndex + indexY - defaultIndexY;
            if(rowValues.length > index && index >= 0)
            {
                String[] values = rowValues[index].getValues();
                values[indexX] = value;
            }
        }

        invalidate();
    }

    public void updateDisplayNum()
    {
        Log.v(TAG, "updateDisplayNum  indexY = " + indexY + " startIndex = " + startIndex);
        // The counter is the 1-based position of the focused row over the row count: indexY 3 and
        // startIndex 5 with 40 rows give "8/40", so heads[0] reads firstColumnTitleName followed
        // by "(8/40)".
        String displayNum = new StringBuilder().append(indexY + startIndex).append("/").append(rowValues.length).toString();

        heads[0] = firstColumnTitleName + "(" + displayNum + ")";
        invalidate();
    }

    private void flingMoveUp(int len)
    {
        // Moves the window up len rows, stopping at the first row.
        for(int i = 0 ; i < len; i++)
        {
            startIndex--;
        }
        if(startIndex < 0)
            startIndex = 0;

        invalidate();
    }

    private void flingMoveDown(int len)
    {
        // Scrolls only when there are more data rows than screen rows; startIndex is capped at
        // rowValues.length - rowNums + 1, so with 20 rows and rowNums 10 it stops at 11, leaving
        // the last data row on the bottom screen row because rowNums counts the header.
        if (rowValues.length > rowNums)
        {
            for (int i = 0; i < len; i++)
            {
                startIndex++;
            }

            Log.v(TAG, "flingMoveDown startIndex = " + startIndex
                    + " rowNums = " + rowNums
                    + " rowValues.length = " + rowValues.length);
            if (startIndex + rowNums > rowValues.length)
            {
                startIndex = rowValues.length - rowNums + 1;
            }
        }
        invalidate();
    }

    public void flingMoveLeft()
    {
        //显示的列小于实际列数，则滚动，大于则不滚动
        if(heads.length > STATIONARY_COL)
        {
            startShowCol++;
            if(startShowCol > heads.length - STATIONARY_COL + 1)
            {
                startShowCol = heads.length - STATIONARY_COL + 1;
                indexX = 0;
            }
            else
            {
                // While the window moves, indexX moves with it so focus keeps its screen column;
                // at the limit, focus goes to column 0.
                indexX ++;
            }

            Log.v(TAG, "this is fling move left");
            invalidate();
        }
    }

    public void flingMoveRight()
    {
        // Shifts the window back toward column 1, moving indexX down with it only when the window
        // actually moved, and never below 0.
        startShowCol--;
        if(startShowCol < 1)
        {
            startShowCol = 1;
        }
        else
        {
            indexX --;
            if(indexX <= 0) indexX = 0;
        }
        invalidate();
    }

    public void setOnFocusChangedListener(OnFocusChangedListener onFocusChangedListener)
    {
        this.onFocusChangedListener = onFocusChangedListener;
    }

    public void setSingleMutipleListener(SingleChoiceAndMutipleListener singleMutipleListener)
    {
        this.singleMutipleListener = singleMutipleListener;
    }

    private String getMeasureSpecModeString(int mode)
    {
        // Names the measure spec mode for logging; an unknown mode is shown as its decimal value.
        String modeString = null;

        switch (mode)
        {
        case MeasureSpec.AT_MOST:
            modeString = "MeasureSpec.AT_MOST";
            break;

        case MeasureSpec.EXACTLY:
            modeString = "MeasureSpec.EXACTLY";
            break;

        case MeasureSpec.UNSPECIFIED:
            modeString = "MeasureSpec.UNSPECIFIED";
            break;
        }

        if (modeString == null)
        {
            modeString = new Integer(mode).toString();
        }

        return modeString;
    }

    /**
     * 焦点行切换监听类
     */
    public interface OnFocusChangedListener
    {
        //手指抬起时触发该事件
        void action(int indexY, int oldIndexY);
    }

    /**
     * 列表项的值改变监听类
     */
    public interface SingleChoiceAndMutipleListener
    {
        /**
         * Called after a type 0 tap, after a choice in the multiple dialog, and after a type 8 tap
         * on a marker cell.
         */
        void action();
    }


    //用于处理手势事件的
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener()
    {
        private static final int MIN_DISTANCE = 20;

        private static final int MIN_VELOCITY = 20;

        public boolean onDown(MotionEvent e)
        {
            return true;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            Log.v(TAG,"velocityX = " + velocityX + " velocityY " + velocityY);
            int len = (int) (2 * Math.abs(velocityY)/100);

            // A fling counts as horizontal when the finger moved more than MIN_DISTANCE pixels; a
            // rightward move shows a toast and calls flingMoveRight to reveal earlier columns, a
            // leftward move calls flingMoveLeft to reveal later ones, and vertical flings change
            // nothing.
            if (e2.getX() - e1.getX() > MIN_DISTANCE)
            {
                //向右滑动
                Toast.makeText(mcontext, "右", Toast.LENGTH_SHORT).show();
                flingMoveRight();
            }
            else if (e1.getX() - e2.getX() > MIN_DISTANCE)
            {
                //向左滑动
                Toast.makeText(mcontext, "左", Toast.LENGTH_SHORT).show();
                flingMoveLeft();
            }

            return true;
        }

        public void onLongPress(MotionEvent e)
        {
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            return false;
        }

        public void onShowPress(MotionEvent e)
        {
        }

        public boolean onSingleTapUp(MotionEvent e)
        {
            return false;
        }
    };

    /**
     * 用于监控焦点切换事件
     * @param l
     */
    public void setOnCellFocusChangedListener(OnCellFocusChangedListener l)
    {
        this.listener  = l;
    }

    /**
     * 监听某个cell的焦点切换事件
     *
     */
    public interface OnCellFocusChangedListener
    {
        /**
         * Direction values that moveSelection passes as the first argument of onFocusChanged.
         */
        public static final int ARROW_UP   = 0;
        public static final int ARROW_DOWN = 1;

        /**
         * cell的焦点切换事件触发方法
         * @param focus 焦点移动方向。值为ARROW_UP或ARROW_DOWN
         * @param columnIndex 当前焦点所在的行索引
         * @param columnTop 行高
         */
        public void onFocusChanged(int focus, int columnIndex, float columnTop);
    }

    public void release()
    {
        // Recycles the bitmaps that drawValue draws, so call it only once the view will not draw
        // again.
        checked.recycle();
        unchecked.recycle();
        multipleBit.recycle();
        Log.v(TAG, "table view on releasing...");
    }

}
