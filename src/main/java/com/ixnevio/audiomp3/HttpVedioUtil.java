/*
 * Sends a local file to a server by HTTP POST on a background thread and hands the response text
 * to a CallBack. httpPostBinary sends the bytes as the raw body with the name in a FileName
 * header; uploadFile sends them under a multipart content type. Each call builds its reply in a
 * result string of its own, so uploads that run together keep their replies apart. The callback
 * always runs on the worker thread, not the caller's.
 */
package com.ixnevio.audiomp3;

import android.util.Log;

import com.ixnevio.gamecenter.net.CallBack;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpVedioUtil {
	
	private static HttpVedioUtil httpVedioUtil = null;
	
	private HttpVedioUtil(){
		
	}
	
	/**
	 * Creates the single instance on the first call; later calls return the same object.
	 */
	public static HttpVedioUtil getIntence(){
		if(httpVedioUtil == null){
			httpVedioUtil = new HttpVedioUtil();
		}
		return httpVedioUtil;
	}
	
	public void httpPostBinary(final String postUrl,final String filePath,final String fileName,final CallBack callBack){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Response lines are appended here with no separators, so a two-line reply "a", "b"
				// arrives as "ab".
				String result = "";
				HttpURLConnection con = null;
				FileInputStream fileInputStream = null;
				try {
					File postFile = new File(filePath+fileName);
					// A missing file is reported through the callback as filePath followed by "not
					// exists", with no space and without fileName.
					if(!postFile.exists()){
						callBack.callBack(filePath+"not exists");
						return;
					}
					URL url = new URL(postUrl);
					con = (HttpURLConnection) url.openConnection();
					con.setDoInput(true);
					con.setDoOutput(true);
					con.setRequestMethod("POST");//Post方式提交
					con.addRequestProperty("FileName", fileName);
					con.setRequestProperty("content-type", "text/html");

					OutputStream out = new BufferedOutputStream(con.getOutputStream());		
					
					fileInputStream = new FileInputStream(postFile);				
					byte[] bytes = new byte[1024];				
					int numReadByte = 0;
					// Copies in 1024-byte chunks until read returns -1 at end of file.
					while ((numReadByte = fileInputStream.read(bytes, 0, bytes.length)) > 0) {
						out.write(bytes, 0, numReadByte);						
					}
					out.flush();
					// The body is fully written and closed before getInputStream reads the
					// server's reply.
					out.close();
					// Read the server response
					BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
					String line="";
					while((line= in.readLine()) != null) {
						result += line; 						
					}
					in.close();

					callBack.callBack(result);
				} catch (Exception e) {
					e.printStackTrace();
					// A network or server failure reaches the caller as "exception", as in uploadFile.
					callBack.callBack("exception");
				}finally{
					release(fileInputStream, con);
				}
			}
		}).start();
		
	}
	
	public void uploadFile(final String uploadUrl, final String filePath,final CallBack callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String boundary = "******";				
				String result = "";
				HttpURLConnection httpURLConnection = null;
				FileInputStream fis = null;
				DataOutputStream dos;
				try {
					Log.d("ixnevio", uploadUrl);
					Log.d("ixnevio", filePath);
					URL url = new URL(uploadUrl);
					httpURLConnection = (HttpURLConnection) url.openConnection();
					httpURLConnection.setDoInput(true);
					httpURLConnection.setDoOutput(true);
					httpURLConnection.setUseCaches(false);
					httpURLConnection.setRequestMethod("POST");
					httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
					httpURLConnection.setRequestProperty("Charset", "UTF-8");
					// The body written below is the file's bytes as they are, with no boundary
					// lines around them.
					httpURLConnection.setRequestProperty( "Content-Type", "multipart/form-data;boundary=" + boundary);
					dos = new DataOutputStream( httpURLConnection.getOutputStream() );
					fis = new FileInputStream(filePath);
					byte[] buffer = new byte[1024];
					int count = 0;
					while ((count = fis.read(buffer)) != -1) {
						dos.write(buffer, 0, count);
					}
					fis.close();		
					dos.flush();
					
					InputStream is = httpURLConnection.getInputStream();  
					InputStreamReader isr = new InputStreamReader(is, "utf-8");  
					BufferedReader br = new BufferedReader(isr);  
					String line="";
					while((line= br.readLine()) != null) {
						result += line; 						
					}				
					callBack.callBack(result);
					dos.close();  
					is.close();   			
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("ixnevio", e.toString());
					// Any failure, including a missing file or a network error, reaches the caller
					// as the string "exception".
					callBack.callBack("exception");
				}finally{
					release(fis, httpURLConnection);
				}
			}
		}).start();

	}

	/**
	 * Closes the file and disconnects, skipping whichever of them was never opened.
	 */
	private static void release(FileInputStream file, HttpURLConnection con){
		if(file!=null){
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(con!=null){
			con.disconnect();
		}
	}

}
