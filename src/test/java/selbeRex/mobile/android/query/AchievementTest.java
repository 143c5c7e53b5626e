/*
 * Tests that the scorecard shows the server's USER_SCORDCARDS_BI rows. The server row with ID 1 is
 * set to VALUE 40, and sr01 then logs in, downloads, and opens Achievement from Main's grid. The
 * table drawn there must hold three rows of label and value. The first row carries the 40, and the
 * other two carry the seeded values.
 */
package selbeRex.mobile.android.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.ServerTestCase;
import selbeRex.mobile.android.apis.common.model.TableData;
import selbeRex.mobile.android.apis.gui.MyTableView;
import selbeRex.mobile.android.visit.Main;
import selbeRex.mobile.android.visit.SyncPage;

/** The scorecard from Main: USER_SCORDCARDS_BI as the server sent it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AchievementTest extends ServerTestCase {

	@Test
	public void scorecardShowsServerRows() throws Exception {
		// Set before login so that the first download carries the value 40.
		server.set("USER_SCORDCARDS_BI", "ID", "1", "VALUE", "40");
		login("sr01", "123456");
		follow(SyncPage.class);
		Main main = follow(Main.class);
		((GridView) main.findViewById(R.id.mygrid_id)).performItemClick(null, 3, 3);
		Achievement screen = follow(Achievement.class);

		// The table is the first child of the screen's container.
		MyTableView table = (MyTableView) ((LinearLayout) screen.findViewById(R.id.table_container)).getChildAt(0);
		TableData.RowValue[] rows = table.getRowValues();
		assertEquals(3, rows.length);
		assertArrayEquals(new String[] { "本月拜访客户数", "40" }, rows[0].getValues());
		assertArrayEquals(new String[] { "本月订单金额", "15820.50" }, rows[1].getValues());
		assertArrayEquals(new String[] { "拜访达成率", "92%" }, rows[2].getValues());
	}
}
