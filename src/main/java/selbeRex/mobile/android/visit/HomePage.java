/*
 * Shows the home page layout in an activity with the window title bar removed.
 */
package selbeRex.mobile.android.visit;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import selbeRex.mobile.android.R;

public class HomePage extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_page);
	}

}
