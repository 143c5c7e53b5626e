/*
 * Empty activity with no behaviour beyond the Activity base class.
 */
package selbeRex.mobile.android.apis.map;

import android.app.Activity;

public class MapViewActivity extends Activity  
{}
