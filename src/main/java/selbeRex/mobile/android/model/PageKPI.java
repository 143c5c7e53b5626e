/*
 * Bundles the rows of one KPI page with their measure list id and a required-entry flag;
 * getRowsValue returns the same vector passed to the constructor.
 */
package selbeRex.mobile.android.model;

import java.util.Vector;

public class PageKPI {
	boolean hasReqired;
	private Vector<String[]> rowsValue = new Vector<String[]>();
	private String measureListID = null;

	public PageKPI(String measureListID, Vector<String[]> rowsValue) {
		this.measureListID = measureListID;
		this.rowsValue = rowsValue;
	}

	public boolean isHasReqired() {
		return hasReqired;
	}

	public void setHasReqired(boolean hasReqired) {
		this.hasReqired = hasReqired;
	}

	public Vector<String[]> getRowsValue() {
		return rowsValue;
	}

	public String getMeasureListID() {
		// A null id is replaced by "" and stored.
		if (measureListID == null)
			measureListID = "";
		return measureListID;
	}
}
