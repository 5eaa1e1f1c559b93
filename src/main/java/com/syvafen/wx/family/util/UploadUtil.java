/*
 * Uploads a file's raw bytes as the body of an HTTP POST on a new thread. The outcome is reported
 * to an Android Handler as a message code: 1000 carries the response text, 500 means the file
 * could not be read or an I/O error occurred, and 2000 means a protocol error. uploadTask starts
 * the thread, postFile builds and sends the request, and getFileBytes loads the whole file into
 * memory first.
 */
package com.syvafen.wx.family.util;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class UploadUtil {
	
	/**
	 * Returns immediately, and the result arrives later as a message on the Handler's own looper
	 * thread.
	 */
	public static void uploadTask(final String url,final String filePath,final Handler handler){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				postFile(url, filePath, handler);
			}
		}).start();
	}
	
	private static void postFile(String url,String filePath,Handler handler) {
		
		try {
			//请求超时
	        HttpParams httpParams = new BasicHttpParams(); 
	        // Connect and read timeouts of 15 seconds surface as IOExceptions, so they end up as
	        // code 500.
	        HttpConnectionParams.setConnectionTimeout(httpParams, 15000); 
	        //读取超时
	        HttpConnectionParams.setSoTimeout(httpParams, 15000); 
	        HttpConnectionParams.setSocketBufferSize(httpParams, 8192); 
	        HttpClient client = new DefaultHttpClient(httpParams); 
	        HttpPost httpPost = new HttpPost(url.trim());
	        byte[] data = getFileBytes(filePath);
	        // A null result means the file was missing or unreadable, which is reported with the
	        // same 500 code as network failures.
	        if (data == null) {
	        	handler.sendMessage(handler.obtainMessage(500));
	        	return;
	        }
	        httpPost.setHeader("Content-Type", "application/octet-stream");  
	        HttpEntity entity = new ByteArrayEntity(data);
	        httpPost.setEntity(entity);
	        //execute()提交请求并获得返回的结果
	        HttpResponse response = client.execute(httpPost);
	        // The body is decoded as UTF-8 and sent with code 1000 whatever the HTTP status was.
	        String strResult = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
	        handler.sendMessage(handler.obtainMessage(1000, strResult));
	      } catch (ClientProtocolException e) {
	    	  // ClientProtocolException is a subclass of IOException, so this catch has to come
	    	  // before the IOException one to get its own code.
	    	  handler.sendMessage(handler.obtainMessage(2000));
	      } catch (IOException e) {
	    	  handler.sendMessage(handler.obtainMessage(500));
	      }
	}
	
	/**
	 * Returns null on any I/O failure, including a missing file.
	 */
	private static byte[] getFileBytes(String filePath){
		byte[] bytes = null;
		File file = null;
		InputStream inputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			file = new File(filePath);
			inputStream = new FileInputStream(file);
			byteArrayOutputStream = new ByteArrayOutputStream(1024);
			byte[] b = new byte[1024];
			int n;
			while ((n = inputStream.read(b)) != -1) {  
			    byteArrayOutputStream.write(b, 0, n);  
			}

			// Closing a ByteArrayOutputStream has no effect, so toByteArray still works
			// afterwards.
			byteArrayOutputStream.close();
			bytes = byteArrayOutputStream.toByteArray();
		} catch (FileNotFoundException e) {
			
		} catch (IOException e) {
			
		} finally {
			// Closing the stream in finally releases the file handle on both the success path and
			// the error path.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return bytes;
	}
}
