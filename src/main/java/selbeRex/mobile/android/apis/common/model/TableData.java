/*
 * Holds the data for one table: header texts, a per-column input type, the rows and an optional
 * map of multiple items. Each RowValue carries a row id and its cell strings, and derives two
 * popup flags from cells 1 and 2. Constructors and setters that take arrays store them as given,
 * so later changes to the caller's array show through. The ArrayList variants copy the items into
 * fresh arrays.
 */
package selbeRex.mobile.android.apis.common.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class TableData {

    /**
     * One table row: a row id, its cell texts, and two flags recomputed from the cells each time
     * they are read.
     */
    public static class RowValue {
        private String[] values;
        private long rowID;
        public int uomNum;
        // 是否弹出checkout尚未填写不能查看想全数据
        private boolean popReason = true;
        // 是否弹出CheckAvailable
        private boolean checkAvailable = true;

        public RowValue(long rowID, ArrayList<String> list) {
            this.rowID = rowID;
            this.values = new String[list.size()];
            // Passing a presized array makes toArray fill it in place instead of allocating a new
            // one.
            list.toArray(values);
        }

        public RowValue(long rowID, String[] list) {
            this.rowID = rowID;
            this.values = list;
        }

        public String[] getValues() {
            return values;
        }

        public long getRowID() {
            return rowID;
        }

        // 是否弹出checkout尚未填写不能查看想全数据
        public boolean getPopReason() {
            // The log guards the index, but the checks below still need at least three cells.
            Log.v("getPopReason", "this.values[1] " + (this.values.length > 1 ? this.values[1] : null));

            // ProductTracking 点击Checkout图标后Reason被填写之后弹出
            if (this.values.length > 2 && "CHECKED".equals(this.values[1])) {
                this.popReason = false;
            } else {
                this.popReason = true;
            }
            return this.popReason;
        }

        // 是否弹出CheckAvailable
        public boolean getCheckAvailable() {
            // ProductTracking 点击Checkavailable图标后填写了number availability之后，弹出CheckAvailable
            if (this.values.length > 2 && this.values[2].length() > 0) {
                this.checkAvailable = false;
            } else {
                this.checkAvailable = true;
            }
            return this.checkAvailable;
        }
    }

    private String[] head;
    private int[] inputType;

    private RowValue[] rowvalues;
    private HashMap<String, String> mutipleItems;

    public TableData(ArrayList<String> headlist) {
        head = new String[headlist.size()];// 生成字符数组
        headlist.toArray(head);// 将列表中的项目添加到数组中
    }

    public TableData(ArrayList<String> headlist, RowValue[] rawvalues, int[] inputType) {

        // The header list is copied first, then rows and input types are stored by reference.
        this(headlist);
        this.setRowvalues(rawvalues);
        this.setInputType(inputType);

    }

    public TableData(String[] head) {
        this.head = head;
    }

    public String[] getHead() {
        return head;
    }

    public void setHead(String[] head) {
        this.head = head;
    }

    public void setMutipleItems(HashMap<String, String> mutipleItems) {
        this.mutipleItems = mutipleItems;
    }

    public HashMap<String, String> getMutipleItems() {
        return mutipleItems;
    }

    public int[] getInputType() {
        return inputType;
    }

    public void setInputType(int[] inputType) {
        this.inputType = inputType;
    }

    public void setInputType(ArrayList<Integer> inputTypeList) {
        this.inputType = new int[inputTypeList.size()];
        for (int i = 0; i < inputType.length; i++) {
            // Each Integer is unboxed, so a null element throws NullPointerException.
            this.inputType[i] = inputTypeList.get(i);
        }
    }

    public RowValue[] getRowvalues() {
        return rowvalues;
    }

    public void setRowvalues(RowValue[] rowvalues) {
        this.rowvalues = rowvalues;
    }

}
