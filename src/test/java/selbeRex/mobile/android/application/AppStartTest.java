/*
 * Checks what App does at start under Robolectric. Each table named by a CREATE TABLE in the
 * schema.sql asset must exist. The clearDataLogics rows, read in Table_Order order, must name the
 * same tables as the sql elements of the data_clear XML, in the same order. A second test runs
 * onCreate again and checks that the number of clear rules does not change.
 */
package selbeRex.mobile.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.XmlResourceParser;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import selbeRex.mobile.android.R;
import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.db.DBManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start-up as Robolectric runs it (App from the manifest).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartCreatesTablesAndSeedsClearRules() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        assertTrue(GlobalInfo.ROOT_CONTEXT != null);

        InputStream in = app.getAssets().open("schema.sql");
        // The \A delimiter makes the whole stream a single token.
        String schema = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // Matches only CREATE TABLE followed by one space and a name made of word characters; more
        // than 40 such tables are expected.
        Matcher m = Pattern.compile("CREATE TABLE (\\w+)").matcher(schema);
        int tables = 0;
        while (m.find()) {
            assertTrue(m.group(1), GlobalInfo.DataProvider.tableIsExist(m.group(1)));
            tables++;
        }
        assertTrue(tables > 40);

        List<String> expected = new ArrayList<String>();
        XmlResourceParser parser = app.getResources().getXml(R.xml.data_clear);
        while (parser.next() != XmlResourceParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlResourceParser.START_TAG && "sql".equals(parser.getName())) {
                // Takes the first attribute of each sql element, whatever its name, as the table
                // name to compare.
                expected.add(parser.getAttributeValue(0));
            }
        }
        parser.close();

        List<String> seeded = new ArrayList<String>();
        Cursor cursor = GlobalInfo.DataProvider.query("select TableName,Table_Order,CLEARSQL from clearDataLogics order by Table_Order");
        while (cursor.moveToNext()) {
            seeded.add(cursor.getString(0));
            // Every seeded rule's clear statement must begin with DELETE FROM.
            assertTrue(cursor.getString(2).startsWith("DELETE FROM "));
        }
        cursor.close();
        assertTrue(expected.size() > 0);
        // The order must match as well, since the rows are sorted by Table_Order and compared with
        // the XML's element order.
        assertEquals(expected, seeded);
    }

    @Test
    public void secondStartAddsNoClearRules() {
        App app = (App) RuntimeEnvironment.getApplication();
        int first = DBManager.getClearLogicCount();

        // Robolectric has already run onCreate once when it created the application, so this call
        // is the second start.
        app.onCreate();

        assertTrue(first > 0);
        assertEquals(first, DBManager.getClearLogicCount());
    }
}
