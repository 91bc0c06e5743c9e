/*
 * Runs JSON HTTP requests on a shared cached thread pool and reports each outcome through an
 * IJSONResponseCallback. sendRequest wraps a JSONRequest in a sendRunnable, whose run picks one
 * path: a cache lookup followed by a network fetch, a multipart upload of username, password and
 * files, a multipart image or audio message upload, or a plain GET/POST. The network path turns
 * the body into a JSONObject, wrapping top-level arrays under "item", and can capture a session
 * token into the static SESSIONID. That token is sent as a PHPSESSID cookie on later requests and
 * copied to SharedPreferences, and the upload paths read that copy back while SESSIONID is null.
 */
package com.solvolia.twooranges.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.solvolia.twooranges.database.CacheViewUtil;
import com.solvolia.twooranges.util.CLog;
import com.solvolia.twooranges.util.MethodUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class JSONClient {
	/**
	 * Written from login and verify-mobile responses in sendNetWorkRequest and read by every
	 * request path to set the PHPSESSID cookie. The upload paths fall back to the stored
	 * preference copy only while this is null.
	 */
	public static String SESSIONID = null; 
	/**
	 * Created lazily by getInstance and cleared by cancelInstance, after which getInstance builds
	 * a fresh client with a new pool.
	 */
	private static JSONClient jsonClient = null;
	/**
	 * A cached pool runs each submitted request on an idle or new thread, so requests run
	 * concurrently and callbacks arrive on pool threads, not on the caller's thread.
	 */
	private final ExecutorService m_sendPool = Executors.newCachedThreadPool();
	
	/**
	 * Applied to every connection in all three request paths.
	 */
	private static final int connect_out_time = 30 * 1000;   /* 连接超时时间，30秒 */
    private static final int read_out_time = 40 * 1000;      /* 读取超时时间，40秒 */
	
	private JSONClient() {}
	
	/**
	 * Returns the shared client, creating it on first use or after cancelInstance.
	 */
	public static JSONClient getInstance(){
		if (null == jsonClient)
			jsonClient = new JSONClient();
		return jsonClient;
	}
	
	/**
	 * Drops the singleton and shuts this pool down. Requests already submitted still finish, but
	 * the executor rejects any later sendRequest call on this same object.
	 */
	public void cancelInstance(){
		if (null != jsonClient)
			jsonClient = null;
		if (null != m_sendPool && !m_sendPool.isShutdown())
			m_sendPool.shutdown();
	}
	
	/**
	 * Serves a cached copy first, then always refreshes from the network, so the callback can fire
	 * twice: once with the cached JSON, or handleError(-1) on a miss, and again with the network
	 * outcome. The cache key matches the one sendNetWorkRequest stores under: the method plus
	 * query string for GET, and the bare method for POST.
	 */
	private void sendCacheRequest(JSONRequest request, IJSONResponseCallback handler, Context con) throws Exception{
		CLog.info(con, "取缓存!");
		
		String urlString = null;
		if (!request.isM_isPost()){
			urlString = request.getMethod() + setParametersBySecret(request, con);
 		} else {
			urlString = request.getMethod();
		}
		
		String result[] = CacheViewUtil.getCache(urlString, con);
		
		// Only the first element of the cache result is used. A null array, a null entry or an
		// empty string counts as a miss.
		if (null != result && null != result[0] && result[0].length() > 0){
			// A cached string that is not valid JSON throws here and skips the network refresh
			// below; sendRunnable then reports handleError(-1).
			JSONObject jsonData = new JSONObject(result[0]);
			handler.handleResponse(jsonData);
		} else {
			handler.handleError(-1);
		}
		
		// Runs synchronously on the same pool thread, after the cached callback has returned.
		sendNetWorkRequest(request, handler, con);
	}
	
	/**
	 * Performs a plain GET or POST and reads the whole body on HTTP 200. It then turns the body
	 * into a JSONObject for callback.handleResponse, capturing a session token and caching the
	 * result along the way. Any other status gives handleError(0), and transport or parse errors
	 * give handleError(-1).
	 */
	private void sendNetWorkRequest(JSONRequest request, IJSONResponseCallback callback, Context con) throws Exception{
		CLog.info(con, "sendNetWorkRequest");
		
    	ByteArrayOutputStream baos = null;
		InputStream is = null;
		String url = null;
		// Stays -1 unless the response carries a numeric X-Pagination-Total-Count header. It is
		// only added to array responses.
		int totalCount = -1;
		boolean isPost = request.isM_isPost();
    	
    	try {
    		if (!isPost){
    			url = request.getMethod() + setParametersBySecret(request, con);
     		} else {
    			url = request.getMethod();
    		}
    		// Logs only the base method, not the query string.
    		CLog.info(con, "url = " + request.getMethod());
    		
			HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
            conn.setConnectTimeout(connect_out_time);
            conn.setReadTimeout(read_out_time);
            conn.setRequestMethod(isPost ? "POST": "GET");
            conn.setRequestProperty("Charset", "UTF-8");
            // Marks parameterised GETs as JSON, although the parameters travel in the query
            // string. It also persists a non-empty session for the upload paths to fall back on.
            if (!isPost && request.getM_parameters().size() > 0){
            	CLog.info(con, "set application/json !");
            	conn.setRequestProperty("Content-Type", "application/json");
            	if (!MethodUtil.isStringEmpty(SESSIONID)){
            		SharedPreferences pref = con.getSharedPreferences("pref_setting_name", Context.MODE_PRIVATE);
            		SharedPreferences.Editor editor = pref.edit();
            		editor.putString("system_json_session", SESSIONID);
            		editor.commit();
            	}
            }
            // Applies to both methods and is sent whenever a session is held, whatever the
            // parameter check above decided.
            if (!MethodUtil.isStringEmpty(SESSIONID)){
            	CLog.info(con, "set Cookie!");
            	conn.setRequestProperty("Cookie", "PHPSESSID=" + SESSIONID);
            }
            // For POST the same encoded parameters go in the body instead of the URL, so the URL
            // stays the bare method.
            if (isPost) {
            	conn.setDoInput(true);
            	conn.setDoOutput(true);
            	
            	String params = setParametersBySecret(request, con);
            	// Turns the query form into a form body, e.g. "?a=1&b=2" becomes "a=1&b=2". A "?"
            	// inside a value is encoded, so only the leading one is removed.
            	params = params.replace("?", "");
            	// getOutputStream already opens the connection, so the later connect() has no
            	// further effect for POST. Closing the writer ends the request body before the
            	// response is read.
            	PrintWriter out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
            	out.print(params);
                out.flush();
                out.close();
            }
            
            conn.connect();
            
            CLog.info(con, "waiting for connection response!");
            // Only status 200 counts as success. Any other code, such as 201 or 204, takes the
            // handleError(0) branch.
            if (conn != null && conn.getResponseCode() == 200){
            	
            	CLog.info(con, "connection response is ok!");
            	
            	try {
            		// A missing header makes parseInt(null) throw NumberFormatException. The
            		// exception is swallowed, so totalCount stays -1.
            		totalCount = Integer.parseInt(conn.getHeaderField("X-Pagination-Total-Count"));
            	} catch(Exception e) {
            		
            	}
            	
            	byte[] buffer = new byte[1024]; 
            	
            	is = conn.getInputStream();
            	baos = new ByteArrayOutputStream(); 
            	int len = 0; 
            	
            	// Copies the entire body into memory before any parsing.
            	while ((len = is.read(buffer)) > 0) { 
            		baos.write(buffer, 0, len); 
            	} 
            } else {
            	
            	CLog.info(con, "sendNetWorkRequest onError()");
            	if (callback != null)
            		callback.handleError(0);
            	// Returns with baos still null, so the post-processing below is skipped and the
            	// finally block has nothing to close.
            	return;
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		// An InterruptedException is only printed and falls through to the checks below. Any
    		// other exception reports -1 when a callback exists, and returns either way.
    		if (!(e instanceof InterruptedException)){
    			if (callback != null){
    				CLog.error(con, "网络连接错误！错误代码 -1! " + e.getMessage());
    				callback.handleError(-1);
    			}
    			return;
    		}
    	} finally {
    		// Closing a ByteArrayOutputStream keeps its contents, so baos can still be read after
    		// this block.
    		if (null != baos)
    			baos.close();
    		if (null != is)
    			is.close();
    	}
    	
    	// baos is null here only when an InterruptedException fell through before the response was
    	// read.
    	if (null == baos){
    		CLog.info(con, "返回失败 baos == null");
    		if (callback != null)
    			callback.handleError(-1);
    	} else {
    		try {
    			// toString decodes with the platform default charset, and trim removes surrounding
    			// whitespace before the shape checks.
    			String result = baos.toString().trim();
    			// An empty 200 body takes a fixed placeholder path instead of the error branch.
    			if (result.length() == 0) {
    				JSONObject jsonData = new JSONObject("{\"item\":success\"}");
    				CLog.warn(con, "成功返回：" + jsonData.toString());
    				callback.handleResponse(jsonData);
    			} else if ( result.startsWith("\uFEFF\uFEFF\uFEFF\uFEFF\uFEFF<html>")){
    				JSONObject jsonData = new JSONObject().put("item", result.replaceAll("\uFEFF", ""));
    				CLog.warn(con, "成功返回：" + jsonData.toString());
                    callback.handleResponse(jsonData);
    			} else if (result.indexOf("{") < 0 && result.indexOf("[") < 0 ) {
    				CLog.warn(con, "返回失败： " + result);
    				callback.handleError(-1);
    			} else {
    				JSONObject jsonData;
    				String ret = result;
    				String fs = ret.substring(0, 1);
    				// Leading text before the JSON is discarded by cutting at the first "{" or "[".
    				if (!fs.equals("{") && !fs.equals("[")) {
    					ret = result.replaceFirst("^[^\\[{]*", "");
    					fs = ret.substring(0, 1);
    				} 
    				// Arrays are wrapped so callers always get an object. With body [1,2] and a
    				// total header of 30, ret becomes {"total":30,"item":[1,2]}; without the
    				// header it is {"item":[1,2]}.
    				if (fs.equals("[")) {
    					ret = "\"item\":" + ret;
    					if (totalCount > -1) {
    						ret = "\"total\":" + totalCount + "," + ret;
    					}
    					ret = "{" + ret + "}";
    				}
    				
    				// A malformed body throws JSONException here, which the catch below turns into
    				// handleError(-1).
    				jsonData = new JSONObject(ret);
    				
    				if (jsonData != null ){
    					// The token comes from the login response's access_token field, or from
    					// the data field of a verify-mobile response, matched by substring of the
    					// full request URL. optString yields an empty string when the field is
    					// absent, and SESSIONID is then set to that empty string.
    					if (url.indexOf("v1/user/login") != -1 && jsonData.optString("id") != null){
    						SESSIONID = jsonData.optString("access_token");
    					} else if(url.indexOf("user/verifymobile") != -1 && jsonData.optString("data") != null){
    						SESSIONID = jsonData.optString("data");
    					}
    				}
    				
    				// Stored under the full URL, the same key sendCacheRequest looks up. The
    				// converted object is what gets cached, so array responses come back already
    				// wrapped.
    				if (request.isM_isCache()){
    					CacheViewUtil.insertIntoListJsonCache(url, jsonData, con);
    				}
    				
                    CLog.warn(con, "成功返回：" + jsonData.toString());
                    // The success paths call the callback without a null check, so a caller must
                    // pass one.
                    callback.handleResponse(jsonData);
    			}
    		} catch(Exception e) {
    			CLog.error(con, "sendNetWorkRequest bottom error! " + e.getMessage());
    			if (callback != null)
    				callback.handleError(-1);
    		}
    	}
	}
	
	/**
	 * Sends a multipart POST with username and password fields plus one file part per non-null
	 * fileMap value, then parses the text reply. Every file part is labelled as a PNG named
	 * ttt.png under field filedata, whatever the file holds. Errors while sending or reading are
	 * only printed and leave res empty, so the callback gets handleError(-1).
	 */
	private void uploadRequest(JSONRequest request, IJSONResponseCallback callback, Context con) throws Exception{
		String res = "";
		HttpURLConnection conn = null;
		// The same boundary string must appear both in the Content-Type header and between the
		// parts.
		String BOUNDARY = "-------------twooranges--------------";
		
		try {
			CLog.info(con, "url = " + request.getMethod());
			URL url = new URL(request.getMethod());
			conn = (HttpURLConnection)url.openConnection(); 
			conn.setConnectTimeout(connect_out_time);
			conn.setReadTimeout(read_out_time);
			conn.setDoOutput(true); 
			conn.setDoInput(true);
			conn.setUseCaches(false); 
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type","multipart/form-data; boundary=" + BOUNDARY); 
			// A held session is sent and also persisted. With no session held (null), the last
			// stored session is read from preferences and sent instead.
			if (!MethodUtil.isStringEmpty(SESSIONID)){
            	CLog.info(con, "set Cookie!");
            	conn.setRequestProperty("Cookie", "PHPSESSID=" + SESSIONID);
            	
            	SharedPreferences pref = con.getSharedPreferences("pref_setting_name", Context.MODE_PRIVATE);
            	SharedPreferences.Editor editor = pref.edit();
            	editor.putString("system_json_session", SESSIONID);
            	editor.commit();
            } else if (null == SESSIONID){
            	SharedPreferences pref = con.getSharedPreferences("pref_setting_name", Context.MODE_PRIVATE);
            	String sessionStr = pref.getString("system_json_session", null);
            	if (!MethodUtil.isStringEmpty(sessionStr))
            		conn.setRequestProperty("Cookie", "PHPSESSID=" + sessionStr);
            }
			
			DataOutputStream out = new DataOutputStream(conn.getOutputStream()); 
			StringBuffer strBuffer = new StringBuffer();
			
			// 发送第一个参数
			strBuffer.append("\r\n" + "\r\n" + "--" + BOUNDARY + "\r\n");
			// The value from key username goes out as field username, but the value from key
			// password is sent under the field name passwd.
			Object objUsername = request.getM_parameters().get("username");
			if (null != objUsername && objUsername.toString().length() > 0)
				strBuffer.append("Content-Disposition:form-data; name=" + "\"" + "username" + "\"" + "\r\n" + "\r\n" + objUsername);
			// The boundary line follows each field whether or not the field was written, so an
			// empty value leaves two boundaries in a row.
			strBuffer.append("\r\n" + "\r\n" + "--" + BOUNDARY + "\r\n");
			Object objPswd = request.getM_parameters().get("password");
			if (null != objPswd && objPswd.toString().length() > 0)
				strBuffer.append("Content-Disposition:form-data; name=" + "\"" + "passwd" + "\"" + "\r\n" + "\r\n" + objPswd);
			strBuffer.append("\r\n" + "\r\n" + "--" + BOUNDARY + "\r\n");
			
			// getBytes uses the platform default charset for the text parts.
			out.write(strBuffer.toString().getBytes());
			
			Map<String, String> objMap = request.getFileMap();
			if (null != objMap) {
				StringBuffer strBuf = new StringBuffer();
				Iterator<Map.Entry<String, String>> iter = objMap.entrySet().iterator(); 
				while (iter.hasNext()) { 
					Map.Entry<String, String> entry = iter.next(); 
					String inputValue = entry.getValue(); 
					if (inputValue != null) {
						//写入参数分隔符
						strBuf.setLength(0);
						strBuf.append("\r\n" + "\r\n" + "--" + BOUNDARY + "\r\n");
						// 发送文件
						strBuf.append("Content-Disposition:form-data; name=\"filedata\"; filename=\"ttt.png\""
							+ "\r\nContent-Type:image/png" 
							+ "\r\nContent-Transfer-Encoding: binary"
							+ "\r\n\r\n");
						out.write(strBuf.toString().getBytes());
						
						// Each value is a file path. A missing file makes FileInputStream throw,
						// which ends the upload through the catch below and leads to
						// handleError(-1).
						File file = new File(inputValue); 
						DataInputStream in = new DataInputStream(new FileInputStream(file));
						int bytes = 0; 
						byte[] bufferOut = new byte[1024];
						try {
							while ((bytes = in.read(bufferOut)) != -1) { 
								out.write(bufferOut, 0, bytes); 
							} 
						} finally {
							in.close();
						}
					} 
				} 
			} 

			// The closing delimiter "--BOUNDARY--" ends the multipart body, and closing out
			// completes the request before the response is read.
			byte[] endData = ("\r\n--" + BOUNDARY + "--\r\n").getBytes();
			out.write(endData);
			out.flush();
			out.close();
			//读取返回数据...
			StringBuffer strBuf = new StringBuffer();
			// getInputStream throws for HTTP error statuses of 400 and above, so such a reply is
			// printed and ends as handleError(-1).
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = null;
			while ((line = reader.readLine()) != null) {
				strBuf.append(line).append("\n");
			}
			res = strBuf.toString();
			reader.close();
		} catch (Exception e) {
			System.out.println("发送POST请求出错。");
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		CLog.info(con, "数据返回：" + res);
		// A body containing "{" that is still not valid JSON makes JSONObject throw out of this
		// method, and sendRunnable reports the error.
		if (null != res && res.length() > 0 && res.indexOf("{") != -1){
			JSONObject jsonData = new JSONObject(res);
    		callback.handleResponse(jsonData);
		} else {
			callback.handleError(-1);
		}
	}

	/**
	 * Follows the same multipart flow as uploadRequest, but with message fields. contenttype is
	 * always sent as 1, followed by city, type, video_times, problem_id, professor_id and order_id
	 * when each is present and non-empty. A non-empty contenttype parameter switches every file
	 * part from ttt.png with image/png to tmp.mp3 with audio/mp3.
	 */
	private void uploadImgMsgRequest(JSONRequest request,
			IJSONResponseCallback callback, Context con) throws Exception {
		
		CLog.info(con, "uploadImgMsgRequest!");
		String res = "";
		HttpURLConnection conn = null;
		String BOUNDARY = "-------------twooranges--------------";
		
		try {
			CLog.info(con, "url = " + request.getMethod());
			URL url = new URL(request.getMethod());
			conn = (HttpURLConnection)url.openConnection(); 
			conn.setConnectTimeout(connect_out_time);
			conn.setReadTimeout(read_out_time);
			conn.setDoOutput(true); 
			conn.setDoInput(true);
			conn.setUseCaches(false); 
			conn.setRequestMethod("POST");
			// Only the presence of a non-empty value matters here. Its text is not sent, since the
			// part below always carries 1.
			Object objContentType = request.getM_parameters().get("contenttype");
			boolean sendVoiceOrImg = false;
			if (null != objContentType && objContentType.toString().length() > 0)
				sendVoiceOrImg = true;
			
			conn.setRequestProperty("Content-Type","multipart/form-data; boundary=" + BOUNDARY); 
			if (!MethodUtil.isStringEmpty(SESSIONID)){
            	CLog.info(con, "set Cookie!");
            	conn.setRequestProperty("Cookie", "PHPSESSID=" + SESSIONID);
            	
            	SharedPreferences pref = con.getSharedPreferences("pref_setting_name", Context.MODE_PRIVATE);
            	SharedPreferences.Editor editor = pref.edit();
            	editor.putString("system_json_session", SESSIONID);
            	editor.commit();
            } else if (null == SESSIONID){
            	SharedPreferences pref = con.getSharedPreferences("pref_setting_name", Context.MODE_PRIVATE);
            	String sessionStr = pref.getString("system_json_session", null);
            	if (!MethodUtil.isStringEmpty(sessionStr))
            		conn.setRequestProperty("Cookie", "PHPSESSID=" + sessionStr);
            }
			
			DataOutputStream out = new DataOutputStream(conn.getOutputStream()); 
			StringBuffer strBuffer = new StringBuffer();
			
			// 发送第一个参数
			strBuffer.append("\r\n" + "\r\n" + "--" + BOUNDARY + "\r\n");
			strBuffer.append("Content-Disposition:form-data; name=" + "\"" + "contenttype" + "\"" + "\r\n" + "\r\n" + "1");
			strBuffer.append("\r\n" + "\r\n" + "--" + BOUNDARY + "\r\n");
			Object objCity = request.getM_parameters().get("city");
			if (null != objCity && objCity.toString().length() > 0){
				strBuffer.append("Content-Disposition:form-data; name=" + "\"" + "city" + "\"" + "\r\n" + "\r\n" + objCity);
				// Each optional field writes its own trailing boundary except order_id, which
				// comes last; each file part then opens with its own boundary.
				strBuffer.append("\r\n" + "\r\n" + "--" + BOUNDARY + "\r\n");
			}
			Object objType = request.getM_parameters().get("type");
			if (null != objType && objType.toString().length() > 0){
				strBuffer.append("Content-Disposition:form-data; name=" + "\"" + "type" + "\"" + "\r\n" + "\r\n" + objType);
				strBuffer.append("\r\n" + "\r\n" + "--" + BOUNDARY + "\r\n");
			}
			Object objVoiceTimes = request.getM_parameters().get("video_times");
			if (null != objVoiceTimes && objVoiceTimes.toString().length() > 0){
				strBuffer.append("Content-Disposition:form-data; name=" + "\"" + "video_times" + "\"" + "\r\n" + "\r\n" + objVoiceTimes);
				strBuffer.append("\r\n" + "\r\n" + "--" + BOUNDARY + "\r\n");
			}
			Object objProblemId = request.getM_parameters().get("problem_id");
			if (null != objProblemId && objProblemId.toString().length() > 0){
				strBuffer.append("Content-Disposition:form-data; name=" + "\"" + "problem_id" + "\"" + "\r\n" + "\r\n" + objProblemId);
				strBuffer.append("\r\n" + "\r\n" + "--" + BOUNDARY + "\r\n");
			}
			Object objTeacherId = request.getM_parameters().get("professor_id");
			if (null != objTeacherId && objTeacherId.toString().length() > 0){
				strBuffer.append("Content-Disposition:form-data; name=" + "\"" + "professor_id" + "\"" + "\r\n" + "\r\n" + objTeacherId);
				strBuffer.append("\r\n" + "\r\n" + "--" + BOUNDARY + "\r\n");
			}
			Object objOrderId = request.getM_parameters().get("order_id");
			if (null != objOrderId && objOrderId.toString().length() > 0){
				strBuffer.append("Content-Disposition:form-data; name=" + "\"" + "order_id" + "\"" + "\r\n" + "\r\n" + objOrderId);
			}
			out.write(strBuffer.toString().getBytes());
			
			Map<String, String> objMap = request.getFileMap();
			if (null != objMap) {
				StringBuffer strBuf = new StringBuffer();
				Iterator<Map.Entry<String, String>> iter = objMap.entrySet().iterator(); 
				while (iter.hasNext()) { 
					Map.Entry<String, String> entry = iter.next(); 
					String inputValue = entry.getValue(); 
					if (inputValue != null) {
						//写入参数分隔符
						strBuf.setLength(0);
						strBuf.append("\r\n" + "\r\n" + "--" + BOUNDARY + "\r\n");
						// 发送文件
						String fileName = "ttt.png";
						String headStr = "image/png";
						if (sendVoiceOrImg){
							fileName = "tmp.mp3";
							headStr = "audio/mp3";
						}
						strBuf.append("Content-Disposition:form-data; name=\"filedata\"; filename=\"" + fileName + "\""
								+ "\r\nContent-Type:" + headStr 
								+ "\r\nContent-Transfer-Encoding: binary"
								+ "\r\n\r\n");
						
						out.write(strBuf.toString().getBytes());
						
						File file = new File(inputValue); 
						DataInputStream in = new DataInputStream(new FileInputStream(file));
						int bytes = 0; 
						byte[] bufferOut = new byte[1024];
						try {
							while ((bytes = in.read(bufferOut)) != -1) { 
								out.write(bufferOut, 0, bytes); 
							} 
						} finally {
							in.close();
						}
					} 
				} 
			} 

			byte[] endData = ("\r\n--" + BOUNDARY + "--\r\n").getBytes();
			out.write(endData);
			out.flush();
			out.close();
			//读取返回数据...
			StringBuffer strBuf = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = null;
			while ((line = reader.readLine()) != null) {
				strBuf.append(line).append("\n");
			}
			res = strBuf.toString();
			reader.close();
		} catch (Exception e) {
			System.out.println("发送POST请求出错。");
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		CLog.info(con, "数据返回：" + res);
		if (null != res && res.length() > 0 && res.indexOf("{") != -1){
			JSONObject jsonData = new JSONObject(res);
    		callback.handleResponse(jsonData);
		} else {
			callback.handleError(-1);
		}
	}
	
	
	/**
	 * Adds device details to the given map in place and returns the same map: the MAC address when
	 * Wi-Fi info exists, fixed platform and version strings, the build model, the SIM subscriber
	 * ID and the device ID.
	 */
	private Map<String, Object> setDefaultDataToParams(Map<String, Object> maps, Context con){
		TelephonyManager phoneManager = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
		
		WifiManager wifiManager = (WifiManager) con.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = (null) == wifiManager ? null : wifiManager.getConnectionInfo();
		
		// MODEL is a static field, so the instance only serves to reach it.
		Build build = new Build();
		if (null != wifiInfo)
			maps.put("mac", wifiInfo.getMacAddress());        /* Mac地址（wifi模块有效） */ 
		maps.put("platform", "android");     													/* 移动终端平台 */
		maps.put("sys_ver", "1.0.0");    															/* 系统版本 */
		maps.put("app_ver", "1.0.0");     													/* 软件版本 */
		maps.put("phone_type", build.MODEL);  												/* 移动终端型号 */
		maps.put("device_id", phoneManager.getSubscriberId());   								/* 设备ID（SIM卡ID） */
		maps.put("imei", phoneManager.getDeviceId());            /* IMEI（设备识别码） */
	
		return maps;
	}
	
	/**
	 * Builds "?k1=v1&k2=v2" in the map's iteration order, and returns "" for an empty map. Values
	 * must be Strings. They are URL-encoded as UTF-8, and a null one is sent as "null".
	 */
	private String setParametersBySecret(JSONRequest request, Context con){
		// For keys a and b with values 1 and "x y", the loop builds "?a=1&b=x+y&" and the last &
		// is then cut, giving "?a=1&b=x+y". Keys are appended without encoding.
		String urlPara = "?";
		try
		{
			if (request.getM_parameters().size() > 0){
				for (String key : request.getM_parameters().keySet()) {
					String value = request.getM_parameters().get(key);
					CLog.info(con, "key = " + key);
					urlPara += key + "=" + URLEncoder.encode(String.valueOf(value), "UTF-8") + "&";
				}
			}
			
			// Only the trailing separator added by the loop is cut here, because URLEncoder turns
			// any & inside a value into %26.
			if (urlPara.lastIndexOf("&") != -1)
				urlPara = urlPara.substring(0, urlPara.lastIndexOf("&"));
			if (urlPara.equals("?"))
				urlPara = "";
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return urlPara;
	}
	
	/**
	 * Returns as soon as the task is queued. The outcome arrives later through the callback, on a
	 * pool thread.
	 */
	public void sendRequest(JSONRequest request, IJSONResponseCallback callback, Context con) throws InterruptedException {
		m_sendPool.submit(new sendRunnable(request, callback, con));
	}
	
	/**
	 * Chooses one path per request in priority order: the cache flag first, then upload, then
	 * image-message upload, each upload only when fileMap has entries. Anything else, including an
	 * upload flag with an empty fileMap, goes through sendNetWorkRequest.
	 */
	private class sendRunnable implements Runnable {
		JSONRequest request = null;
        IJSONResponseCallback callback = null;
        Context con;
        
        public sendRunnable(JSONRequest request, IJSONResponseCallback callback, Context con){
        	this.request = request;
        	this.callback = callback;
        	this.con = con;
        }
        
		@Override
		public void run() {
			try {
				// A null request does nothing and calls no callback.
				if (null != request){
					if (request.isM_isCache()){
						sendCacheRequest(request, callback, con);
					}
					else if (request.isM_isUpload() && null != request.getFileMap() && request.getFileMap().size() > 0){
						uploadRequest(request, callback, con);
					}
					else if (request.isM_isImgMsgUpload() && null != request.getFileMap() && request.getFileMap().size() > 0){
						uploadImgMsgRequest(request, callback, con);
					}
					else {
						sendNetWorkRequest(request, callback, con);
					}
				}
			} catch (Exception e) {
				// Catches exceptions thrown out of any path, such as a bad cached or upload JSON
				// body, and turns them into handleError(-1). An exception thrown by the callback
				// itself can also end up as handleError(-1), so handleError may follow a
				// handleResponse.
				e.printStackTrace();
				CLog.error(con, "sendRunnable run() error!");
				if (callback != null)
					callback.handleError(-1);
			}
		}
	}
}
