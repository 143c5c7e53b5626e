/*
 * List screen that receives previously selected ListItems through the SELECTION intent extra. It
 * turns a cursor of (id, parent id, name) rows into ListItems, marking those whose id appears in
 * that selection. ListItem travels between screens as a Parcelable, written and read field by
 * field.
 */
package selbeRex.mobile.android.query;

import android.app.ListActivity;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class CustomerChains extends ListActivity {

	ArrayList<Parcelable> sel_items;

	public static final String SELECTION = "SELECTION";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Null when the starting intent carries no SELECTION extra; isSelect treats null as an
		// empty selection.
		sel_items = this.getIntent().getParcelableArrayListExtra(SELECTION);

	}

	public List<ListItem> getChains(SQLiteCursor mCursor,
			List<Parcelable> sel_listItems) {

		int id, parentId;
		List<ListItem> items = new ArrayList<ListItem>();
		while (mCursor.moveToNext()) {

			// Null ids and parent ids become -1, the same value ListItem uses for unset ids.
			id = mCursor.isNull(0) ? -1 : mCursor.getInt(0);
			parentId = mCursor.isNull(1) ? -1 : mCursor.getInt(1);

			String name = mCursor.getString(2);

			ListItem item = new ListItem(id, parentId, name);
			if (isSelect(id, sel_listItems))
				item.isChecked =true;
			items.add(item);
		}
		return items;

	}

	/**
	 * Linear scan by id. Every element must be a ListItem or the cast throws ClassCastException,
	 * and a null list means nothing is selected.
	 */
	private boolean isSelect(int id, List<Parcelable> sel_listItems) {
		boolean isSelect =  false;
		if (sel_listItems != null)
			for (Parcelable par : sel_listItems) {
				ListItem item = (ListItem) par;
				if (item.id == id) {
					isSelect =  true;
					break;
				}
			}
		return isSelect;
	}

	class MyAdapter extends BaseAdapter {

		List<ListItem> allItems;

		SQLiteCursor mCursor;

		List<Parcelable> sel_listItems;

		Context mcontext;

		LayoutInflater inflator;

		public MyAdapter(Context mContext, SQLiteCursor cursor,
				List<Parcelable> sel_listItems) {
			this.mCursor = cursor;
			this.sel_listItems = sel_listItems;
			this.mcontext = mContext;

			// All rows are read from the cursor when the adapter is built, so getCount is fixed
			// from then on.
			allItems = getChains(mCursor, sel_listItems);

			inflator = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return allItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItem item = allItems.get(position);

			if (convertView == null) {
				if(item.parent_id!=-1){
					
				}
			}
			return null;
		}
	}

	
	public static class ListItem implements Parcelable {
		
		public ListItem() {

		}

		public ListItem(int id, int p_id, String text) {
			this.id = id;
			this.parent_id = p_id;
			this.text = text;
		}

		public ListItem(int id, String text) {
			this.id = id;
			this.text = text;
		}

		int id = -1;
		int parent_id = -1;
		String text;

		boolean isChecked = false;

		/**
		 * This overloads rather than overrides Object.equals, so collections such as List.contains
		 * still compare by reference.
		 */
		public boolean equals(ListItem obj) {
			return id == obj.id;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Fields are written in the order id, parent_id, text, isChecked as 0 or 1;
			// createFromParcel must read them back in exactly this order.
			dest.writeInt(this.id);
			dest.writeInt(this.parent_id);
			dest.writeString(this.text);
			dest.writeInt(this.isChecked ? 1 : 0);
		}

		public static final Parcelable.Creator<ListItem> CREATOR = new Parcelable.Creator<ListItem>() {
			@Override
			public ListItem createFromParcel(Parcel in) {
				ListItem item = new ListItem();
				item.id = in.readInt();
				item.parent_id = in.readInt();
				item.text = in.readString();
				// Any value other than 1 reads as unchecked.
				item.isChecked = in.readInt() == 1;
				return item;
			}

			@Override
			public ListItem[] newArray(int size) {
				return new ListItem[size];
			}
		};
	}
}
