/*
 * Holds shared string and numeric constants. These cover Y/N and True/False flags, visit states
 * and visit-line keys, column and row markers, message type labels, answer and view type codes, a
 * colour list and checked flags. StringUtil.transformInteger compares input against TRUE.
 */
package selbeRex.mobile.android.apis.util;

public interface Standard {
	

	/** 是 **/
	public static final String STANDARD_Y = "Y";
	/** 否 **/
	public static final String STANDARD_N = "N";
	/** 字符串类型的TRUE */
	public static final String TRUE = "True";
	/** 字符串类型的FALSE */
	public static final String FALSE = "False";

	/** SUCCESS */
	public static final String SUCCESS = "SUCCESS";
	
	/**签到，拜访终端的标记 **/
	public static final String VISITED = "1";
	/**
	 * Visit states are strings, not numbers, so they must be compared with equals.
	 */
	public static final String UNVISITED = "0";
	public static final String PENDING_VISIT = "2";
	
	
	public static final String VISITLINE_ISPLAN = "isPlan";
	public static final String VISITLINE_CANVISIT = "canVisit";
	public static final String VISITLINE_HAS_ACTION = "hasAction";
	public static final String VISITLINE_VISIT_FLAG = "visitFlag";
	
	/**字符串常量*/
	public static final String COL = "∷";
	/**
	 * COL and ROW are single-character markers, distinct from each other.
	 */
	public static final String ROW = "∫";
	
	/** 退出系统标记字符串 **/
	public static final String FLAG_EXIT_SYSTEM = "exit_system";
	
	public static final String MSG_TYPE1 = "公司要闻";
	public static final String MSG_TYPE2 = "工作重点";
	public static final String MSG_TYPE3 = "促销信息";
	
	
	
	/**
	 * Answer type codes run 0 to 4 as bytes.
	 */
	public static final byte  ANSWER_TYPE_SINGLE = 0;
	public static final byte  ANSWER_TYPE_MULTIPLE = 1;
	public static final byte  ANSWER_TYPE_TEXT = 2;
	public static final byte  ANSWER_TYPE_NUMBER = 3;
	public static final byte  ANSWER_TYPE_INTEGER = 4;

	public static final byte TYPE_LABEL = 8;
	/**
	 * 99 still fits in a byte, whose range is -128 to 127.
	 */
	public static final byte TYPE_TABLE_VIEW = 99;
	/**
	 * Only the array reference is final; any caller can still change its five elements.
	 */
	public static final int[] COLORS = new int[]{-15882269,-15043140,-14010224,-16732433,-6238470};
	
	/**拍照的选中和未选中 **/
	public static final String CHECKED = "1";
	/**
	 * CHECKED and UNCHECKED have the same values as VISITED and UNVISITED.
	 */
	public static final String UNCHECKED = "0";
}
