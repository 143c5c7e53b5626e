/*
 * Overtime screen with start and end buttons. Both buttons ask for the same managed dialog through
 * showDialog, which creates it in onCreateDialog and shows a warning; pressing confirm in that
 * dialog closes the screen. Back closes the screen directly.
 */
package selbeRex.mobile.android.attendance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import selbeRex.mobile.android.R;

/**
 * @description 加班
 */

public class OverTime extends Activity
{
    /**
     * Id passed to showDialog and checked in onCreateDialog; any other id goes to the default
     * handling.
     */
    private static final int SHOW_RESPONSE = 1;

    private View.OnClickListener listener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.common_back_id:
                    finish();
                    break;
                case R.id.overtime_on_id:
                    // Start and end do the same thing: both show the one warning dialog.
                    showDialog(SHOW_RESPONSE);

                    break;
                case R.id.overtime_off_id:
                    showDialog(SHOW_RESPONSE);

                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.overtime);
        ((TextView) findViewById(R.id.commontitle_name_id)).setText(R.string.OVER_TIME_TITLE);
        ((ImageButton) findViewById(R.id.common_next_id)).setVisibility(View.INVISIBLE);
        // 返回
        ImageButton back = (ImageButton) findViewById(R.id.common_back_id);

        back.setOnClickListener(listener);

        // 开始加班
        Button overtime_on_id = (Button) findViewById(R.id.overtime_on_id);

        overtime_on_id.setOnClickListener(listener);

        // 结束加班
        Button overtime_off_id = (Button) findViewById(R.id.overtime_off_id);

        overtime_off_id.setOnClickListener(listener);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == SHOW_RESPONSE)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.PUNCH_CLOCK_WARNING);

            builder.setTitle(R.string.GENERAL_WARNING);

            builder.setPositiveButton(R.string.GENERAL_CONFIRM, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Confirming closes the whole activity, not only the dialog.
                    finish();
                }
            });

            return builder.create();
        }

        // Unknown ids go to the base class, which returns null.
        return super.onCreateDialog(id);
    }
}
