/*
 * Attendance menu screen: it sets the shared title bar and hides its next button, then links three
 * buttons to the punch-clock, overtime and day-off screens. A single click listener handles every
 * button by checking the clicked view's id; the back button closes the screen.
 */
package selbeRex.mobile.android.attendance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import selbeRex.mobile.android.R;

/**
 * @description 点卯
 */
public class Attendance extends Activity
{
    /**
     * One listener for all four buttons; a click opens the chosen screen above this one, which
     * stays on the back stack.
     */
    private View.OnClickListener listener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Intent intent = null;

            // Ids not listed here are ignored.
            switch (v.getId())
            {
                case R.id.punch_clock_id: //打卡
                    intent = new Intent(Attendance.this, PunchClock.class);
                    startActivity(intent);
                    break;
                case R.id.over_time_id: //加班
                    intent = new Intent(Attendance.this, OverTime.class);
                    startActivity(intent);

                    break;
                case R.id.dayoff_id: //请假
                    intent = new Intent(Attendance.this, DayOff.class);
                    startActivity(intent);
                    break;
                case R.id.common_back_id: //返回
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, or Android throws when the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.attendance);
        ((TextView)findViewById(R.id.commontitle_name_id)).setText(R.string.ATTENDANCE_TITLE);
        ((ImageButton)findViewById(R.id.common_next_id)).setVisibility(View.INVISIBLE);
        // 返回
        ImageButton back = (ImageButton)findViewById(R.id.common_back_id);
        back.setOnClickListener(listener);

        // 打卡
        Button punch_clock_id = (Button)findViewById(R.id.punch_clock_id);

        // 请假
        Button dayoff_id = (Button)findViewById(R.id.dayoff_id);

        // 加班
        Button over_time_id = (Button)findViewById(R.id.over_time_id);

        // Day-off and overtime are listed in the opposite order to the layout comments; the
        // listener routes by id, so order does not matter.
        punch_clock_id.setOnClickListener(listener);
        dayoff_id.setOnClickListener(listener);
        over_time_id.setOnClickListener(listener);

    }
}
