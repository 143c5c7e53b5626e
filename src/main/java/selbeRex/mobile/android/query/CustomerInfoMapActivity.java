/*
 * Activity that declares fields for a customer info view (code, name, contact, call and address)
 * plus a latitude/longitude pair. Its lifecycle overrides only defer to the superclass. Its two
 * private helpers inflate the item layout and query nearby customers.
 */
package selbeRex.mobile.android.query;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import selbeRex.mobile.android.R;

import ebes.mobile.android.supervision.route.db.RouteDbAccess;

import java.util.ArrayList;

public class CustomerInfoMapActivity extends Activity{
	private String TAG = "CustomerInfoMapActivity";

	//标记
	private TextView tvCustomerCode, tvCustomerName, tvContactName, tvCustomerCall, tvCustomerAddr;
	private View mViewCache = null;
	/**
	 * Both coordinates start at 0.
	 */
	double latitude = 0;
	double longitude = 0;
	
	private String customerCode, customerName, contactName, customerCall, customerAddr;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }

	/**
	 * 查询附近客户
	 */
    private void initOverlay(){
		new ArrayList<Object>();
		RouteDbAccess.queryNearCustomers();
    }

    /**
     * Inflates route_map_item without a parent and keeps its five TextViews in fields, so they can
     * be filled without further lookups.
     */
    private void initItemView(){
    	mViewCache = LayoutInflater.from(this).inflate(R.layout.route_map_item, null);
    	tvCustomerCode = (TextView) mViewCache.findViewById(R.id.tv_customerCode);
    	tvCustomerName = (TextView) mViewCache.findViewById(R.id.tv_customerName);
    	tvContactName = (TextView) mViewCache.findViewById(R.id.tv_contactName);
    	tvCustomerCall = (TextView) mViewCache.findViewById(R.id.tv_customerCall);
    	tvCustomerAddr = (TextView) mViewCache.findViewById(R.id.tv_customerAddr);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
  
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
}
