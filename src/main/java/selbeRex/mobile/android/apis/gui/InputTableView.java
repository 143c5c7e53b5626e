/*
 * Builds a RelativeLayout with a header at the top, a scrolling table body in the middle and a
 * numeric keypad at the bottom. Keypad clicks and hardware key presses are routed into the
 * selected cell of the body. Digit, dot and delete all read the cell text with getSelectorValue
 * and write it back with setSelectorValue, so the body decides which cell is edited. Only the
 * constructor that takes attributes builds the children. Several methods find the scroll view as
 * child 1, so the order of the addView calls must be kept.
 */
package selbeRex.mobile.android.apis.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.model.TableData;

import java.util.ArrayList;

/**
 * 在TableView的基础上，数字键盘
 * */
public class InputTableView extends RelativeLayout {

    private float tableView_height = 313;

    public TableViewBody tableView;
    /**
     * 数字键盘
     * */
    private InputPanel inputPanel;

    private TableViewHead tableViewHead;

    private ScrollTableView scrollTableView;

    /**
     * The hash codes of these strings serve as view ids, so the RelativeLayout BELOW and ABOVE
     * rules can refer to the header and the panel.
     */
    private static final String flag_one = "header";
    private static final String flag_two = "body";
    private static final String flag_three = "panel";

    private Context mContext;

    private float input_panel_height;

    private float head_height;

    private Animation animRight;

    private Animation animBottom;

    public InputTableView(Context context) {
        super(context);
        mContext = context;
    }

    private AttributeSet attrs;

    public InputTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        this.attrs = attrs;

