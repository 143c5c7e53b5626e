/*
 * Holds one region's code, name, level and parent code; only code and name have getters.
 */
package selbeRex.mobile.android.model;

/**
 * 行政区域(省、市、区)
 * 
 */
public class RegionItem {
	private String code;
	private String name;
	private int level;
	private String parentCode;

	public RegionItem(String code, String name, int level, String parentCode) {
		this.code = code;
		this.name = name;
		this.level = level;
		this.parentCode = parentCode;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
