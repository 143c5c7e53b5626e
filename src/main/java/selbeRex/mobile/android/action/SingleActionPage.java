/*
 * Shows one action's record inside a fragment as a list of name/value rows. The fragment's
 * arguments supply an XML resource id for the columns, a string resource id holding the SQL, and
 * the customer and action ids. onCreateView starts LoadXmlInfoTask. When the task finishes,
 * displayData runs the query, takes the first result row and turns each parsed Column into one
 * list row.
 */
package selbeRex.mobile.android.action;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.action.LoadXmlInfoTask.Column;
import selbeRex.mobile.android.action.LoadXmlInfoTask.OnProgressFinishedListener;
import selbeRex.mobile.android.apis.common.GlobalInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingleActionPage {
    public static class ActionInfoFragment extends Fragment implements OnProgressFinishedListener {
        View container;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Logs true when the fragment has no arguments. onCreateView and displayData both read
            // them.
            Log.v("bundle", getArguments() == null ? "true" : "false");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View c = inflater.inflate(R.layout.single_action_page, container, false);
            int resId = getArguments().getInt("resId");
            LoadXmlInfoTask task = new LoadXmlInfoTask(this.getActivity(), this);
            // The task's result arrives later on the main thread, after this method has returned
            // and container has been set.
            task.execute(resId);
            this.container = c;
            return c;
        }

        @Override
        public void displayData(List<Column> colInfos) {
            ListView listView = (ListView) container.findViewById(R.id.list_action);
            int sqlId = getArguments().getInt("sqlId");
            long customer_id = getArguments().getLong("customer_id");
            long action_id = getArguments().getLong(ActionList.SELECTED_ACTION_ID);
            SQLiteDatabase db = GlobalInfo.DataProvider.getReadableDatabase();
            // The SQL must have two placeholders, bound in order to the action id and then the
            // customer id.
            Cursor cursor = db.rawQuery(getString(sqlId),
                                        new String[] { String.valueOf(action_id), String.valueOf(customer_id) });
            List<Map<String, String>> data = new ArrayList<Map<String, String>>();
            boolean flag = false;
            if (cursor != null) {
                try {
                    // Only the first row is used. flag stays false when there are no rows or when
                    // counting throws, and then every value is shown empty.
                    if (cursor.getCount() > 0) {
                        cursor.moveToNext();
                        flag = true;
                    }
                } catch (Exception ex) {
                    Log.e("ActionInfoFragment", "Failed to read action record", ex);
                }
            }

            for (int i = 0; i < colInfos.size(); i++) {
                Column col = colInfos.get(i);
                if (flag) {
                    // col_num is used as a cursor column index, so it must be within the query's
                    // column count.
                    String col_val = cursor.getString(col.getCol_num());
                    // Date values keep only the text before the first space, so 'A B' becomes 'A'.
                    // Null and empty values skip this step, and transform turns null into an empty
                    // string.
                    if (col.isDate() && col_val != null && !"".equals(col_val))
                        col_val = col_val.split(" ")[0];
                    data.add(createNameValueMap(col.getDisplayText(), transform(col_val)));
                } else data.add(createNameValueMap(col.getDisplayText(), ""));
            }

            if (cursor != null) {
                cursor.close();
            }

            // The name and value keys of each map fill the two text views of a row.
            SimpleAdapter adapter = new SimpleAdapter(this.getActivity(), data, R.layout.customer_detail_list_item,
                    new String[] { mapName, mapValue }, new int[] { R.id.name, R.id.value });
            listView.setAdapter(adapter);

        }

        public Map<String, String> createNameValueMap(String name, String value) {
            Map<String, String> map = new HashMap<String, String>();
            map.put(mapName, name);
            map.put(mapValue, value);

            return map;
        }

        private static final String mapName = "name";
        private static final String mapValue = "value";

        public String transform(String str) {
            return str == null ? "" : str;
        }

    }
}
