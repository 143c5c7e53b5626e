/*
 * Provides string helpers: a split on a literal delimiter, a "True"-to-int flag conversion, an
 * uppercase random UUID, removal of regex matches, and a null-or-empty test. All methods are
 * static and keep no state.
 */
package selbeRex.mobile.android.apis.util;

import java.util.UUID;
import java.util.Vector;

/**
 * 字符串工具类
 * 
 * 
 */
public class StringUtil {

	public static String[] split(String bufferstr, String regex) {
		// The delimiter is matched as literal text through indexOf, not as a regex, and a null
		// delimiter throws here.
		int clipLen = regex.length();
		// Returns null, not an empty array, for null or "" input.
		if (bufferstr == null || bufferstr.length() < 1)
			return null;
		Vector split = new Vector();
		while (true) {
			int index = bufferstr.indexOf(regex);
			if (index == -1)
				break;
			split.addElement(bufferstr.substring(0, index));
			// Trailing empty pieces are kept: split("a,b,", ",") yields "a", "b", then "" is added
			// after the loop.
			bufferstr = bufferstr.substring(index + clipLen, bufferstr
					.length());
		}

		if (bufferstr != null)
			split.addElement(bufferstr);
		String[] s = new String[split.size()];
		split.copyInto(s);
		return s;
	}
	
	public static int transformInteger(String value) {
		// Only the exact string "True" gives 1; "true", null or anything else gives 0.
		return Standard.TRUE.equals(value) ? 1 : 0;
	}
	
	/**
	 * 获取uuid
	 * 
	 * @return
	 */
	public static String getUUID() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString().toUpperCase();
	}
	
	/**
	 * 
	 * @param orginalStr 原始串
	 * @param split 分隔符
	 * @return
	 */
	public static String filterString(String orginalStr,String split){
		if(orginalStr!=null){
			StringBuilder sb = new StringBuilder();
			// Here split is a regex, so metacharacters must be escaped; filterString("a-b-c", "-")
			// returns "abc".
			String [] strArr = orginalStr.split(split);
			for (String s : strArr) {
				sb.append(s);
			}
			return sb.toString();
		}
			return null;
	}
	
	/**
	 * 判断字符串是否为空与""
	 * @param content
	 * @return
	 */
	public static boolean isEmpty(String content)
	{
		return null == content || "".equals(content);
	}

}
