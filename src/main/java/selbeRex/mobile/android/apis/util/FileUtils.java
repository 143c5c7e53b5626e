/*
 * Builds paths under the external storage root and creates files or directories there, or copies
 * an input stream into a file. SDPATH is fixed once in the constructor with a trailing slash, and
 * the create and write methods prepend it to their relative arguments. So callers pass names
 * without a leading slash.
 */
package selbeRex.mobile.android.apis.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	private String SDPATH;

	public FileUtils(){
		SDPATH=Environment.getExternalStorageDirectory().toString()+"/";
	}
	/**得到SD路径*/
	public String getSDPATH() {
		return SDPATH;
	}
	
	/**在SD卡上创建文件*/
	public File creatSDFile(String fileName)throws 	IOException{
		// createNewFile throws IOException if the parent directory does not exist; it is not
		// created here, unlike in write2SDFromInput.
		File file=new File(SDPATH+fileName);
		if(!file.exists()){
			file.createNewFile();
		}
		return file;
	}
	
	/**在SD卡上创建目录*/
	public File creatSDDir(String dirName){
		File dir=new File(SDPATH+dirName);
		if(!dir.exists()){
			dir.mkdirs();
		}
		return dir;
	}
	
	/**将一个InputStream写入到SD卡*/
	public File write2SDFromInput(String path,String fileName,InputStream inputStream){
			File file=null;
			OutputStream outputStream=null;
			if(inputStream==null){
				return null;
			}
			try { 
				File dir=new File(SDPATH+path);
				if(!dir.exists()){
					dir.mkdirs();
				}
				// path and fileName are joined with no separator, so path must end in "/": path
				// "dl" with fileName "a.txt" gives SDPATH + "dla.txt".
				file=new File(SDPATH+path+fileName);
				file.deleteOnExit();//JVM退出时，删除文件
				file.createNewFile();
				// FileOutputStream truncates the file, so an existing file with this name is
				// overwritten, not appended to.
				outputStream=new FileOutputStream(file);
				// Only the length bytes read each pass are written, so a last partial 1024-byte
				// chunk is not padded.
				byte buffer[]=new byte[1024];
				int length;
				//read(buffer)返回值为读入缓存的总字节数,当文件读到结尾时返回-1
				while((length=inputStream.read(buffer))!=-1){
					//将buffer中读入的字节写入到文件中
					outputStream.write(buffer,0,length);
				}			
				outputStream.flush();
			}
			catch (Exception e) {
				Log.i("xx", "下载失败");
				e.printStackTrace();
				file.deleteOnExit();
				// On failure the caller gets null rather than a half-written file.
				file=null;
			}
			finally{
				try {
					outputStream.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				try {
					// The caller's stream is closed here on every path past the null check, so it
					// must not be reused after this call.
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return file;
	}
}
