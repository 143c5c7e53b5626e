/*
 * Compound view with a chain field and a supply field, each opening a multi-choice dialog. The
 * chain list is read from DBManager once at construction. initializeData must then be called to
 * fill the fields and attach selectListener; without it, taps do nothing. Checking chains updates
 * default_chains, the id list select_chains and select_chain_id, and clears the supply field. The
 * supply dialog is offered only once a chain is chosen and lists the supplies of all selected
 * chains.
 */
package selbeRex.mobile.android.query;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.db.DBManager;

import java.util.ArrayList;
import java.util.List;

public class ChainsSelector extends LinearLayout {

	EditText chainEdit;
	
	EditText supplyEdit;
	
	Integer select_chain_id;

	List<ListItem> chains;
	
	List<ListItem> supplies;
	
	/**
	 * Stays null until the first check in the chain dialog, so getChainIDs can return null.
	 */
	List<Integer> select_chains;
	
	List<Integer> select_supplys = new ArrayList<Integer>();
	
	
	/**
	 * Chosen chain items; initSelectItems reads them to pre-check the dialog when it reopens.
	 */
	List<ListItem> default_chains = new ArrayList<ListItem>();
	
	List<ListItem> default_supplies = new ArrayList<ListItem>();
	
	
	
	LayoutInflater inflator;
	
	

	public ChainsSelector(Context context) {
		super(context);
		mContext = context;
		inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initialize();
		
	}
	
	public ChainsSelector(Context context,AttributeSet attrs) {
		super(context,attrs);
		mContext = context;
		inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initialize();
		
	}
	
	
	
	private void initialize() {
		// The inflated layout is added to this view before the lookups, so findViewById finds both
		// EditTexts. Chain rows are read as id from column 0 and name from column 1; a null cursor
		// leaves the list empty.
		View content = inflate(mContext, R.layout.chains, null);
		LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		
		
		this.addView(content, layoutParams);
		
		chainEdit = (EditText)this.findViewById(R.id.chain_text);
		supplyEdit = (EditText)this.findViewById(R.id.supply_text);
		
		Cursor chainCursor = DBManager.queryAllChains();
		
		ListItem _chain;
		chains = new ArrayList<ListItem>();
		supplies = new ArrayList<ListItem>();
		if(chainCursor!=null){
			while(chainCursor.moveToNext()){
				_chain = new ListItem();
				_chain.setId(chainCursor.getInt(0));
				_chain.setName(chainCursor.getString(1));
				chains.add(_chain);
			}
			chainCursor.close();
		}
	}
	public void initializeData(){
		initializeData(null, null,true);
	}
	
	/**
	 * A given chain or supply is shown by name and kept as the field's tag; with editable false
	 * both fields are disabled and get no click listener.
	 */
	public void initializeData(ListItem chain,ListItem supply,boolean editable){
		
		
		if(chain!=null){
			chainEdit.setText(chain.getName());
			chainEdit.setTag(chain);
		}
		
		if(supply!=null){
			supplyEdit.setText(supply.getName());
			supplyEdit.setTag(supply);
		}
		if(!editable){
			chainEdit.setEnabled(false);
			supplyEdit.setEnabled(false);
		}else{
			chainEdit.setOnClickListener(selectListener);
			supplyEdit.setOnClickListener(selectListener);
		}
	}
	
	Context mContext;
	
	
	
	public List<Integer> getChainIDs(){
		return select_chains;
	}
	
	protected void initSupplies(Cursor cursor){
		if(cursor!=null){
			ListItem _item;
			while(cursor.moveToNext()){
				_item =  new ListItem();
				_item.setId(cursor.getInt(0));
				_item.setName(cursor.getString(1));
				supplies.add(_item);
			}
			cursor.close();
		}
	}
	
	/**
	 * Builds the checked-state array for setMultiChoiceItems by matching ids: an entry is true
	 * when any default item has the same id. Example: items with ids 3 and 7 and one default with
	 * id 7 give false, true. A null item list yields null.
	 */
	protected boolean[] initSelectItems(List<ListItem> chainItems,List<ListItem> defaultItems){
		if(chainItems!=null){
			boolean[] isSelected = new boolean[chainItems.size()];
			for(int i = 0;i< chainItems.size();i++){
				isSelected[i] =  false;
				for(ListItem item:defaultItems){
					if(item.getId() == chainItems.get(i).getId()){
						isSelected[i] = true;
						break;
					}
				}
			}
			return isSelected;
		}
		return null;
	}
	