        animRight = AnimationUtils.loadAnimation(mContext, R.anim.right_to_left);
        animBottom = AnimationUtils.loadAnimation(mContext, R.anim.bottom_to_up);

        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.InputTableView);
        // Dimensions are read by plain styleable index: 0 feeds tableView_height, 1
        // input_panel_height and 4 head_height. The second argument is used when the attribute is
        // absent.
        tableView_height = ta.getDimension(0, 230f);
        input_panel_height = ta.getDimension(1, 120f);
        head_height = ta.getDimension(4, 50f);
        Log.v("InputTableView", "this is InputTableView construction");
        // The recycle call must follow the last get call, because the TypedArray goes back to a
        // shared pool and must not be read afterwards.
        ta.recycle();
        initialize();
    }

    /**
     * 初始化组件
     * */
    private void initialize() {

        setGravity(Gravity.LEFT);
        setPadding(0, 1, 0, 0);

        tableViewHead = new TableViewHead(mContext, attrs);
        tableViewHead.setId(flag_one.hashCode());

        scrollTableView = new ScrollTableView(mContext, attrs);
        // The body is created inside scrollTableView and taken out of it. Header and body are then
        // handed to each other so that each can reach the other.
        tableView = scrollTableView.getTableViewBody();
        scrollTableView.setId(flag_two.hashCode());

        tableView.setHeadView(tableViewHead);
        tableViewHead.setTableViewBody(tableView);

        inputPanel = new InputPanel(mContext, attrs);
        inputPanel.setAnimation(animBottom);
        // This must follow the InputPanel constructor, because it looks the buttons up in the
        // keypad view that the constructor inflated.
        inputPanel.setButtonClickListener(clickListener);

        inputPanel.setPadding(0, 5, 0, 0);
        inputPanel.setId(flag_three.hashCode());

        /** 添加属性 */
        {
            tableViewHead.setPadding(0, 2, 0, 0);
            RelativeLayout.LayoutParams parsms = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            parsms.addRule(RelativeLayout.ALIGN_PARENT_TOP,
                    RelativeLayout.TRUE);
            RelativeLayout.LayoutParams TableParsms = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            // The children take indexes 0 for the header, 1 for the scroll view and 2 for the
            // panel. The getChildAt(1) calls further down depend on this order.
            addView(tableViewHead, 0, parsms);

            /** 表格位于表头之下、数字键盘之上 */
            RelativeLayout.LayoutParams parsms1 = new RelativeLayout.LayoutParams(
                    (ViewGroup.MarginLayoutParams) TableParsms);
            parsms1.addRule(RelativeLayout.BELOW, tableViewHead.getId());
            parsms1.addRule(RelativeLayout.ABOVE, inputPanel.getId());
            addView(scrollTableView, 1, parsms1);

        }

        RelativeLayout.LayoutParams parsms2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        parsms2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        addView(inputPanel, 2, parsms2);
    }

    /**
     * 数字键盘是否显示
     * */
    public void setInputPanelVisiable(int visibility) {
        try {
            inputPanel.setVisibility(visibility);
            // Passing GONE also removes the panel from the layout. Any other value adds the panel
            // back at index 2, which keeps the scroll view at child index 1.
            if (RelativeLayout.GONE == visibility) {
                removeView(inputPanel);
            } else {
                RelativeLayout.LayoutParams parsms2 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                parsms2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
                        RelativeLayout.TRUE);
                addView(inputPanel, 2, parsms2);
            }
            // The catch is empty, so any exception from the remove or add step is discarded and
            // only the visibility change made before it remains.
            postInvalidate();
        } catch (Exception e) {
        }

    }

    /**
     * 设置表格数据
     * */
    public void setTableData(TableData tableData) {

        String[] heads = tableData.getHead();
        tableViewHead.setValue(heads);

        // The header takes the head strings directly. The body gets the whole TableData through
        // the scroll view at child index 1.
        ScrollTableView scrollTableView = (ScrollTableView) getChildAt(1);
        scrollTableView.setTableData(tableData);
        Log.v("InputTableView", "this is InputTableView setTableData");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_0: {
                // 输入数字
                Integer num = keyCode - KeyEvent.KEYCODE_0;
                inputNumer(num);
                break;
            }
            // On a hardware keypad, star enters the dot and pound deletes one character.
            case KeyEvent.KEYCODE_STAR: {
                // 点号
                inputDot();
                break;
            }
            case KeyEvent.KEYCODE_POUND: {
                // 删除
                inputClear();
                break;
            }
            default: {
                Log.v("keyCode", "keyCode: " + keyCode);
                return super.onKeyDown(keyCode, event);
            }
        }
        // Returning true marks the handled keys as consumed. Unhandled keys have already gone to
        // super above.
        return true;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Focus is requested when the window becomes visible, so that key events sent to the
        // focused view can reach onKeyDown.
        if (visibility == View.VISIBLE) {
            requestFocus();
        }
    }

    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_0:
                case R.id.button_1:
                case R.id.button_2:
                case R.id.button_3:
                case R.id.button_4:
                case R.id.button_5:
                case R.id.button_6:
                case R.id.button_7:
                case R.id.button_8:
                case R.id.button_9: {
                    // The digit comes from the tag set in InputPanel.setButtonClickListener, not
                    // from the view id.
                    Integer num = (Integer) v.getTag();
                    inputNumer(num);
                    break;
                }
                // Toggles both keypad rows between VISIBLE and INVISIBLE and swaps the pencil
                // icon. INVISIBLE keeps the rows' space, so the panel's height stays the same.
                case R.id.button_invalid: {
                    LinearLayout firstRow =
                            (LinearLayout) inputPanel
                                    .findViewById(R.id.firstrow);
                    LinearLayout secondRow =
                            (LinearLayout) inputPanel
                                    .findViewById(R.id.secondrow);
                    ImageButton popButton =
                            (ImageButton) inputPanel
                                    .findViewById(R.id.button_invalid);

                    // If either row is already hidden, both are shown again, so a mixed state
                    // always resolves to visible.
                    if (firstRow.getVisibility() == View.VISIBLE
                            && secondRow.getVisibility() == View.VISIBLE) {
                        firstRow.setVisibility(View.INVISIBLE);
                        secondRow.setVisibility(View.INVISIBLE);
                        popButton.setImageResource(R.drawable.pencil);
                    } else {
                        firstRow.setVisibility(View.VISIBLE);
                        secondRow.setVisibility(View.VISIBLE);
                        popButton
                                .setImageResource(R.drawable.pencil_invalid);
                    }
                    break;
                }
                case R.id.button_clear: {
                    inputClear();
                    break;
                }
                case R.id.button_dot: {
                    inputDot();
                    break;
                }
            }
        }
    };

    /**
     * 数字按钮的点击事件
     * */
    private void inputNumer(Integer num) {
        // A null or empty value starts over with the digit alone. Otherwise the digit is appended
        // while the value is shorter than 8 characters, and the dot counts toward the limit. For
        // example, "1234.56" becomes "1234.569", but "1234.567" is written back unchanged.
        String currentValue =
                tableView.getSelectorValue();
        if (currentValue != null && !"".equals(currentValue)) {

            // 最多输入 8 位
            if (currentValue.length() < 8) {
                currentValue = currentValue
                        .concat(String.valueOf(num));
            }

            tableView.setSelectorValue(currentValue);
        } else {
            tableView.setSelectorValue(String
                    .valueOf(num));
        }

    }

    /**
     * 清除一位数字
     * */
    private void inputClear() {
        // Drops the last character, so "12." becomes "12". A null or empty value is left as it is.
        String currentValue = tableView.getSelectorValue();

        if (null != currentValue && currentValue.length() > 0) {
            currentValue = currentValue.substring(0,
                    currentValue.length() - 1);
            tableView.setSelectorValue(currentValue);
            return;
        }
    }

    /**
     * 点号按钮的点击事件
     * */
    private void inputDot() {
        String currentValue = tableView.getSelectorValue();

        // A dot is never added to an empty value.
        if (currentValue == null || "".equals(currentValue))
            return;

        // No dot is added when the current column's inputType is 4, and at most one dot is allowed
        // per value. For example, "12" becomes "12.", but "12.5" is left alone.
        if (tableView.inputType[tableView.indexX] == 4 || currentValue.contains("."))
            return;

        tableView
                .setSelectorValue(currentValue.concat("."));

    }

    /**
     * This and the next setter reach the scroll view as child 1, so they rely on the order set up
     * in initialize.
     */
    public void setSingleMutipleListener(TableView.SingleChoiceAndMutipleListener listenter) {
        ScrollTableView scrollTableView = (ScrollTableView) getChildAt(1);
        scrollTableView.setSingleMutipleListener(listenter);
    }

    public void setOnFocusChangedListener(TableView.OnFocusChangedListener listener) {
        ScrollTableView scrollTableView = (ScrollTableView) getChildAt(1);
        scrollTableView.setOnFocusChangedListener(listener);
    }

    public void setProductFeature(ArrayList<String> newProductList,
                                  ArrayList<String> requisiteProductList) {
        tableView.setProductFeature(newProductList, requisiteProductList);
    }

    public void filterValue() {
        tableView.filterValue();
    }

    public int getIndexY() {
        return tableView.indexY;
    }

    public int getIndexX() {
        return tableView.indexX;
    }

    public void setHasCashEach(boolean hasCase, boolean hasEach) {
        // This goes through the scrollTableView field rather than getChildAt(1); both are the same
        // view as long as the children keep their order.
        scrollTableView.tableViewBody.setCaseEach(hasCase, hasEach);
    }

    public void release() {
        // Only the header and the body are released; the keypad is left as it is.
        tableViewHead.release();
        tableView.release();
    }

    @Override
    public void invalidate() {
        // The override invalidates the header, body and scroll view before this view. The null
        // checks cover calls made before initialize has assigned those fields.
        if (tableViewHead != null) {
            tableViewHead.invalidate();
        }

        if (tableView != null) {
            tableView.invalidate();
        }

        if (scrollTableView != null) {
            scrollTableView.invalidate();
        }

        super.invalidate();
    }

    public TableData.RowValue[] getBodyRowValues() {
        // Returns null when the body was never built, as happens with the one-argument
        // constructor.
        if (tableView == null)
            return null;
        return tableView.getRowValues();
    }

    public void updateDisplayNum(int displayNum) {
        ScrollTableView scrollTableView = (ScrollTableView) getChildAt(1);
        // The new display count goes to the scroll view, and then all three parts are redrawn
        // through the invalidate override.
        scrollTableView.updateDisplayNum(displayNum);
        invalidate();
    }
}
