package selbeRex.mobile.android.apis.synchronization;

/**
 * 简化的同步数据生成器
 * 
 */
public class SimpleSyncDataGenerator {

	/**
	 * 生成表头行。
	 * 
	 * @param tableName
	 *           表名。
	 * @return 表头数据串。
	 */
	public String generatorTableHead(String tableName) {
		StringBuffer sb = new StringBuffer();
		sb.append("<t n=\"" + tableName + "\">");
		return sb.toString();
	}

	/**
	 * 生成表的数据内容行。
	 * 
	 * @param rowValues
	 *           一行的数据值。
	 * @return 表数据内容行。
	 */
	public String generatorTableRow(String[] rowValues) {
		// Fields are joined by '|', so a '|' inside a value becomes ';'. '&' is escaped before '<'
		// so that "&lt;" is not escaped twice. A null value gives an empty field. Example: {"a|b",
		// null, "c"} gives <r>a;b||c</r>.
		StringBuffer sb = new StringBuffer();
		int i = 0;
		sb.append("<r>");
		for (String value : rowValues) {
			if (value != null){
				value = value.replace('|', ';');
				value = value.replace("&", "&amp;");
				value = value.replace("<", "&lt;");
				sb.append(value);
			}
			if (i < rowValues.length - 1)
				sb.append("|");
			i++;
		}
		sb.append("</r>");
		return sb.toString();
	}

	/**
	 * 生成表尾行。
	 * 
	 * @return 表尾。
	 */
	public String generatorTableEnd() {
		return "</t>";
	}
}
