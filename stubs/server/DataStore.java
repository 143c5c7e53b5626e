// Stands in for the company's .NET web service and sync pages (SFAIMEIService, SFASync), which
// can't be had here: the data behind BackendServer, read from its data folder and kept up to date
// with what the app posts.
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data folder layout (plain UTF-8 text; a table file has the column names on its first line and
 * then one row per line, fields separated by '|'):
 * <ul>
 * <li>tables/NAME.txt: the tables the app downloads. A value may hold {DATE+n} (today + n days,
 * yyyy-MM-dd) or {WEEKDAY+n} (the route number, 1 = Monday .. 7 = Sunday, of today + n days),
 * resolved when served; such rows count as changed every day.</li>
 * <li>users.txt: the users, UserCode and UserPwd first; every other column is a login field.</li>
 * <li>uploads.txt: TABLE|COLUMNS, the column order of each uploaded table (the app's upload
 * SELECTs in res/values/sql_upload.xml; CPR_Details is used for each CPR_CONFIG.tablename).</li>
 * <li>new_customer.txt: values a customer added by the app gets from the server (CUSTOMER columns,
 * and CHAINS_ID/SUPPLY_ID for its CUSTOMER_CHAINS row).</li>
 * <li>app_config.txt: the remote config, {host} and {port} replaced by this server's.</li>
 * </ul>
 * What changes is written to state/ (changed tables and users, with a trailing _TS column: the
 * row's change time in ms) and posted/ (every uploaded table, as received); both are read back
 * first on the next start.
 */
class DataStore {

	/** One table: column names and rows, each row with the time it last changed (0 = from the data files). */
	static class Table {
		final String name;
		final List<String> columns = new ArrayList<String>();
		final List<String[]> rows = new ArrayList<String[]>();
		final List<Long> stamps = new ArrayList<Long>();

		Table(String name) {
			this.name = name;
		}

		int col(String column) {
			for (int i = 0; i < columns.size(); i++) {
				if (columns.get(i).equalsIgnoreCase(column)) {
					return i;
				}
			}
			return -1;
		}

		String get(String[] row, String column) {
			int i = col(column);
			return i < 0 || i >= row.length ? "" : row[i];
		}

		String[] find(String column, String value) {
			int i = col(column);
			if (i < 0 || value == null) {
				return null;
			}
			for (String[] row : rows) {
				if (value.equals(row[i])) {
					return row;
				}
			}
			return null;
		}

		String[] newRow() {
			String[] row = new String[columns.size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = "";
			}
			rows.add(row);
			stamps.add(0L);
			return row;
		}

		void stamp(String[] row, long ts) {
			for (int i = 0; i < rows.size(); i++) {
				if (rows.get(i) == row) {
					stamps.set(i, ts);
				}
			}
		}

		/** Largest numeric value of the column, plus one. */
		long nextId(String column) {
			int i = col(column);
			long max = 0;
			for (String[] row : rows) {
				try {
					max = Math.max(max, Long.parseLong(row[i].trim()));
				} catch (Exception e) {
				}
			}
			return max + 1;
		}
	}

	private static final Pattern TOKEN = Pattern.compile("\\{(DATE|WEEKDAY)([+-]\\d+)?\\}");

	private final File dir;
	/** Downloadable tables by upper-case name. */
	private final Map<String, Table> tables = new HashMap<String, Table>();
	/** Uploaded tables by the name the app posted them under. */
	private final Map<String, Table> posted = new LinkedHashMap<String, Table>();
	/** Column lists of the uploads by upper-case table name. */
	private final Map<String, String[]> uploadColumns = new HashMap<String, String[]>();
	private Table users;
	private Table newCustomer;
	private long clock;

	DataStore(File dir) throws IOException {
		this.dir = dir;
		File[] files = new File(dir, "tables").listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().endsWith(".txt")) {
					String name = f.getName().substring(0, f.getName().length() - 4);
					File state = new File(new File(dir, "state"), f.getName());
					tables.put(name.toUpperCase(Locale.US), read(name, state.exists() ? state : f));
				}
			}
		}
		File stateUsers = new File(new File(dir, "state"), "users.txt");
		users = read("users", stateUsers.exists() ? stateUsers : new File(dir, "users.txt"));
		newCustomer = read("new_customer", new File(dir, "new_customer.txt"));
		Table uploads = read("uploads", new File(dir, "uploads.txt"));
		for (String[] row : uploads.rows) {
			uploadColumns.put(row[0].trim().toUpperCase(Locale.US), row[1].trim().split("\\s*,\\s*"));
		}
		files = new File(dir, "posted").listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().endsWith(".txt")) {
					String name = f.getName().substring(0, f.getName().length() - 4);
					posted.put(name, read(name, f));
				}
			}
		}
	}

	// ---------------------------------------------------------------- users

	/** The login fields of the user (every users.txt column but UserPwd), or null when user or password is wrong. */
	synchronized Map<String, String> login(String userCode, String password) {
		String[] row = user(userCode);
		if (row == null || password == null || !password.equals(users.get(row, "UserPwd"))) {
			return null;
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (int i = 0; i < users.columns.size(); i++) {
			if (!users.columns.get(i).equalsIgnoreCase("UserPwd")) {
				fields.put(users.columns.get(i), row[i]);
			}
		}
		return fields;
	}

	/** "1" and the password changes when user and old password match, "2" otherwise. */
	synchronized String changePassword(String userCode, String oldPwd, String newPwd) throws IOException {
		String[] row = user(userCode);
		if (row == null || oldPwd == null || newPwd == null || !oldPwd.equals(users.get(row, "UserPwd"))) {
			return "2";
		}
		row[users.col("UserPwd")] = newPwd;
		users.stamp(row, tick());
		write(users, new File(new File(dir, "state"), "users.txt"));
		return "1";
	}

	private String[] user(String userCode) {
		if (userCode == null) {
			return null;
		}
		int i = users.col("UserCode");
		for (String[] row : users.rows) {
			if (row[i].equalsIgnoreCase(userCode.trim())) {
				return row;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- download.aspx

	/**
	 * Answers a download body: one line per table, "NAME,TS" or "NAME,TS,EXTRA". Each known table
	 * with rows changed after TS (all rows for 0) gives a block
	 * &lt;t n="NAME" f="COLS" ts="NEWTS"&gt;&lt;r&gt;v|v&lt;/r&gt;...&lt;/t&gt;. A download of
	 * every table from 0 is a full download: it serves the user's NeedInitDownload, which is then cleared.
	 */
	synchronized String download(String body, String userCode) throws IOException {
		long ts = tick();
		long today = startOfToday();
		int asked = 0;
		int fromStart = 0;
		StringBuilder sb = new StringBuilder();
		for (String line : body.split("\r?\n")) {
			if (line.trim().length() == 0) {
				continue;
			}
			String[] parts = line.split(",", 3);
			String name = parts[0].trim();
			long since = 0;
			try {
				since = Long.parseLong(parts[1].trim());
			} catch (Exception e) {
			}
			if (name.equalsIgnoreCase("Customer_History_Orders")) {
				historyOrders(sb, name, parts.length > 2 ? parts[2] : "", ts);
				continue;
			}
			asked++;
			fromStart += since == 0 ? 1 : 0;
			Table t = tables.get(name.toUpperCase(Locale.US));
			if (t == null) {
				continue;
			}
			List<String[]> rows = new ArrayList<String[]>();
			for (int i = 0; i < t.rows.size(); i++) {
				String[] row = t.rows.get(i);
				long stamp = t.stamps.get(i);
				if (hasToken(row)) {
					stamp = Math.max(stamp, today);
				}
				if (since == 0 || stamp > since) {
					rows.add(resolve(row));
				}
			}
			block(sb, name, t.columns, rows, ts);
		}
		String[] user = user(userCode);
		if (asked > 0 && fromStart == asked && user != null && "1".equals(users.get(user, "NeedInitDownload"))) {
			user[users.col("NeedInitDownload")] = "0";
			users.stamp(user, tick());
			write(users, new File(new File(dir, "state"), "users.txt"));
		}
		return sb.toString();
	}

	private void block(StringBuilder sb, String name, List<String> columns, List<String[]> rows, long ts) {
		if (rows.isEmpty()) {
			return;
		}
		sb.append("<t n=\"").append(name).append("\" f=\"");
		for (int i = 0; i < columns.size(); i++) {
			sb.append(i > 0 ? "," : "").append(columns.get(i));
		}
		sb.append("\" ts=\"").append(ts).append("\">");
		for (String[] row : rows) {
			sb.append("<r>");
			for (int i = 0; i < columns.size(); i++) {
				String v = i < row.length ? row[i] : "";
				sb.append(i > 0 ? "|" : "").append(v.replace("\r", "").replace("\n", " ")
						.replace("<", "&lt;").replace(">", "&gt;"));
			}
			sb.append("</r>");
		}
		sb.append("</t>");
	}

	/**
	 * Customer_History_Orders for EXTRA = "customerID,days": per product, from the customer's
	 * orders (not cancelled) dated within the last days, pieces of normal orders (SALES_NUM and
	 * SALES_AMOUNT), of gifts (PROMOTION_NUM) and of returns (SALES_NUM_TH).
	 */
	private void historyOrders(StringBuilder sb, String name, String extra, long ts) {
		String[] ex = extra.split(",");
		String customerId = ex[0].trim();
		int days = 30;
		try {
			days = Integer.parseInt(ex[1].trim());
		} catch (Exception e) {
		}
		String from = date(-days);
		Table headers = tables.get("ORDERHEADER");
		Table lines = tables.get("ORDERLINE");
		Table uoms = tables.get("PRODUCT_UOMS");
		Table items = tables.get("CUSTOMER_PROD_LIST_ITEMS");
		String[] customer = tables.get("CUSTOMER").find("ID", customerId);
		String listId = customer == null ? "" : tables.get("CUSTOMER").get(customer, "CUSTOMER_PRODUCT_LIST_ID");
		Map<String, double[]> sums = new LinkedHashMap<String, double[]>();
		for (String[] h : headers.rows) {
			h = resolve(h);
			if (!customerId.equals(headers.get(h, "CUSTOMER_ID")) || headers.get(h, "ORDER_DATE").compareTo(from) < 0
					|| "3".equals(headers.get(h, "STATUS")) || "Y".equalsIgnoreCase(headers.get(h, "CANCELLED"))) {
				continue;
			}
			String type = headers.get(h, "OrderType");
			for (String[] l : lines.rows) {
				if (!headers.get(h, "ORDER_NO").equals(lines.get(l, "ORDER_NO")) || "Y".equalsIgnoreCase(lines.get(l, "CANCELLED"))) {
					continue;
				}
				String product = lines.get(l, "PRODUCT_ID");
				double pieces = number(lines.get(l, "QUANTITY_ORDERED"));
				if ("CS".equalsIgnoreCase(lines.get(l, "UOM_CODE"))) {
					String[] u = uoms.find("PRODUCT_ID", product);
					pieces *= u == null ? 1 : number(uoms.get(u, "DENOMINATOR"));
				}
				double[] s = sums.get(product);
				if (s == null) {
					s = new double[4];
					sums.put(product, s);
				}
				if ("1".equals(type) || lines.get(l, "PROMOTION_ID").length() > 0) {
					s[2] += pieces;
				} else if ("4".equals(type)) {
					s[3] += pieces;
				} else if ("2".equals(type)) {
					s[0] += pieces;
					String amount = lines.get(l, "LINE_AMOUNT");
					if (amount.length() > 0) {
						s[1] += number(amount);
					} else {
						for (String[] it : items.rows) {
							if (product.equals(items.get(it, "PRODUCT_ID")) && listId.equals(items.get(it, "CUSTOMER_PRODUCT_LIST_ID"))) {
								s[1] += pieces * number(items.get(it, "PIECE_PRICE"));
								break;
							}
						}
					}
				}
			}
		}
		List<String> columns = new ArrayList<String>();
		columns.add("Product_ID");
		columns.add("SALES_NUM");
		columns.add("SALES_AMOUNT");
		columns.add("PROMOTION_NUM");
		columns.add("SALES_NUM_TH");
		List<String[]> rows = new ArrayList<String[]>();
		for (Map.Entry<String, double[]> e : sums.entrySet()) {
			double[] s = e.getValue();
			rows.add(new String[] { e.getKey(), text(s[0]), text(s[1]), text(s[2]), text(s[3]) });
		}
		block(sb, name, columns, rows, ts);
	}

	// ---------------------------------------------------------------- post.aspx

	/**
	 * Takes an upload body (&lt;t n="NAME"&gt;&lt;r&gt;v|v&lt;/r&gt;...&lt;/t&gt;, no field list),
	 * keeps each table's rows under its name and applies them to the downloadable tables. Answers
	 * "SUCCESS", or "aaa" (and changes nothing) when an OldOrderHeader names a confirmed order.
	 */
	synchronized String post(String body) throws IOException {
		Map<String, List<Map<String, String>>> blocks = parse(body);
		List<Map<String, String>> oldHeaders = blocks.get("OldOrderHeader");
		if (oldHeaders != null) {
			Table headers = tables.get("ORDERHEADER");
			for (Map<String, String> m : oldHeaders) {
				String[] h = headers.find("ORDER_NO", m.get("ORDER_NO"));
				if (h != null && ("0".equals(headers.get(h, "STATUS")) || "2".equals(headers.get(h, "STATUS")))) {
					return "aaa";
				}
			}
		}
		long ts = tick();
		Set<Table> changed = new LinkedHashSet<Table>();
		for (Map.Entry<String, List<Map<String, String>>> e : blocks.entrySet()) {
			String name = e.getKey();
			for (Map<String, String> m : e.getValue()) {
				if (name.equalsIgnoreCase("CUSTOMER_MODIFIED")) {
					m.put("SERVER_ID", serverId(name, m.get("ID")));
				}
				keep(name, m);
				if (name.equalsIgnoreCase("ORDERHEADER") || name.equals("OldOrderHeader")) {
					upsert(changed, "ORDERHEADER", new String[] { "ORDER_NO" }, m, ts, true, null);
				} else if (name.equalsIgnoreCase("ORDERLINE") || name.equals("OldOrderLine")) {
					upsert(changed, "ORDERLINE", new String[] { "GUID" }, m, ts, true, "ID");
				} else if (name.equalsIgnoreCase("CUSTOMER")) {
					upsert(changed, "CUSTOMER", new String[] { "ID" }, m, ts, false, null);
				} else if (name.equalsIgnoreCase("CUSTOMERCONTACT")) {
					upsert(changed, "CUSTOMERCONTACT", new String[] { "CUSTOMER_ID" }, m, ts, false, null);
				} else if (name.equalsIgnoreCase("CustomerCallReview")) {
					upsert(changed, "CUSTOMERCALLREVIEW", new String[] { "CUSTOMERID" }, m, ts, true, null);
				} else if (name.equalsIgnoreCase("CPR_DIS")) {
					upsert(changed, "CPR_DIS", new String[] { "CUSTOMERID", "PRODUCTID" }, m, ts, true, "ID");
				} else if (name.equalsIgnoreCase("RouteCustomers")) {
					upsert(changed, "ROUTECUSTOMERS", new String[] { "ID" }, m, ts, false, null);
				} else if (name.equalsIgnoreCase("CUSTOMER_MODIFIED")) {
					newCustomer(changed, m, ts);
				} else if (name.equalsIgnoreCase("CUSTOMERCONTACT_MODIFIED")) {
					newContact(changed, m, ts);
				}
			}
			write(posted.get(name), new File(new File(dir, "posted"), name + ".txt"));
		}
		for (Table t : changed) {
			write(t, new File(new File(dir, "state"), t.name + ".txt"));
		}
		return "SUCCESS";
	}

	/** The body's blocks in order, each row as a map from upper-case column name to value. */
	private Map<String, List<Map<String, String>>> parse(String body) {
		Map<String, List<Map<String, String>>> blocks = new LinkedHashMap<String, List<Map<String, String>>>();
		int start = 0;
		int open;
		while ((open = body.indexOf("<t n=\"", start)) != -1) {
			int nameEnd = body.indexOf('"', open + 6);
			String name = body.substring(open + 6, nameEnd);
			int end = body.indexOf("</t>", nameEnd);
			String content = body.substring(body.indexOf('>', nameEnd) + 1, end);
			start = end + 4;
			String[] columns = columnsOf(name);
			List<Map<String, String>> rows = blocks.get(name);
			if (rows == null) {
				rows = new ArrayList<Map<String, String>>();
				blocks.put(name, rows);
			}
			int r = 0;
			int rs;
			while ((rs = content.indexOf("<r>", r)) != -1) {
				int re = content.indexOf("</r>", rs);
				String[] values = content.substring(rs + 3, re).split("\\|", -1);
				r = re + 4;
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (int i = 0; i < values.length; i++) {
					String column = columns != null && i < columns.length ? columns[i] : "C" + (i + 1);
					row.put(column.toUpperCase(Locale.US), values[i].replace("&lt;", "<").replace("&amp;", "&"));
				}
				rows.add(row);
			}
		}
		return blocks;
	}

	/** The uploaded column list of a table; a CPR table (a CPR_CONFIG.tablename) uses CPR_Details'. */
	private String[] columnsOf(String name) {
		String[] columns = uploadColumns.get(name.toUpperCase(Locale.US));
		Table cpr = tables.get("CPR_CONFIG");
		if (columns == null && cpr != null) {
			for (String[] row : cpr.rows) {
				if (name.equalsIgnoreCase(cpr.get(row, "tablename"))) {
					return uploadColumns.get("CPR_DETAILS");
				}
			}
		}
		return columns;
	}

	/** Adds the posted row to the kept upload table of that name, unless an equal row is there (a visit posted twice). */
	private void keep(String name, Map<String, String> m) {
		Table t = posted.get(name);
		if (t == null) {
			t = new Table(name);
			t.columns.addAll(m.keySet());
			posted.put(name, t);
		}
		String[] row = new String[t.columns.size()];
		for (int i = 0; i < row.length; i++) {
			String v = m.get(t.columns.get(i).toUpperCase(Locale.US));
			row[i] = v == null ? "" : v;
		}
		for (String[] old : t.rows) {
			if (Arrays.equals(old, row)) {
				return;
			}
		}
		t.rows.add(row);
		t.stamps.add(0L);
	}

	/**
	 * Copies the posted values into the row of the downloadable table whose keys match (a new row
	 * when insert is true; idColumn then gets the next id), and marks it changed at ts.
	 */
	private String[] upsert(Set<Table> changed, String table, String[] keys, Map<String, String> m, long ts, boolean insert,
			String idColumn) {
		Table t = tables.get(table);
		String[] row = null;
		for (String[] r : t.rows) {
			boolean match = true;
			for (String key : keys) {
				String v = m.get(key.toUpperCase(Locale.US));
				match &= v != null && v.equals(t.get(r, key));
			}
			if (match) {
				row = r;
				break;
			}
		}
		if (row == null) {
			if (!insert) {
				return null;
			}
			long id = idColumn == null ? 0 : t.nextId(idColumn);
			row = t.newRow();
			if (idColumn != null) {
				row[t.col(idColumn)] = String.valueOf(id);
			}
		}
		for (int i = 0; i < t.columns.size(); i++) {
			String v = m.get(t.columns.get(i).toUpperCase(Locale.US));
			if (v != null && !t.columns.get(i).equalsIgnoreCase(idColumn)) {
				row[i] = v;
			}
		}
		t.stamp(row, ts);
		changed.add(t);
		return row;
	}

	/** The server ID of a customer added on the phone with that local ID: the one given before, else a new one. */
	private String serverId(String name, String localId) {
		Table kept = posted.get(name);
		String[] row = kept == null ? null : kept.find("ID", localId);
		if (row != null && kept.get(row, "SERVER_ID").length() > 0) {
			return kept.get(row, "SERVER_ID");
		}
		return String.valueOf(tables.get("CUSTOMER").nextId("ID"));
	}

	/**
	 * A customer added on the phone (CUSTOMER_MODIFIED) becomes a CUSTOMER row with its server ID
	 * (SERVER_ID, kept with the posted row) as ID and CODE, the posted name, region, channel and
	 * position, the new_customer.txt values for the rest, and a CUSTOMER_CHAINS row.
	 */
	private void newCustomer(Set<Table> changed, Map<String, String> m, long ts) {
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < newCustomer.columns.size() && newCustomer.rows.size() > 0; i++) {
			values.put(newCustomer.columns.get(i).toUpperCase(Locale.US), newCustomer.rows.get(0)[i]);
		}
		for (Map.Entry<String, String> e : m.entrySet()) {
			if (e.getValue().length() > 0 || !values.containsKey(e.getKey())) {
				values.put(e.getKey(), e.getValue());
			}
		}
		values.put("ID", m.get("SERVER_ID"));
		values.put("CODE", m.get("SERVER_ID"));
		values.put("VALID", "1");
		upsert(changed, "CUSTOMER", new String[] { "ID" }, values, ts, true, null);
		values.put("CUSTOMER_ID", m.get("SERVER_ID"));
		upsert(changed, "CUSTOMER_CHAINS", new String[] { "CUSTOMER_ID" }, values, ts, true, null);
	}

	/** The contact of a customer added on the phone, as a CUSTOMERCONTACT row of its server ID. */
	private void newContact(Set<Table> changed, Map<String, String> m, long ts) {
		Table kept = posted.get("CUSTOMER_MODIFIED");
		String[] keptRow = kept == null ? null : kept.find("ID", m.get("CUSTOMER_ID"));
		if (keptRow == null || kept.get(keptRow, "SERVER_ID").length() == 0) {
			return;
		}
		Map<String, String> values = new HashMap<String, String>(m);
		values.put("CUSTOMER_ID", kept.get(keptRow, "SERVER_ID"));
		values.put("SLOG_CODE", m.get("PERSON_NAME"));
		values.put("ADDRESS_LINE", m.get("CUSTOMER_ADDRESS"));
		values.put("E_MAIL", m.get("PERSON_EMAIL"));
		upsert(changed, "CUSTOMERCONTACT", new String[] { "CUSTOMER_ID" }, values, ts, true, null);
	}

	// ---------------------------------------------------------------- for tests

	/** A copy of a table's rows (a downloadable table, else an uploaded one), each as column -> value. */
	synchronized List<Map<String, String>> rows(String table) {
		Table t = tables.get(table.toUpperCase(Locale.US));
		if (t == null) {
			t = posted.get(table);
		}
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		if (t != null) {
			for (String[] row : t.rows) {
				Map<String, String> m = new LinkedHashMap<String, String>();
				String[] resolved = resolve(row);
				for (int i = 0; i < t.columns.size(); i++) {
					m.put(t.columns.get(i), resolved[i]);
				}
				list.add(m);
			}
		}
		return list;
	}

	/** Sets a column of the downloadable rows whose keyColumn equals key, as the back office would (e.g. confirms an order). */
	synchronized int set(String table, String keyColumn, String key, String column, String value) throws IOException {
		Table t = tables.get(table.toUpperCase(Locale.US));
		long ts = tick();
		int n = 0;
		for (String[] row : t.rows) {
			if (key.equals(t.get(row, keyColumn))) {
				row[t.col(column)] = value;
				t.stamp(row, ts);
				n++;
			}
		}
		write(t, new File(new File(dir, "state"), t.name + ".txt"));
		return n;
	}

	// ---------------------------------------------------------------- files, time

	private static Table read(String name, File f) throws IOException {
		Table t = new Table(name);
		if (!f.exists()) {
			return t;
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
		try {
			String line = in.readLine();
			if (line == null) {
				return t;
			}
			if (line.startsWith("\uFEFF")) {
				line = line.substring(1);
			}
			for (String c : line.split("\\|", -1)) {
				t.columns.add(c.trim());
			}
			boolean stamped = t.columns.get(t.columns.size() - 1).equals("_TS");
			if (stamped) {
				t.columns.remove(t.columns.size() - 1);
			}
			while ((line = in.readLine()) != null) {
				if (line.trim().length() == 0) {
					continue;
				}
				String[] values = line.split("\\|", -1);
				String[] row = t.newRow();
				for (int i = 0; i < row.length && i < values.length; i++) {
					row[i] = values[i];
				}
				if (stamped && values.length > row.length) {
					t.stamps.set(t.stamps.size() - 1, Long.parseLong(values[row.length].trim()));
				}
			}
		} finally {
			in.close();
		}
		return t;
	}

	private static void write(Table t, File f) throws IOException {
		f.getParentFile().mkdirs();
		Writer out = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
		try {
			StringBuilder sb = new StringBuilder();
			for (String c : t.columns) {
				sb.append(c).append('|');
			}
			out.write(sb.append("_TS\n").toString());
			for (int i = 0; i < t.rows.size(); i++) {
				sb.setLength(0);
				for (String v : t.rows.get(i)) {
					sb.append(v.replace("\r", "").replace("\n", " ").replace('|', ';')).append('|');
				}
				out.write(sb.append(t.stamps.get(i)).append('\n').toString());
			}
		} finally {
			out.close();
		}
	}

	/** A change time in ms, later than every one handed out before. */
	private long tick() {
		clock = Math.max(clock + 1, System.currentTimeMillis());
		return clock;
	}

	private static long startOfToday() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private static boolean hasToken(String[] row) {
		for (String v : row) {
			if (v.indexOf('{') >= 0 && TOKEN.matcher(v).find()) {
				return true;
			}
		}
		return false;
	}

	/** The row with {DATE+n} and {WEEKDAY+n} replaced for today. */
	private static String[] resolve(String[] row) {
		String[] out = row.clone();
		for (int i = 0; i < out.length; i++) {
			if (out[i].indexOf('{') < 0) {
				continue;
			}
			Matcher m = TOKEN.matcher(out[i]);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				int n = m.group(2) == null ? 0 : Integer.parseInt(m.group(2).replace("+", ""));
				String v;
				if (m.group(1).equals("DATE")) {
					v = date(n);
				} else {
					Calendar c = Calendar.getInstance();
					c.add(Calendar.DAY_OF_MONTH, n);
					int day = c.get(Calendar.DAY_OF_WEEK) - 1;
					v = String.valueOf(day == 0 ? 7 : day);
				}
				m.appendReplacement(sb, v);
			}
			m.appendTail(sb);
			out[i] = sb.toString();
		}
		return out;
	}

	private static String date(int offsetDays) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offsetDays);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static String text(double d) {
		return new BigDecimal(String.valueOf(d)).stripTrailingZeros().toPlainString();
	}
}
