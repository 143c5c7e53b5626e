/*
 * Lets the user pick the chain and supplier to order for, for the customer selected in the shared
 * call-process model. initListData groups the query rows into insertion-ordered chains and their
 * suppliers. The expandable adapter maps list positions back to ids through that same insertion
 * order. When there is only one chain with zero or one supplier, the list is skipped: OrderTable
 * opens directly and this activity finishes. Back and cancel either return to the measure list or,
 * after confirmation, clear the shared call state and close.
 */
package selbeRex.mobile.android.visit.sp;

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

public class SupplierList extends ExpandableListActivity
{
    private static final String TAG = "SupplierList";
    LayoutInflater inflater;

    ImageButton backBtn, nextBtn;

    AlertDialog.Builder builder;

    // 保存渠道id,名称信息
    Map<String/* 渠道id */, String/* 渠道名称 */> chains;
    // 保存链id,供应商id/name信息信息
    Map<String/* 链id */, Map<String/* id */, String/* name */>> supplies;

    private View.OnClickListener listener = new View.OnClickListener()
    {

        public void onClick(View v)
        {
            if (R.id.common_back_id == v.getId())
            {
                // With a measure list and at least one order, 2 is recorded under key -2 before
                // returning to it. With no measure list, the user must confirm, and confirming
                // clears the call state. With a measure list but no orders, it returns directly.
                if (CallProcessControl.callProcessModel.hasMeasureList
                        && CallProcessControl.callProcessModel.callOrderMap
                                .size() > 0)
                {
                    CallProcessControl.callProcessModel.measureListCallResults
                            .put("-2", 2);
                    startMeasureList();
                } 
                else if(!CallProcessControl.callProcessModel.hasMeasureList)
                {
                	AlertDialog.Builder alertDialog = new AlertDialog.Builder(SupplierList.this);
                	alertDialog
                    .setMessage(R.string.GENERAL_CONFIRM_BACK)
                    .setPositiveButton(
                            R.string.GENERAL_YES,
                            normalBackDialogListener)
                    .setNegativeButton(
                            R.string.GENERAL_NO,
                            normalBackDialogListener)
                    .show();
                }
                else
                {
                    startMeasureList();
                }
            }
            else if (R.id.right_id == v.getId())
            {
            	// Finish opens the collect-order screen with both case and bottle columns turned
            	// on.
            	Intent intent = new Intent(SupplierList.this,
                        CollectOrder.class);
                intent.putExtra("hasCase", true);
                intent.putExtra("hasBottle", true);
                startActivity(intent);
            }
            else if (R.id.left_id == v.getId())
            {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        SupplierList.this);
                        alertDialog
                        .setMessage(R.string.GENERAL_CONFIRM_BACK)
                        .setPositiveButton(R.string.GENERAL_YES,backDialogListener)
                        .setNegativeButton(R.string.GENERAL_NO,
                                backDialogListener)
                        .show();
            }
        }
    };

    private DialogInterface.OnClickListener backDialogListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            // Only the positive button clears the shared call-process state and closes this
            // screen; the negative one just dismisses the dialog.
            if (DialogInterface.BUTTON_POSITIVE == which)
            {
                CallProcessControl.clear();
                SupplierList.this.finish();
            }
        }
    };
    
    private DialogInterface.OnClickListener normalBackDialogListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            // Same effect as backDialogListener: a positive answer clears the call-process state
            // and closes, a negative one only dismisses.
            if (DialogInterface.BUTTON_POSITIVE == which)
            {
                CallProcessControl.clear();
                SupplierList.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.supplist);
        // initListData reads the selected customer from this model, so without it the screen
        // closes before anything is built.
        if (CallProcessControl.callProcessModel == null)
        {
            this.finish();
            return;
        }
        initListData();
        final int size = chains.size();
        // Example: one chain with no supplier rows has no supplies entry, so OrderTable opens with
        // its chain id and name; one chain with exactly one supplier opens it with both ids. More
        // suppliers or more chains fall through to show the list.
        if (size == 1)
        {
            String chainId = (String) chains.keySet().toArray()[0];
            Map<String, String> supplyList = supplies.get(chainId);
            if (supplyList == null)
            {
                startOrderTable(chainId);
                this.finish();
                return;
            }
            if (supplyList.size() == 1)
            {
                startOrderTable(chainId, (String) supplyList.keySet()
                        .toArray()[0]);
                this.finish();
                return;
            }
        }
        inflater = this.getLayoutInflater();
        MyExpendableListAdapter adapter = new MyExpendableListAdapter();
        setListAdapter(adapter);
        ((TextView) findViewById(R.id.commontitle_name_id))
                .setText(getString(R.string.supply_list_title));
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

    @Override
    protected void onResume()
    {
        super.onResume();
        // 全部展开
        int chain_count = chains.size();
        for (int i = 0; i < chain_count; i++)
        {
            this.getExpandableListView().expandGroup(i);
        }
    }

    public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id)
    {
        // The group position maps to the chain id through the LinkedHashMap's insertion order,
        // which is the order the adapter uses; the supplier id comes from the tag getChildView put
        // on text2.
        String chain_id = (String) chains.keySet().toArray()[groupPosition];
        String supp_id = ((TextView) v.findViewById(R.id.text2)).getTag()
                .toString();
        startOrderTable(chain_id, supp_id);
        return super.onChildClick(parent, v, groupPosition, childPosition, id);
    }

    private void startOrderTable(String chain_id, String supp_id)
    {
        Intent intent = new Intent(SupplierList.this, OrderTable.class);
        intent.putExtra("chain_id", chain_id);
        intent.putExtra("supply_id", supp_id);
        startActivity(intent);
    }

    public void onGroupExpand(int groupPosition)
    {
        super.onGroupExpand(groupPosition);
    }

    public void onGroupCollapse(int groupPosition)
    {
        super.onGroupCollapse(groupPosition);
    }

    private void startOrderTable(String chain_id)
    {
        // Used for chains without suppliers, so only the chain id and name are passed and no
        // supply_id.
        Intent intent = new Intent(SupplierList.this, OrderTable.class);
        intent.putExtra("chain_id", chain_id);
        intent.putExtra("chain_name", chains.get(chain_id));
        startActivity(intent);
    }

    private void initListData()
    {
        chains = new LinkedHashMap<String, String>();
        supplies = new HashMap<String, Map<String, String>>();
        // Each row gives chain id (column 0), supplier id (1), chain name (2) and supplier name
        // (3); column 4 is read and discarded.
        String customerId = CallProcessControl.callProcessModel.selectCustomer.customerID;
        SQLiteCursor cursor = DBManager.queryChains(customerId);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                String chain_id = cursor.getString(0);
                String chain_name = cursor.getString(2);
                String supply_id = cursor.getString(1);
                String supply_name = cursor.getString(3);
                cursor.getString(4);

                // Every row registers its chain; a repeated chain id keeps its first position and
                // takes the latest name.
                chains.put(chain_id, chain_name);
                // A supplier is added only when both its id and name are non-null, so a chain
                // whose rows all lack one has no supplies entry at all.
                if (supply_id == null || supply_name == null)
                    continue;
                Map<String, String> supps = supplies.get(chain_id);
                if (supps == null)
                {
                    // Each chain's suppliers are kept in a LinkedHashMap so child positions follow
                    // cursor order; a repeated supplier id replaces the stored name.
                    supps = new LinkedHashMap<String, String>();
                    supplies.put(chain_id, supps);
                }
                supps.put(supply_id, supply_name);
            }
            cursor.close();
        }
    }

    /**
     * Hardware back does nothing, so leaving goes through the back icon or the cancel button.
     */
    @Override
    public void onBackPressed()
    {

    }
    
    protected void startMeasureList()
    {
        Intent intent = new Intent(this, MeasureList.class);
        // CLEAR_TOP with SINGLE_TOP brings a running MeasureList to the front and closes the
        // activities above it, instead of stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.startActivity(intent);
    }

    /**
     * Shows chains as groups and each chain's suppliers as children, turning positions into ids by
     * converting the map key sets to arrays on each call.
     */
    class MyExpendableListAdapter extends BaseExpandableListAdapter
    {

        public int getGroupCount()
        {
            return chains.size();
        }

        public int getChildrenCount(int groupPosition)
        {
            String chain_id = (String) chains.keySet().toArray()[groupPosition];
            Map<String, String> data = supplies.get(chain_id);
            // A chain without a supplies entry reports zero children.
            int size = data == null ? 0 : data.size();
            return size;
        }

        public Object getGroup(int groupPosition)
        {
            return groupPosition;
        }

        public Object getChild(int groupPosition, int childPosition)
        {
            return groupPosition + childPosition;
        }

        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        public long getChildId(int groupPosition, int childPosition)
        {
            return childPosition;
        }

        public boolean hasStableIds()
        {
            return false;
        }

        public View getGroupView(final int groupPosition,
                boolean isExpanded, View convertView, ViewGroup parent)
        {
            Log.e("getGroupView", "ExpandState=" + isExpanded);
            String chain_id = (String) chains.keySet().toArray()[groupPosition];
            String chain_name = chains.get(chain_id);
            if (convertView == null)
            {
                convertView = inflater.inflate(
                        R.layout.simple_expand_list_item, null);
            }
            // The group layout's root is used as the TextView, and the chain id is kept in its
            // tag.
            TextView tv = (TextView) convertView;
            tv.setTextColor(Color.BLACK);
            tv.setText(chain_name);
            tv.setTag(chain_id);

            // A group click opens OrderTable directly for a chain without suppliers, and otherwise
            // expands the group.
            convertView.setOnClickListener(new View.OnClickListener()
            {

                public void onClick(View v)
                {
                    String chain_id = (String) chains.keySet().toArray()[groupPosition];
                    Map<String, String> supplyList = supplies.get(chain_id);
                    if (supplyList == null)
                    {
                        startOrderTable(chain_id);
                    }
                    else
                    {
                        getExpandableListView().expandGroup(groupPosition);
                    }
                }
            });
            return convertView;
        }

        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent)
        {
            String chain_id = (String) chains.keySet().toArray()[groupPosition];
            // supps is non-null here: a chain without suppliers reports zero children, so the list
            // requests no child view for it.
            Map<String, String> supps = supplies.get(chain_id);
            String suppid = (String) supps.keySet().toArray()[childPosition];
            String suppName = supps.get(suppid);
            if (convertView == null)
            {
                convertView = inflater.inflate(
                        R.layout.simple_expand_list_item_2, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.text2);
            tv.setText(suppName);
            // This supplier id tag is what onChildClick reads to start OrderTable.
            tv.setTag(suppid);
            return convertView;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }
    }
}
