/*
 * Static helpers that send HTTP requests and turn the replies into JSON, strings or bitmaps. Each
 * post variant builds a request body (one form field holding a whole JSON object, a URL-encoded
 * form from a map, or a multipart body of text parts and files), runs it on a fresh
 * AndroidHttpClient and shuts that client down in finally. A reply is parsed only on status 200,
 * and every failure is logged and yields null. packagedEntity and executEntity split the multipart
 * path in two: the first fills a caller-owned CustomMultiPartEntity and records its length after
 * each file, and the second sends that same entity. The get helpers return an empty string on
 * failure, and the bitmap helpers return null.
 */
package com.torteria.daijia.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;

import com.torteria.daijia.cache.ImageSDUtils;
import com.torteria.daijia.util.InputUtil;
import com.torteria.daijia.util.L;
import com.torteria.daijia.util.SDUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
	
	/**
	 * Creates a new AndroidHttpClient and shuts down its connection manager; the clients made by
	 * the other methods are each shut down by the method that made them.
	 */
	public final static void shutdownClient() {
		HttpClient client = AndroidHttpClient.newInstance("Android");
        client.getConnectionManager().shutdown();
	}
	// 以 "json" 表单参数提交整个 JSON 对象
	public final static JSONObject post (String url , JSONObject json){
		// Stays null unless the server answers 200 with a body that parses as a JSON object, so
		// callers must check for null.
		JSONObject reply = null;
		List<NameValuePair> parameters=new ArrayList<NameValuePair>(); 
    	parameters.add(new BasicNameValuePair( "json", json.toString())); 
    	
    	HttpPost postRequest = new HttpPost(url);
    	// One client a call, shut down with its connection when the call ends.
    	HttpClient client = AndroidHttpClient.newInstance("Android");
    	try {
	    	// The UTF-8 form encoding percent-encodes the JSON text, so {"a":1} is sent as
	    	// json=%7B%22a%22%3A1%7D.
	    	HttpEntity requestHttpEntity = new UrlEncodedFormEntity(parameters, "UTF-8");
	    	postRequest.setEntity(requestHttpEntity);
		    
		    HttpResponse response = client.execute(postRequest);
		    L.logi("esponse.getStatusLine().getStatusCode() ", response.getStatusLine().getStatusCode());
		    // Any other status, 404 or 500 alike, leaves reply null and the body unread.
		    if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {   	
		    	// 请求响应成功，继续处理其他任务            
		    	HttpEntity result = response.getEntity();
		    	// EntityUtils reads the whole body into memory as one string before it is parsed.
		    	String re = EntityUtils.toString(result).trim();
	    	    L.logi("http result json", "json="+re);
	    		reply = new JSONObject(re);	
		    } 
	    	 
	    } catch (UnsupportedEncodingException e) {
	    	L.logi("http result error", "ERROR_FORMAT");
	    } catch (ClientProtocolException e) {
	    	L.logi("http result error", "ERROR_ClientProtocolException");
	    } catch (IOException e) {
	    	L.logi("http result error", "IOException");
	    } catch (JSONException e) {
	    	L.logi("http result error", "JSONException");
	    } catch (Exception e) {
	    	L.logi("http result error", "ERROR_OtherException");
	    } finally {
	    	client.getConnectionManager().shutdown();
	    }
	    return reply;
	}
	/**
	 * Same flow as the JSON variant, but each non-null map value becomes its own form field.
	 */
	public final static JSONObject post (String url , Map<String,String> map ){
		 JSONObject reply = null;
		 // getForm returns null for a null or empty map, and that null list goes to
		 // UrlEncodedFormEntity; any exception raised there lands in the last catch, and the
		 // method returns null.
		 List<NameValuePair> parameters=getForm(map); 
		 HttpPost postRequest = new HttpPost(url);
		 HttpClient client = AndroidHttpClient.newInstance("Android");
		 try {
		    	HttpEntity requestHttpEntity = new UrlEncodedFormEntity(parameters, "UTF-8");
		    	postRequest.setEntity(requestHttpEntity);
			    
			    HttpResponse response = client.execute(postRequest);
			    
			    L.logi("esponse.getStatusLine().getStatusCode() ", response.getStatusLine().getStatusCode());
			    if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {          
			    	// 请求响应成功，继续处理其他任务 
			    	HttpEntity result = response.getEntity();
			    	String re = EntityUtils.toString(result).trim();
		    	    L.logi("http result", re);
		    		reply = new JSONObject(re);		    	 
			    } 
		    	 
		    } catch (UnsupportedEncodingException e) {
		    	L.logi("http result error", "ERROR_FORMAT");
		    } catch (ClientProtocolException e) {
		    	L.logi("http result error", "ERROR_ClientProtocolException");
		    } catch (IOException e) {
		    	L.logi("http result error", "IOException");
		    } catch (JSONException e) {
		    	L.logi("http result error", "JSONException");
		    } catch (Exception e) {
		    	L.logi("http result error", "ERROR_OtherException");
		    } finally {
		    	// Runs on success and on every caught error, so no client outlives the call.
		    	client.getConnectionManager().shutdown();
		    }
		 return reply;
	}
	
	/**
	 * Both maps must be non-null, because their iterators are taken before the try. This variant
	 * has no catch for general exceptions, so a runtime error reaches the caller after the finally
	 * block has shut the client down.
	 */
	public final static JSONObject post (String url , Map<String,String> map ,Map<String,String> file){
		JSONObject reply = null;
		HttpPost postRequest = new HttpPost(url);
		
		
		Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
		Iterator<Map.Entry<String, String>> iterf = file.entrySet().iterator();
		HttpClient client = AndroidHttpClient.newInstance("Android");
		try {
			MultipartEntity entity = new MultipartEntity();
			// Attaching the entity before adding its parts is fine, because the body is only
			// written out when execute runs.
			postRequest.setEntity(entity);
			
			// 文本参数
			while(iter.hasNext()){
				Map.Entry<String, String> entry = iter.next();
			    String key = entry.getKey();
			    String val = entry.getValue();
			   
				// Null values are skipped rather than sent as empty parts.
				if(val!=null){
					entity.addPart(key,new StringBody(val, Charset.forName("UTF-8")));
				}
			}
			// 文件
			while(iterf.hasNext()){
				Map.Entry<String, String> entry = iterf.next();
			    String key = entry.getKey();
			    String val = entry.getValue();
			    // Paths that InputUtil.isEmpty rejects are skipped; any other path is wrapped as
			    // given, without checking that the file exists.
			    if (InputUtil.isEmpty(val)) continue;
			    entity.addPart(key, new FileBody(new File(val)));
			}
			
		    HttpResponse response = client.execute(postRequest);
		    
		    L.logi("esponse.getStatusLine().getStatusCode() ", response.getStatusLine().getStatusCode());
		    if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {         		
		    	HttpEntity result = response.getEntity();
		    	String re = EntityUtils.toString(result).trim();
	    	    L.logi("http result", re);
	    		reply = new JSONObject(re);	
		    } 
	    	 
	    } catch (UnsupportedEncodingException e) {
	    	L.logi("http result error", "ERROR_FORMAT");
	    } catch (ClientProtocolException e) {
	    	L.logi("http result error", "ERROR_ClientProtocolException");
	    } catch (IOException e) {
	    	L.logi("http result error", "IOException");
	    } catch (JSONException e) {
	    	L.logi("http result error", "JSONException");
	    } finally {
	    	client.getConnectionManager().shutdown();
	    }
	    return reply;
	}
	
	// 返回每加入一个文件后实体的累计长度，首项为 0
	public final static List<Long> packagedEntity (CustomMultiPartEntity entity ,Map<String,String> map ,Map<String,String> file){

		// The lengths include every text part, because those are added first. With two files the
		// list has three entries, and the last one is the entity's length once every part is in.
		// With no files the list is just [0].
		List<Long> list = new ArrayList<Long>();
		list.add(0L);
		
		Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
		Iterator<Map.Entry<String, String>> iterf = file.entrySet().iterator();
		// If a StringBody cannot be built, the exception is swallowed and the list built so far is
		// returned, with the entity only partly filled.
		try {
			// 文本参数
			while(iter.hasNext()){
				Map.Entry<String, String> entry = iter.next();
			    String key = entry.getKey();
			    String val = entry.getValue();
			   
				if(val!=null){
					entity.addPart(key,new StringBody(val, Charset.forName("UTF-8")));
				}
			}
			// 文件
			while(iterf.hasNext()){
				Map.Entry<String, String> entry = iterf.next();
			    String key = entry.getKey();
			    String val = entry.getValue();
			    if (InputUtil.isEmpty(val)) continue;
			    entity.addPart(key, new FileBody(new File(val)));
			    
			    long count = entity.getContentLength();
			    list.add(count);
			   
			}
			 
	    } catch (UnsupportedEncodingException e) {
	    	
	    } 
	    return list;
	}
	
	/**
	 * Sends an entity that is already filled, for instance by packagedEntity, with the same status
	 * check, logging and client shutdown as post.
	 */
	public final static JSONObject executEntity (CustomMultiPartEntity entity , String url){
		JSONObject reply = null;
		HttpPost postRequest = new HttpPost(url);
		
		HttpClient client = AndroidHttpClient.newInstance("Android");
		try {
			postRequest.setEntity(entity);
		    HttpResponse response = client.execute(postRequest);
		    
		    L.logi("esponse.getStatusLine().getStatusCode() ", response.getStatusLine().getStatusCode());
		    if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {         		
		    	HttpEntity result = response.getEntity();
		    	String re = EntityUtils.toString(result).trim();
	    	    L.logi("http result", re);
	    		reply = new JSONObject(re);	
		    } 
	    	 
	    } catch (UnsupportedEncodingException e) {
	    	L.logi("http result error", "ERROR_FORMAT");
	    } catch (ClientProtocolException e) {
	    	L.logi("http result error", "ERROR_ClientProtocolException");
	    } catch (IOException e) {
	    	L.logi("http result error", "IOException");
	    } catch (JSONException e) {
	    	L.logi("http result error", "JSONException");
	    } finally {
	    	client.getConnectionManager().shutdown();
	    }
	    return reply;
	}
	
	
	
	
	/**
	 * Null values are dropped, so {a=1, b=null} yields the single pair a=1. A null or empty map
	 * yields null rather than an empty list.
	 */
	private final static List<NameValuePair> getForm (Map<String,String> map){
		List<NameValuePair> parameters = null;
		if(map != null && map.size() > 0){
			parameters = new ArrayList<NameValuePair>();
			
			Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry<String, String> entry = iter.next();
			    String key = entry.getKey();
			    String val = entry.getValue();
				
				if(val!=null){
					parameters.add(new BasicNameValuePair( key, val));
				}
					
			}
			return parameters;
		}else{
			return parameters;
		}
		
	}
	
	/**
	 * 获取网络内容
	 */
	public final static String get(String url, String username, String password){
		// Builds url?username=...&password=... with both values URL-encoded as UTF-8, so "a b"
		// becomes "a+b". A url that already has a query would get a second '?'.
		StringBuffer path = new StringBuffer(url);
		path.append("?username=");
		HttpClient client = new DefaultHttpClient();
		try {
			// A null username or password makes URLEncoder.encode throw a NullPointerException,
			// which none of the catches handle.
			path.append(URLEncoder.encode(username,"UTF-8"));
			path.append("&password=");
			path.append(URLEncoder.encode(password,"UTF-8"));
			HttpGet httpGet = new HttpGet(path.toString());	// 用GET方法传递参数
			HttpResponse httpResponse = client.execute(httpGet);
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {   	
				// 请求响应成功，继续处理其他任务   
				HttpEntity entity=httpResponse.getEntity();
				String result = EntityUtils.toString(entity);
				L.logi("http get result", result); 
				// Turns the string back into its bytes as ISO-8859-1 and decodes those bytes as
				// UTF-8, so text that was read one byte per char is reinterpreted as UTF-8.
				String back = new String(result.getBytes("ISO_8859_1"), "utf-8");
				return back;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			L.logi("http get IOException..."); 
		} finally {
			client.getConnectionManager().shutdown();
		}
		// Reached on any status other than 200 or after a caught error, so callers cannot tell a
		// failure from an empty body.
		return "";
	}
	
	  /**
	   * 发送GET请求
	   */
	  public final static String runGet(String url){
		  // Same as get, but the url is sent unchanged, so the caller must encode any query
		  // itself.
		  HttpClient client = new DefaultHttpClient();
		  try {
			  HttpGet httpGet = new HttpGet(url);// 用GET方法传递参数
			  HttpResponse httpResponse = client.execute(httpGet);
			  if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {   	
				  HttpEntity entity = httpResponse.getEntity();
				  String result = EntityUtils.toString(entity);
				  L.logi("http get result", result);
				  String back = new String(result.getBytes("ISO_8859_1"), "utf-8");
				  return back;
			  }
		  } catch (UnsupportedEncodingException e) {
			  e.printStackTrace();
		  } catch (ClientProtocolException e) {
			  e.printStackTrace();
		  } catch (IOException e) {
			  e.printStackTrace();
			  L.logi("http get IOException...");
		  } finally {
			  client.getConnectionManager().shutdown();
		  }
		  return "";
	  }
	  
	  
	/**
	 * Decodes the whole response body into a bitmap in memory. Returns null for a malformed url, a
	 * non-200 status, an IOException, an OutOfMemoryError, or a stream that BitmapFactory cannot
	 * decode.
	 */
	public static Bitmap getHttpBitmap(String url) {   
        URL myFileURL = null;   
        Bitmap bitmap = null;   
        try {   
                myFileURL = new URL(url);   
        } catch (MalformedURLException e) {}   
        if(myFileURL != null){   
                try {   
                        HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();   
                        // Only the connect step is bounded to 30 seconds; no read timeout is set
                        // here.
                        conn.setConnectTimeout(30000);   
                        conn.setDoInput(true);   
                        conn.setRequestMethod("GET");   
                        conn.setUseCaches(false);   
                        conn.connect();   
                        int code = conn.getResponseCode();   
                        if(code == HttpURLConnection.HTTP_OK){    
                                conn.getContentLength();   
                                InputStream is = conn.getInputStream();   
                                bitmap = BitmapFactory.decodeStream(is);   
                                is.close();   
                        }   
                        conn.disconnect();   
                } catch (OutOfMemoryError e) {   
                		// Asks for a garbage collection after the failed decode; bitmap stays
                		// null.
                		System.gc(); 
               } catch (IOException e) {}   
        }   
        return bitmap;   
	}
	
	/**
	 * When external storage is available, the image is streamed to the SD cache and read back from
	 * there instead of being decoded straight from the network. Otherwise this falls back to
	 * getHttpBitmap.
	 */
	public static Bitmap getHttpBigBitmap(String url) {   
		Bitmap bitmap = null;
		if(SDUtil.isSDAvailable()){
			
			URL myFileURL = null;   
	        try {   
                myFileURL = new URL(url);   
	        } catch (MalformedURLException e) {}   
	        if(myFileURL != null){   
	                try {   
	                        HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();   
	                        conn.setConnectTimeout(30000);   
	                        conn.setDoInput(true);   
	                        conn.setRequestMethod("GET");   
	                        conn.setUseCaches(false);   
	                        conn.connect();   
	                        int code = conn.getResponseCode();   
	                        if(code == HttpURLConnection.HTTP_OK){    
	                        	// saveImage is handed the open connection under the url as key,
	                        	// and readBitmap reads by the same url, so both must map a url to
	                        	// the same file.
	                        	ImageSDUtils.saveImage(url, conn);
	                            bitmap = ImageSDUtils.readBitmap(url);
	                        }   
	                        conn.disconnect();   
	                } catch (OutOfMemoryError e) {   
	                		System.gc(); 
	               } catch (IOException e) {}   
	        }   
		}else{
			bitmap = getHttpBitmap(url);
		}
        return bitmap;   
	}
}
