/*
 * Shows the actions of one customer as a list read from the database and opens a detail screen for
 * the tapped action. onCreate sets up a title bar with two back controls and a hidden next
 * control. It reads the customer id from the launching intent and then fills the list. The same
 * customer id is passed on to ActionView together with the tapped row's id.
 */
package selbeRex.mobile.android.action;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.db.DBManager;

public class ActionList extends ListActivity {
    private static final String TAG = "ActionList";
    public static final String SELECTED_ACTION_ID = "SELECTED_ACTION_ID";
    /**
     * Set from the launching intent's customer_id extra. It stays 0 when that extra is absent, and
     * 0 is then used for the query and passed on.
     */
    long customer_id = 0;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.action_list);

        TextView name_txtview = (TextView) findViewById(R.id.commontitle_name_id);
        name_txtview.setText(R.string.action_list_title);

        ImageButton back_btn = (ImageButton) findViewById(R.id.common_back_id);
        back_btn.setOnClickListener(listener);

        // This text button and the image back button share one listener, and both end in
        // onBackPressed.
        Button left_btn = (Button) findViewById(R.id.left_id);
        left_btn.setText(R.string.GENERAL_BACK);
        left_btn.setOnClickListener(listener);

        View next_btn_layout = findViewById(R.id.common_next_id);
        next_btn_layout.setVisibility(View.GONE);

        Intent intent = getIntent();
        customer_id = intent.getLongExtra("customer_id", 0);

        displayList();
    }

    private OnClickListener listener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.common_back_id:
            case R.id.left_id:
                onBackPressed();
                break;
            default:
                break;
            }
        }

    };

    private void displayList() {
        // A null cursor leaves the list without an adapter, so the screen shows an empty list.
        SQLiteCursor cursor = DBManager.queryActionList(customer_id);

        if (cursor != null) {
            // The cursor's lifecycle is tied to the activity's, so it is not closed in this
            // method.
            startManagingCursor(cursor);
            cursor.getCount();

            // _id is mapped to the image view only so that the binder below is called for that
            // view. NAME and STATUS get the adapter's default text binding, because the binder
            // returns false for them.
            SimpleCursorAdapter action_list_adapter = new SimpleCursorAdapter(this, R.layout.action_list_item, cursor,
                    new String[] { "NAME", "STATUS", "_id" }, new int[] { R.id.action_name, R.id.action_status,
                            R.id.action_img });

            // Cycles the item image and alternates the row background by position
            action_list_adapter.setViewBinder(new ViewBinder() {

                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    boolean binder = false;
                    switch (view.getId()) {
                    case R.id.action_img:
                        // Images repeat every three rows and backgrounds every two. For example,
                        // position 4 gives 4 % 3 = 1, the second image, and 4 % 2 = 0, the
                        // activity background.
                        int position = cursor.getPosition();
                        Log.v("view binder position", "position:" + position);
                        if (position % 3 == 0) {
                            ((ImageView) view).setImageResource(R.drawable.peach2);
                        } else if (position % 3 == 1) {
                            ((ImageView) view).setImageResource(R.drawable.shanzha2);
                        } else if (position % 3 == 2) {
                            ((ImageView) view).setImageResource(R.drawable.orange);
                        }
                        // The color is set on the image's parent, which is the row layout. Both
                        // branches set a color, so a reused row never keeps the previous row's
                        // background.
                        if (position % 2 == 1) {
                            ((ViewGroup) view.getParent()).setBackgroundColor(getResources().getColor(R.color.action_list_item_background));
                        } else {
                            ((ViewGroup) view.getParent()).setBackgroundColor(getResources().getColor(R.color.activity_background));
                        }
                        binder = true;
                        break;
                    }
                    return binder;
                }

            });

            getListView().setAdapter(action_list_adapter);

        }

    }

    /**
     * Only the stored intent is replaced. customer_id and the list were set in onCreate and are
     * not read again here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // id is the cursor row's _id, which the adapter reports as the item id.
        Intent intent = new Intent(this, ActionView.class);
        intent.putExtra("customer_id", customer_id);
        intent.putExtra(SELECTED_ACTION_ID, id);
        startActivity(intent);
    }

}
