/*
 * Keeps one shared call model for the current customer visit in a public static field, and gives
 * screens static entry points that act on it. Most entry points do nothing when the model is null;
 * those that read its customer, pages or products directly expect it to be set. The KPI save
 * methods work on a new thread: they store or save page data, then start the next screen, dismiss
 * the progress dialog, and either finish the caller or post a message. The location check measures
 * how far a position is from the selected customer and compares that with a per-organization
 * limit. clear() releases the model's order data and drops the model.
 */
package selbeRex.mobile.android.control;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.db.DBManager;
import selbeRex.mobile.android.model.CallOrder;
import selbeRex.mobile.android.model.PageKPI;
import selbeRex.mobile.android.model.Product;
import selbeRex.mobile.android.visit.MeasureList;
import selbeRex.mobile.android.visit.OrderTable;
import selbeRex.mobile.android.visit.SupplierList;
import selbeRex.mobile.android.visit.VisitLine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

public class  CallProcessControl {

    private static final String TAG     = "CallProcessControl";
    public static  CallProcessModel callProcessModel = null;
    public static void saveOrderData(final CallOrder call) {
        if (callProcessModel != null)
            callProcessModel.saveOrderData(call);
    }

    public static void savePendingVisitData(){
        if (callProcessModel != null)
            callProcessModel.insertPendingVisitData();
    }

    /**
     * Inserts the pending visit first, then saves the rows of every stored KPI page with the flag
     * set to true, then saves the order table.
     */
    public static void savePendingOrderTable( ){
        if( callProcessModel != null){
            callProcessModel.insertPendingVisitData();
            if( callProcessModel.pagesKPI.size( ) > 0 ){
                for (PageKPI pageKpi : callProcessModel.pagesKPI) {
                    callProcessModel.saveKPIData( pageKpi.getRowsValue(), true);
                }
            }

            callProcessModel.savePendingOrderTable();
        }
    }
    
    /**
     * Expects callProcessModel and the measure list ID of lastPageKPI to be non-null, since both
     * are used without a check. Unlike savePendingOrderTable, it does not insert pending visit
     * data.
     */
    public static void savePendingOtherMeasureKPI( final PageKPI lastPageKPI ){

        if( callProcessModel.pagesKPI.size( ) > 0 ){
            for (PageKPI pageKpi : callProcessModel.pagesKPI) {
                // Pages with the same measure list as lastPageKPI are skipped, so only the other
                // pages are saved here.
                if( lastPageKPI.getMeasureListID( ).equals( pageKpi.getMeasureListID( ) ) ){
                    Log.v(TAG, "savePendingOtherMeasureKPI same pagekpi and do nothing");
                    continue;
                }
                    
                callProcessModel.saveKPIData( pageKpi.getRowsValue(), true);
            }
        }

        callProcessModel.savePendingOrderTable();
    }
    
    public static void savePendingKpiData(final Vector<String[]> rowResults, 
        final  Activity kpiContext, final ProgressDialog progress){
        
        if( callProcessModel != null){
            final Intent intentVisitLine = new Intent( kpiContext, VisitLine.class );
            // The work runs on a new thread, so this method returns at once. Steps run in order:
            // flag the call as quitting, open VisitLine, save the rows, dismiss the dialog, finish
            // the KPI screen.
            new Thread( ) {
                public void run() {
                    GlobalInfo.isQuitCall = true;
                    kpiContext.startActivity(intentVisitLine);
                    callProcessModel.saveKPIData( rowResults, true );
                    
                    if (progress != null && progress.isShowing( ))
                            progress.dismiss();
                    
                    kpiContext.finish();
                }
            }.start();
        }
    }
    
    public static void saveKpiData(final PageKPI onePageKPI, final Activity kpiContext, final ProgressDialog progress){

        if( callProcessModel != null){
            final Intent intentSupplyList = new Intent(kpiContext, SupplierList.class );
            final Intent intentVisitLine = new Intent(kpiContext, OrderTable.class);
            final Intent intentMeasureList = new Intent(kpiContext, MeasureList.class);
            new Thread( ) {
                public void run() {
                // The page is only added to the model's page list here; its rows are saved later
                // by savePendingOrderTable or savePendingOtherMeasureKPI.
                callProcessModel.addPagesKPI( onePageKPI );
                
                // Only the SupplierList screen is started on this path.
                kpiContext.startActivity(intentSupplyList);   

                if (progress != null && progress.isShowing( ))
                        progress.dismiss();
                }
            }.start();
        }
    }

    

    /**
     * Each map's cleanup is wrapped in its own try block, so an error in the first map is logged
     * and the second map is still cleared. After this, the guarded methods do nothing until a new
     * model is assigned.
     */
    public static void clear(){
        if( callProcessModel != null){
            try {
                if (callProcessModel.callOrderMap != null) {
                    Set<Entry<String, CallOrder>> set = callProcessModel.callOrderMap
                            .entrySet();
                    Iterator<Entry<String, CallOrder>> it = set.iterator();
                    while (it.hasNext()) {
                        Entry<String, CallOrder> entry = it.next();
                        CallOrder call = entry.getValue();
                        if (call != null) {
                            // The products of each order are dropped before the map is emptied.
                            call.products = null;
                        }
                    }
                    callProcessModel.callOrderMap.clear();
                }
            } catch (Exception e) {
                Log.e("error", "", e);
            }

            try {
                if (callProcessModel.presentCallOrders != null) {
                    Set<Entry<String, CallOrder>> set = callProcessModel.presentCallOrders
                            .entrySet();
                    Iterator<Entry<String, CallOrder>> it = set.iterator();
                    while (it.hasNext()) {
                        Entry<String, CallOrder> entry = it.next();
                        CallOrder call = entry.getValue();
                        if (call != null) {
                            call.products = null;
                        }
                    }
                    callProcessModel.presentCallOrders.clear();
                }
            } catch (Exception e) {
                Log.e("error", "", e);
            }

            callProcessModel.products = null;
            callProcessModel.callOrderMap = null;
            callProcessModel.presentCallOrders = null;
            callProcessModel = null;
        }
    }

