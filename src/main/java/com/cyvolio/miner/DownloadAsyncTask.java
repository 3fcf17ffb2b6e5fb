package com.cyvolio.miner;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.cyvolio.miner.Interface.AsyncExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads params[0] into params[1]/params[2] through a ".tmp" file, and reports percent progress
 * to the AsyncExecutor.
 */
public class DownloadAsyncTask extends AsyncTask<String, Integer, String> {
    private final String TAG = getClass().getSimpleName();
    private AsyncExecutor asyncExecutor;
    
    private final int HTTP_URL_CONN_READ_TIMEOUT = 3000;   //3s
    
    public DownloadAsyncTask(AsyncExecutor asyncExecutor) {
    	
    	this.asyncExecutor = asyncExecutor;
	}
    
    @Override  
    protected void onPreExecute() {  
    	super.onPreExecute();
    	
    	asyncExecutor.onPreExecute();
    }  
  
    /**  
     * 这里的String参数对应AsyncTask中的第一个参数   
     * 这里的String返回值对应AsyncTask的第三个参数  
     * 该方法并不运行在UI线程当中，主要用于异步操作，所有在该方法中不能对UI当中的空间进行设置和修改 
     * 但是可以调用publishProgress方法   
     * 文件下载路径
     */  
    @Override  
    protected String doInBackground(String... params) {  
          
        //先获取参数
    	String srcFileUrl = params[0];    //要下载的文件url
    	String saveDirPath = params[1];  //保存文件的路径
    	String fileName = params[2]; //保存文件名称;
    	
    	Log.d(TAG,"url:" + srcFileUrl);
    	Log.d(TAG,"dir path:" + saveDirPath);
    	Log.d(TAG,"file name:" + fileName);
    	
        Log.d(TAG, "is Cancelled? " + this.isCancelled());
        
        // The final path is returned even if the download failed or was cancelled, so callers must
        // check that the file exists.
        String outFileAbsPath = saveDirPath + "/" + fileName;
        //下载中的临时文件
        String outTmpFileAbsPath = outFileAbsPath + ".tmp";
        //如果存在就覆盖
        //打开链接
        HttpURLConnection connection = null;
        InputStream is = null;
        RandomAccessFile os = null;
        try {
        	
        	connection = (HttpURLConnection) new URL(srcFileUrl).openConnection();
			connection.setRequestMethod("GET");
			connection.setReadTimeout(HTTP_URL_CONN_READ_TIMEOUT);
			is = connection.getInputStream();
			
			File file = new File(outTmpFileAbsPath);
			
			os = new RandomAccessFile(file, "rw");
			// Seeking to 0 overwrites from the start, and a longer old .tmp file is cut to nothing.
			os.seek(0);
			os.setLength(0);
			
			// This is -1 when the server sends no length; then no percentages are reported and
			// the file is renamed at the end of the stream.
			int total = connection.getContentLength();
			Log.e(TAG, "content Length:" + Integer.toString(total));
			
			int curSize = 0;
			int len = 0;
			byte[] bytes = new byte[100 * 1024];   //100K
			// Example: a file of 250 KB arrives in chunks of about 100 KB and reports 40, 80 and
			// 100 percent.
			while ((len = is.read(bytes)) != -1) {
				os.write(bytes, 0, len);
				//通知更新进度
				curSize += len;
				if (total > 0) {
					publishProgress((int)(curSize * 100.0f / total));
				}
				
				// With a length, the file is renamed only when the byte count equals it exactly;
				// a stream that ends short leaves only the .tmp file.
				if (curSize == total) {
					//完全下载完成，把文件改名
					File outFile = new File(outFileAbsPath);
					file.renameTo(outFile);
					publishProgress(100);
					break;
				}
				
				if (this.isCancelled()) {
					Log.d(TAG, "Download Cancelled");
					file.delete();
					break;
				}
				// This 50 ms pause after each chunk slows the download on purpose.
				SystemClock.sleep(50);
			}
			
			// len is -1 after a normal end of stream too, so this log also appears after any short
			// download; without a length that end is the whole file.
			if (len == -1) {
				if (total == -1) {
					file.renameTo(new File(outFileAbsPath));
					publishProgress(100);
				} else {
					Log.e(TAG, "InputStream read failed!");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
				
				if (os != null)
					os.close();
				
				if (connection != null)
					connection.disconnect();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
        
        //任务执行完毕会在onPostExecute当中获得返回结果。
        //这里返回的是下载文件本地路径，如:/mnt/sdcard/outFile.mp3
        return outFileAbsPath;
    }  
  
    /**  
     * 该方法运行在UI线程当中,并且运行在UI线程当中 可以对UI空间进行设置
     *   
     * AsyncTask第三个泛型参数，结果参数
     */  
    @Override  
    protected void onPostExecute(String result) {  
    	super.onPostExecute(result);
    	asyncExecutor.onPostExecute(result);
    } 
    
    /**  
     * 这里的Intege参数对应AsyncTask中的第二个参数
     * 在doInBackground方法当中，，每次调用publishProgress方法都会回调onProgressUpdate 
     * 执行时机：异步任务外部需要执行任务进度变化
     */  
    @Override  
    protected void onProgressUpdate(Integer... values) {  
        // 这里面的'values'默认为长度为1的数组，默认值values[0]
    	asyncExecutor.onProgressUpdate(values);
    }
}
