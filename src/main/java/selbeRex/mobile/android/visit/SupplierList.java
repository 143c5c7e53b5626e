/*
 * Lists the current customer's chains, each expandable to its suppliers, and opens OrderTable for
 * the chain or chain/supplier pair the user picks. initListData fills two maps from
 * DBManager.queryChains. The adapter and click handlers map list positions back to ids through the
 * insertion order of those maps. When there is a single chain with no supplier or only one
 * supplier, the list is skipped and OrderTable opens directly. The title and bottom buttons lead
 * to CollectOrder, back to MeasureList, or, after confirmation, end the call by clearing
 * CallProcessControl.
 */
package selbeRex.mobile.android.visit;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.control.CallProcessControl;
import selbeRex.mobile.android.db.DBManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SupplierList extends ExpandableListActivity {

    private static final String TAG = "SupplierList";
    ImageButton backBtn;
    ImageButton nextBtn;
    LayoutInflater inflater;
    AlertDialog.Builder builder;
    /**
     * Chain id to name, in query order; group position i is the i-th key.
     */
    Map<String, String> chains;
    /**
     * Chain id to its suppliers, as supplier id to name in query order. Chains with no supplier
     * rows have no entry, and a null lookup here means the chain opens OrderTable without a
     * supplier.
     */
    Map<String, Map<String, String>> supplies;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.supplist);
        // Without a call in progress the screen closes immediately.
        if (CallProcessControl.callProcessModel == null) {
            finish();
        } else {

            initListData();
            // One chain with zero or one supplier needs no choice, so the list is bypassed and
            // this activity finishes; a single chain with two or more suppliers still shows the
            // list.
            if (chains.size() == 1) {
                String chainId = (String) chains.keySet().toArray()[0];
                Map<String, String> supplyList = supplies.get(chainId);
                if (supplyList == null) {
                    startOrderTable(chainId);
                    finish();
                    return;
                } else if (supplyList.size() == 1) {
                    startOrderTable(chainId, (String) supplyList.keySet()
                            .toArray()[0]);
                    finish();
                    return;
                }
            }
            inflater = this.getLayoutInflater();
            MyExpendableListAdapter adapter = new MyExpendableListAdapter();
            setListAdapter(adapter);

            TextView title = (TextView) findViewById(R.id.commontitle_name_id);
            title.setText(getString(R.string.supply_list_title));
            backBtn = (ImageButton) findViewById(R.id.common_back_id);
            backBtn.setOnClickListener(listener);
            nextBtn = (ImageButton) findViewById(R.id.common_next_id);
            nextBtn.setVisibility(View.INVISIBLE);
            nextBtn.setOnClickListener(listener);
            Button rightBtn = (Button) findViewById(R.id.right_id);
            rightBtn.setText(R.string.measure_list_finish);
            rightBtn.setOnClickListener(listener);
            Button leftBtn = (Button) findViewById(R.id.left_id);
            leftBtn.setText(R.string.measure_list_cancel);
            leftBtn.setOnClickListener(listener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume re-expands all groups, including any the user collapsed before leaving.
        for (int i = 0; i < chains.size(); i++) {
            getExpandableListView().expandGroup(i);
        }
    }

    /**
     * Maps positions to ids by converting the key sets to arrays on each call, so positions follow
     * the maps' insertion order.
     */
    class MyExpendableListAdapter extends BaseExpandableListAdapter {

        public int getGroupCount() {
            return chains.size();
        }

        public int getChildrenCount(int groupPosition) {
            String chain_id = (String) chains.keySet()
                    .toArray()[groupPosition];
            Map<String, String> data = supplies.get(chain_id);
            // Chains without suppliers show no children.
            return data == null ? 0 : data.size();
        }

        public Object getGroup(int groupPosition) {
            return groupPosition;
        }

        public Object getChild(int groupPosition, int childPosition) {
            return groupPosition + childPosition;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public boolean hasStableIds() {
            return false;
        }

        public View getGroupView(final int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            Log.e("getGroupView", "ExpandState=" + isExpanded);
            String chain_id = (String) chains.keySet()
                    .toArray()[groupPosition];
            String chain_name = chains.get(chain_id);
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.simple_expand_list_item, null);
            }
            TextView tv = (TextView) convertView;
            tv.setTextColor(Color.BLACK);
            tv.setText(chain_name);
            tv.setTag(chain_id);
            // This listener takes over the tap on the group row: a chain without suppliers opens
            // OrderTable straight away, and any other chain is expanded, so tapping the row does
            // not collapse it.
            convertView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    String chain_id = (String) chains.keySet()
                            .toArray()[groupPosition];
                    if (supplies.get(chain_id) == null) {
                        startOrderTable(chain_id);
                    } else {
                        getExpandableListView().expandGroup(groupPosition);
                    }
                }
            });
            return convertView;
        }

        public View getChildView(final int groupPosition,
                final int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {

            String chain_id = (String) chains.keySet()
                    .toArray()[groupPosition];
            // Not null here, because getChildrenCount reports zero children for chains without
            // suppliers.
            Map<String, String> supps = supplies.get(chain_id);
            String suppid = (String) supps.keySet().toArray()[childPosition];
            String suppName = supps.get(suppid);
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.simple_expand_list_item_2, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.text2);
            tv.setText(suppName);
            // onChildClick reads this tag back as the supplier id.
            tv.setTag(suppid);
            return convertView;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {

        // The chain comes from the group position and the supplier from the tag set in
        // getChildView.
        String chain_id = (String) chains.keySet().toArray()[groupPosition];
        String supp_id = ((TextView) v.findViewById(R.id.text2)).getTag()
                .toString();
        startOrderTable(chain_id, supp_id);

        return super.onChildClick(parent, v, groupPosition, childPosition, id);
    }

    /**
     * Opens the order screen for one supplier of a chain; this activity is not finished, so it
     * stays beneath the order screen.
     */
    private void startOrderTable(String chain_id, String supp_id) {

        Intent intent = new Intent(this, OrderTable.class);
        intent.putExtra("chain_id", chain_id);
        intent.putExtra("supply_id", supp_id);
        startActivity(intent);
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        super.onGroupExpand(groupPosition);
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        super.onGroupCollapse(groupPosition);
    }

    /**
     * Variant for a chain with no suppliers, which passes the chain name instead of a supplier id.
     */
    private void startOrderTable(String chain_id) {
        Intent intent = new Intent(this, OrderTable.class);
        intent.putExtra("chain_id", chain_id);
        intent.putExtra("chain_name", chains.get(chain_id));
        startActivity(intent);
    }

    /**
     * Cursor columns are 0 chain id, 1 supplier id, 2 chain name and 3 supplier name, while column
     * 4 is read and ignored. A chain id seen on several rows keeps its first position and takes
     * the last name. A supplier is recorded only when both its id and name are non-null.
     */
    private void initListData() {
        chains = new LinkedHashMap<String, String>();
        supplies = new HashMap<String, Map<String, String>>();
        String customerId = CallProcessControl.callProcessModel.selectCustomer.customerID;
        SQLiteCursor cursor = DBManager.queryChains(customerId);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String chain_id = cursor.getString(0);
                String chain_name = cursor.getString(2);
                String supply_id = cursor.getString(1);
                String supply_name = cursor.getString(3);
                cursor.getString(4);
                chains.put(chain_id, chain_name);
                if (supply_id != null && supply_name != null) {
                    Map<String, String> supps = supplies.get(chain_id);
                    if (supps == null) {
                        supps = new LinkedHashMap<String, String>();
                        supplies.put(chain_id, supps);
                    }
                    supps.put(supply_id, supply_name);
                }

            }
            cursor.close();
        }

    }

    private View.OnClickListener listener = new View.OnClickListener() {

        public void onClick(View v) {
            if (R.id.common_back_id == v.getId()) {
                // With a measure list and at least one recorded order, 2 is stored under key "-2"
                // in measureListCallResults before returning to MeasureList. With a measure list
                // but no orders, it returns without recording anything. With no measure list, the
                // user must confirm, and confirming ends the call.
                if (CallProcessControl.callProcessModel.hasMeasureList
                        && CallProcessControl.callProcessModel.callOrderMap
                                .size() > 0) {
                    CallProcessControl.callProcessModel.measureListCallResults
                            .put("-2", 2);
                    startMeasureList();

                } else if (!CallProcessControl.callProcessModel.hasMeasureList) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                            SupplierList.this);
                    alertDialog.setMessage(R.string.GENERAL_CONFIRM_BACK)
                            .setPositiveButton(R.string.GENERAL_YES,
                                    normalBackDialogListener).setNegativeButton(
                                    R.string.GENERAL_NO,
                                    normalBackDialogListener).show();
                } else {
                    startMeasureList();
                }

            } else if (R.id.right_id == v.getId()) {

                // Finishing moves on to CollectOrder without closing this list, so the list stays
                // beneath it.
                Intent intent = new Intent(SupplierList.this,
                        CollectOrder.class);
                intent.putExtra("hasCase", true);
                intent.putExtra("hasBottle", true);
                startActivity(intent);
            } else if (R.id.left_id == v.getId()) {
                // Cancel always asks first, and confirming clears the whole call process through
                // CallProcessControl.clear, not just this screen's choices.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        SupplierList.this);
                alertDialog.setMessage(R.string.GENERAL_CONFIRM_BACK)
                        .setPositiveButton(R.string.GENERAL_YES,
                                backDialogListener).setNegativeButton(
                                R.string.GENERAL_NO, backDialogListener).show();
            }
        }
    };

    /**
     * CLEAR_TOP together with SINGLE_TOP reuses an existing MeasureList instance in the task and
     * finishes the activities above it, this one included, instead of stacking a new copy.
     */
    protected void startMeasureList() {
        Intent intent = new Intent(this, MeasureList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Only the positive button acts; the negative button simply lets the dialog close.
     */
    private DialogInterface.OnClickListener backDialogListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                CallProcessControl.clear();
                finish();
            }
        }
    };

    /**
     * 重写该方法，屏蔽finish操作
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Behaves the same as backDialogListener and is used by the title back button when the call
     * has no measure list.
     */
    private DialogInterface.OnClickListener normalBackDialogListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                CallProcessControl.clear();
                finish();
            }
        }
    };
}
