/*
 * Shows a cancelable confirm dialog that, when the user accepts, ends the activity it was built
 * with and reports a cancelled result.
 */
package selbeRex.mobile.android.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import selbeRex.mobile.android.R;

public class ExitDialog {
    private Context context = null;

    /**
     * The context must be an Activity, because the accept handler casts it to one.
     */
    public ExitDialog(Context ctt) {
        this.context = ctt;
    }

    public void Exit() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.EXIT);
        dialog.setMessage(R.string.MSG_002);
        dialog.setPositiveButton(R.string.EXIT,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Activity act = (Activity) context;
                        Intent intent = new Intent();
                        // An empty intent is passed with RESULT_CANCELED, so the activity that
                        // started this one gets a cancelled result and no extras.
                        act.setResult(Activity.RESULT_CANCELED, intent);
                        act.finish();
                    }
                });
        // The cancel button has no action of its own; pressing it just closes the dialog.
        dialog.setNegativeButton(R.string.CANCEL,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialog.cancel();   
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

}
