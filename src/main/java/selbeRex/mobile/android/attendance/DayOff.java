/*
 * Day-off request screen: it fills the start and end date fields with today's date and turns the
 * right-hand title button into a confirm button. Both confirm and back run the same listener,
 * which closes the screen.
 */
package selbeRex.mobile.android.attendance;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.gui.DateEditText;
import selbeRex.mobile.android.apis.util.DateUtil;

/**
 * @description 请假
 */

public class DayOff extends Activity
{
    /**
     * Confirm and back both just call finish; the date fields are not read.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            if (view.getId() == R.id.right_id)
            {
                finish();
            }
            else if (view.getId() == R.id.common_back_id)
            {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dayoff);
        ((TextView) findViewById(R.id.commontitle_name_id)).setText(R.string.DAYOFF_TITLE);
        ((ImageButton) findViewById(R.id.common_next_id)).setVisibility(View.INVISIBLE);
        // 开始时间
        DateEditText start_time = (DateEditText) findViewById(R.id.dayoff_starttime_id);

        // Formatted with the pattern yyyy-MM-dd, so the field shows year, month and day with four,
        // two and two digits.
        start_time.setDateText(DateUtil.getFormatTime("yyyy-MM-dd"));

        // 结束时间
        DateEditText end_time = (DateEditText) findViewById(R.id.dayoff_endtime_id);

        end_time.setDateText(DateUtil.getFormatTime("yyyy-MM-dd"));

        // 返回
        ImageButton back = (ImageButton) findViewById(R.id.common_back_id);

        back.setOnClickListener(clickListener);

        Button button = (Button) findViewById(R.id.right_id);

        // Changes the shared right-hand button's text to the confirm label before it gets the
        // listener.
        button.setText(R.string.GENERAL_CONFIRM);
        button.setOnClickListener(clickListener);
    }
}