    public static void intLocation (double latitude, double longitude){
        if (callProcessModel != null)
            callProcessModel.iniLocation( longitude, latitude);
    }
    
    public static void setLocation (double latitude, double longitude){
        if (callProcessModel != null)
            callProcessModel.setLocation( longitude, latitude);
    }

    public static void setCallOrder (CallOrder callOrder ){
        if (callProcessModel != null){
            // Replaces the model's current order, and does nothing when there is no model.
            callProcessModel.callOrder = null;
            callProcessModel.callOrder = callOrder;
        }
    }

    public static CallOrder getCallOrder( ){
        return callProcessModel != null ? callProcessModel.callOrder : null;
    }

    public static String getVisitID( ){
        return callProcessModel != null ? callProcessModel.visitID : null;
    }

    /**
     * Returns true only when the model exists and the distance is strictly less than the limit.
     * Example: limit 200 and distance 150.3 gives true; a distance of exactly 200 gives false.
     */
    public static boolean judgeLocationRegular (double latitude, double longitude){
        if (callProcessModel != null){
            int standard = getDistance( );
            float distance = getMyDistance( latitude, longitude);

            if (distance < standard)
                return true;
        }
        return false;
    }

    public static float getMyDistance (double latitude, double longitude){
        // Location.distanceBetween writes the distance in meters to distance[0]; the array only
        // has to hold at least one element.
        float distance[] = new float[5];
        double startLatitude = callProcessModel.selectCustomer.latitude;
        double startLongitude = callProcessModel.selectCustomer.longitude;
        
        Location.distanceBetween(startLatitude, startLongitude, latitude, longitude, distance);
        Log.v (TAG, "startLatitude = " + startLatitude + " startLongitude = " + startLongitude);
        Log.v (TAG, "endLatitude = " + latitude + " endLongitude = "  + longitude);
        Log.v (TAG, "distance " + distance[0]);
        
        return distance[0];
    }

    /**
     * Treats a customer whose stored latitude and longitude are both exactly 0 as having no stored
     * location yet.
     */
    public static boolean isFirstLocation( ){
        if( callProcessModel != null && 
            callProcessModel.selectCustomer.latitude == 0 && 
            callProcessModel.selectCustomer.longitude == 0){
            return true;
        }

        return false;
    }

    public static void setVisitType (String visitType){
        if (callProcessModel != null)
            callProcessModel.visitType = visitType;
    }

    /**
     * Reads the first column of the first row returned for the user's organization. If there is no
     * cursor or no row, the limit stays at 200. The cursor is closed in both cases.
     */
    private static int getDistance (){
        int standard = 200;
        SQLiteCursor cur = DBManager.getGpsDistance(GlobalInfo.user.OrganizationID);
        if (cur != null && cur.moveToNext()) {
            standard = cur.getInt(0);
        }
        if (cur != null)
            cur.close();

        return standard;
    }


    /**
     * Builds a new array the same length as the model's products and fills it with copyProduct()
     * of each element, so the model's own array is left unchanged.
     */
    public static  Product[] getProducts( ){
        Product prods[] = new Product[CallProcessControl.callProcessModel.products.length];
        for (int i = 0 ; i < CallProcessControl.callProcessModel.products.length; i++){
                prods[i] = CallProcessControl.callProcessModel.products[i].copyProduct();
        }
        return prods;
    }

    /**
     * Example traces: profile has a required measure and no pages are stored, returns true; pages
     * are stored and none reports isHasReqired, returns false; profile has no required measure,
     * returns false.
     */
    public static boolean checkKPI ( ){
        if( DBManager.checkHasRequiredMeasure(CallProcessControl.callProcessModel.selectCustomer.measure_profile_id,
                                                "-1") ){
            ArrayList<PageKPI> kpis_pages = CallProcessControl.callProcessModel.pagesKPI;

            if ( kpis_pages != null && kpis_pages.size() > 0) {
                for (PageKPI p : kpis_pages) {
                	if( p.isHasReqired( ) )
                		return true;
                }
            } else {
                return true;
            }
        } 
        
        return false;
    }

    public static void saveOrderData(Map<String, CallOrder> callOrderMap) {
        if (callProcessModel != null)
            callProcessModel.saveOrderData(callOrderMap);
    }

    public static void saveKpiData(final PageKPI onePageKPI, final Activity kpiContext,
            final ProgressDialog progress, final Handler myHandler) {

        if( callProcessModel != null){
            
            // Like the other saveKpiData, but instead of starting a screen it posts an empty
            // message with code 11 to the caller's handler, so the caller decides what to do next.
            new Thread( ) {
                public void run() {
                    callProcessModel.addPagesKPI( onePageKPI );

                    if (progress != null && progress.isShowing( ))
                            progress.dismiss();

                    myHandler.sendEmptyMessage( 11 );

                }
            }.start();
        }
    }
    
    public static void setDeviation( double deviation ){
    	callProcessModel.setDeviation(  deviation );
    }
}
