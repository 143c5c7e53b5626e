/*
 * Keeps a "selberex" directory under the external storage root and writes byte or text content to
 * files in it. The directory is made in the constructor only when FileUtil.getExernalState() is
 * true. Otherwise path stays null and createFile returns null. Both writeToFile overloads print
 * any IOException and return false instead of throwing.
 */
package selbeRex.mobile.android.apis.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 处理文件
 * 
 * 
 */
public class FileWrite {
	private String path;
	/**
	 * Evaluated once per instance, before the constructor body runs, so later changes to storage
	 * state are not seen.
	 */
	boolean hasSdCard = FileUtil.getExernalState();
	public FileWriter writer;

	private static final String fileName = "selberex";

	public FileWrite() {
		if (hasSdCard) {
			path = FileUtil.SDPATH + fileName;
			File f = new File(path);
			if (!f.exists()) {
				// mkdir creates only the last level, so FileUtil.SDPATH must already exist.
				f.mkdir();
			}
		}
	}

	/**
	 * 根据文件名创建文件
	 * 
	 * @param fileName
	 * @return
	 */
	public File createFile(String fileName) {
		if (hasSdCard) {
			// For fileName "a.txt" this gives path + File.separator + "a.txt".
			String file = path + File.separator + fileName;
			try {
				File f = new File(file);
				if (!f.exists()) {
					f.createNewFile();
				}
				return f;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * 
	 * 写入文件
	 * 
	 * @param file
	 * @param data
	 * @return
	 */
	public boolean writeToFile(File file, ByteArrayOutputStream data) {
		// false means file or data was null, or the write failed.
		boolean isSeccess = true;
		if (file != null && data != null) {
			try {
				FileOutputStream st = new FileOutputStream(file);
				try {
					// The whole buffer is copied and written in one call, replacing any earlier
					// file content.
					byte[] d = data.toByteArray();
					st.write(d, 0, d.length);
				} finally {
					st.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
				isSeccess = false;
			}
		} else {
			isSeccess = false;
		}
		return isSeccess;
	}
	
	/**
	 * 写入文件  isAppend 决定是否追加写入
	 * 
	 * @param file
	 * @param data
	 * @return
	 */
	public boolean writeToFile(File file, String data,boolean isAppend ) {
		boolean isSeccess = true;
		if (file != null && data != null) {
			try {
				// isAppend true adds data after the existing content; false replaces it.
				FileWriter writer = new FileWriter(file, isAppend);
				try {
					writer.write(data);
					writer.flush();
				} finally {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				isSeccess = false;
			}
		} else {
			isSeccess = false;
		}
		return isSeccess;
	}
}
