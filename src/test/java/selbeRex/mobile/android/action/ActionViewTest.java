/*
 * Checks that a customer's market actions, reached from today's route, list two actions and that
 * the first one's pages show the expected rows. prepareData replaces the server's verification
 * table before the server starts, so the verify page's date comes from a known time stamp.
 * openActions walks from the route through the customer detail to the action list. openAction then
 * steps through the ActionView pager, waiting for each page's fragment and reading its list
 * adapter as name=value strings.
 */
package selbeRex.mobile.android.action;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;

/**
 * A customer's market actions, from the customer detail of today's route.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionViewTest extends ServerTestCase {

	/**
	 * The copied file is overwritten, leaving just a header and two pipe-separated rows: action 1
	 * verified for customers 1001 and 1003.
	 */
	@Override
	protected void prepareData(File dir) throws Exception {
		// a verification time stamp with a time part, which the verify page cuts off
		Files.write(new File(dir, "tables/cust_market_verify_details_v.txt").toPath(),
				"ACTION_ID|CUSTOMER_ID|VERIFY_DATE\n1|1001|2099-12-31 10:30:00\n1|1003|2099-12-31 09:00:00\n"
						.getBytes("UTF-8"));
	}

	/** Route → 好又多便利店 → its actions; returns the action list. */
	private ActionList openActions() throws Exception {
		openCustomer("sr01", "好又多便利店").findViewById(R.id.view_action_btn).performClick();
		return follow(ActionList.class);
	}

	/** Opens the action at position in the list; returns its pages, each as "name=value" rows. */
	private List<List<String>> openAction(ActionList list, int position) throws Exception {
		// Passes the adapter's item id for that position, so the list's click listener receives
		// the same id a real tap would.
		list.getListView().performItemClick(null, position, list.getListView().getAdapter().getItemId(position));
		final ActionView view = follow(ActionView.class);
		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		List<List<String>> pages = new ArrayList<List<String>>();
		for (int p = 0; p < pager.getAdapter().getCount(); p++) {
			pager.setCurrentItem(p);
			// The tag form the support library's FragmentPagerAdapter gives the fragment at
			// position p; it is looked up once the page is attached.
			final String tag = "android:switcher:" + R.id.pager + ":" + p;
			final ListView[] shown = new ListView[1];
			// Setting the current item does not attach the page at once. The loop idles the main
			// looper until the fragment has a view and its list has an adapter, up to the
			// 60-second limit of waitUntil.
			waitUntil("page " + p, () -> {
				Fragment f = view.getSupportFragmentManager().findFragmentByTag(tag);
				shown[0] = f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.list_action);
				return shown[0] != null && shown[0].getAdapter() != null;
			});
			List<String> rows = new ArrayList<String>();
			for (int i = 0; i < shown[0].getAdapter().getCount(); i++) {
				@SuppressWarnings("unchecked")
				Map<String, String> row = (Map<String, String>) shown[0].getAdapter().getItem(i);
				rows.add(row.get("name") + "=" + row.get("value"));
			}
			pages.add(rows);
		}
		return pages;
	}

	@Test
	public void actionPagesShowTheActionForTheCustomer() throws Exception {
		ActionList list = openActions();
		ListAdapter actions = list.getListView().getAdapter();
		assertEquals(2, actions.getCount());
		View first = actions.getView(0, null, list.getListView());
		assertEquals("夏季冰柜陈列活动", ((TextView) first.findViewById(R.id.action_name)).getText().toString());
		assertEquals("进行中", ((TextView) first.findViewById(R.id.action_status)).getText().toString());

		List<List<String>> pages = openAction(list, 0);

		// One inner list per pager page, in page order. On the last page, the stamp 2099-12-31
		// 10:30:00 for customer 1001 shows as 2099-12-31.
		assertEquals(Arrays.asList(
				Arrays.asList("活动名称=夏季冰柜陈列活动", "活动状态=进行中", "陈列形式=端架陈列"),
				Arrays.asList("客户名称=好又多便利店", "核查状态=已核查"),
				Arrays.asList("客户编号=1001", "客户名称=好又多便利店", "客户地址=上海市黄浦区南京东路100号"),
				Arrays.asList("活动名称=夏季冰柜陈列活动", "陈列形式=端架陈列"),
				Arrays.asList("参与客户数=2", "已核查客户数=2"),
				Arrays.asList("核查日期=2099-12-31")), pages);
	}
}
