/*
 * Shows one customer activity as a set of swipeable pages, one fragment for each entry in PAGES.
 * Each page gets its layout xml and its query string resource from the same index in PAGES and
 * SQLS. It also gets the customer id and the activity id taken from the starting intent. The back
 * button closes the screen and the next button is hidden.
 */
package selbeRex.mobile.android.action;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import selbeRex.mobile.android.R;

/**
 * 客情活动详情：每页一个ActionInfoFragment，按xml列定义显示该客户的活动信息
 */
public class ActionView extends FragmentActivity {

	/**
	 * PAGES and SQLS are read at the same position, so they must keep the same length and order;
	 * getCount uses PAGES alone.
	 */
	private static final int[] PAGES = { R.xml.action_main, R.xml.action_check, R.xml.action_record,
			R.xml.action_record_guide, R.xml.action_summary, R.xml.action_verify };
	private static final int[] SQLS = { R.string.action_main_sql, R.string.action_check_sql, R.string.action_record_sql,
			R.string.action_record_guide_sql, R.string.action_summary_sql, R.string.action_verify_sql };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.action_view_layout);

		((TextView) findViewById(R.id.commontitle_name_id)).setText(R.string.action_view_title);
		findViewById(R.id.common_next_id).setVisibility(View.INVISIBLE);
		findViewById(R.id.common_back_id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// If either extra is missing, its id is 0, and that 0 is passed unchanged to every page.
		final long customerId = getIntent().getLongExtra("customer_id", 0);
		final long actionId = getIntent().getLongExtra(ActionList.SELECTED_ACTION_ID, 0);
		((ViewPager) findViewById(R.id.pager)).setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				Bundle args = new Bundle();
				args.putInt("resId", PAGES[position]);
				args.putInt("sqlId", SQLS[position]);
				args.putLong("customer_id", customerId);
				args.putLong(ActionList.SELECTED_ACTION_ID, actionId);
				Fragment fragment = new SingleActionPage.ActionInfoFragment();
				fragment.setArguments(args);
				return fragment;
			}

			@Override
			public int getCount() {
				return PAGES.length;
			}
		});
	}
}
