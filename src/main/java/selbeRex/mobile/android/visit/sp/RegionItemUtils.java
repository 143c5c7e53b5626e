/*
 * Loads the region items of one level of a province/city/county hierarchy from the database into a
 * list, in cursor order.
 */
package selbeRex.mobile.android.visit.sp;

import android.database.sqlite.SQLiteCursor;

import selbeRex.mobile.android.db.DBManager_SP;
import selbeRex.mobile.android.model.RegionItem;

import java.util.ArrayList;
import java.util.List;

public class RegionItemUtils 
{
	  public static final int PROVINCE_LEVEL = 1;
	    public static final int CITY_LEVEL = 2;
	    public static final int COUNTY_LEVEL = 3;
	    
	    public static List<RegionItem> loadRegionItems(int level, String parentCode)
	    {
	    	List<RegionItem> regionItems = new ArrayList<RegionItem>();
	        SQLiteCursor cursor;
	    	// Level 1 is queried without a parent code; deeper levels pass parentCode to get only
	    	// that parent's children. A null cursor gives an empty list.
	    	if (level == 1)
	        {
	            cursor = DBManager_SP.queryRegionItemsByLevel(level, null);
	        }
	        else
	        {
	            cursor = DBManager_SP.queryRegionItemsByLevel(level, parentCode);
	        }
	    	if (cursor != null)
	        {
	            while (cursor.moveToNext())
	            {
	            	RegionItem item = new RegionItem(cursor.getString(0), cursor
	                        .getString(1), cursor.getInt(2), cursor.getString(3));
	            	regionItems.add(item);
	            }
	            cursor.close();
	        }
	    	return regionItems;
	    }   
}