	protected String[] getItemTexts(List<ListItem> chainItems){
		List<String> chainText = new ArrayList<String>();
		if(chainItems!=null)
			for(ListItem item:chainItems){
				chainText.add(item.name);
			}
		String[] chainStrs = new String[chainText.size()];
		return chainText.toArray(chainStrs);
	}
	
	public List<Integer> getSupplyID(){
		return select_supplys;
	}
	
	public void releaseCursor(){
	}
	
	public class ListItem{
		int id;
		

		int parent_id = -1;
		
		String name;

		public ListItem() {

		}

		public ListItem(int id, int parent_id, String name) {
			this.id = id;
			this.parent_id = parent_id;
			this.name = name;
		}

		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public int getParent_id() {
			return parent_id;
		}
		public void setParent_id(int parent_id) {
			this.parent_id = parent_id;
		}
	}
	
	
	public class MyChoiceListener implements DialogInterface.OnMultiChoiceClickListener{

		public EditText cur_edit = null;
		
		public MyChoiceListener(EditText edit){
			cur_edit = edit;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			if(cur_edit.getId() == R.id.chain_text){
					// Any change of chains clears the supply field and its tag, since the supply
					// list depends on the chosen chains.
					clearText( supplyEdit);
					ListItem chain = chains.get(which);
					if(isChecked){
						// contains and remove fall back to reference equality, since ListItem does
						// not override equals; this works because the items come from the same
						// chains list that the dialog indexes by which.
						if(!default_chains.contains(chain)){
							default_chains.add(chain);
						}
					}else{
						default_chains.remove(chain);
					}
					// The id list is rebuilt from default_chains after each toggle, in check
					// order. select_chain_id is its first entry, or null when all are unchecked,
					// which then blocks the supply dialog.
					select_chains = new ArrayList<Integer>();
					for(ListItem item:default_chains){
						select_chains.add(item.getId());
					}
					select_chain_id = select_chains.isEmpty() ? null : select_chains.get(0);
			}
		
		}
		
	}
	
	public class MyOnDismissListener implements DialogInterface.OnDismissListener{

		public EditText cur_edit = null;
		
		public MyOnDismissListener(EditText edit){
			cur_edit = edit;
		}
		
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			if(cur_edit.getId() == R.id.chain_text){
				clearText( supplyEdit);
			}
		}
		
	}
	
	protected void alertMessage(String data){
		new AlertDialog.Builder(mContext)
		.setTitle(R.string.GENERAL_TIP)
		.setMessage(data)
		.setPositiveButton(R.string.GENERAL_CONFIRM, null)
		.show();
	}

	public void clearText(View... evs){
		if(evs!=null){
			for(View v:evs){
				// Each view must be an EditText; tag and text are both cleared.
				v.setTag(null);
				((EditText)v).setText("");
			}
		}
	}

	public OnClickListener selectListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			AlertDialog.Builder builder =  new AlertDialog.Builder(mContext);

			if(v.getId() == R.id.chain_text||v.getId() == R.id.supply_text){
				//可以选择多个 
				if (v.getId() == R.id.chain_text) {
					builder.setTitle("选择经销商")
							.setMultiChoiceItems(getItemTexts(chains), initSelectItems(chains,default_chains), new MyChoiceListener(
									(EditText) v))
								.show();
				} else if (v.getId() == R.id.supply_text) {
					if(select_chain_id ==null){
						alertMessage("请选择经销商！");
					}else{
						// On each opening, select_supplys is emptied first and the supply list is
						// rebuilt from the database for all selected chain ids.
						select_supplys.clear();
						Cursor cur = DBManager.querySupplyByChainID(select_chains);
						supplies.clear();
						initSupplies(cur);
						AlertDialog supplyDialog = builder.setTitle("选择分销商")
								.setMultiChoiceItems(getItemTexts(supplies), initSelectItems(supplies,default_supplies), new MyChoiceListener(
										(EditText) v))
										.create();
						supplyDialog.setOnDismissListener(new MyOnDismissListener((EditText) v));
						supplyDialog.show();
					}
				} 
				
				
			}
		}

	};

}
