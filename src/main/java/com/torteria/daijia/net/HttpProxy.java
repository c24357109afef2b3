/*
 * Builds one request per server action and posts it to the address from api(), returning whatever
 * JSONObject HttpUtils.post gives back. Each method puts the action name and its fields into a
 * JSONObject; a JSONException while filling it is only printed, so the request is still sent with
 * the fields added before the failure. The identity upload sends form fields plus image files
 * instead, either in one call through upLoadAuth or in two steps, packageAuthParams filling a
 * CustomMultiPartEntity and auth then sending it.
 */
package com.torteria.daijia.net;

import com.torteria.daijia.util.L;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpProxy {

	/**
	 * The API address: the system property "daijia.api" where it is set, else the server's own.
	 */
	public static String api() {
		// Read on every call, so setting the property at run time redirects all later requests;
		// without it the fixed default is used.
		return System.getProperty("daijia.api", "http://203.0.113.10/api.php");
	}

	/**
	 * 获取用户附近的司机
	 */
	public static final JSONObject getNearbyDrivers(double latitude, double longitude) {
		JSONObject json = new JSONObject();
		try {
			json.put("action", "GetNearbyDrivers");
			json.put("latitude", latitude);
			// A NaN or infinite coordinate makes put throw, so the body goes out without
			// longtitude, or without both coordinates if latitude failed first.
			json.put("longtitude", longitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpUtils.post(api(), json);
	}

	/**
	 * Sends the same body as getNearbyDrivers; the only difference is that the request text is
	 * also passed to L.logi.
	 */
	public static final JSONObject getNearbyDriversJson(double latitude, double longitude) {
		JSONObject json = new JSONObject();
		try {
			json.put("action", "GetNearbyDrivers");
			json.put("latitude", latitude);
			json.put("longtitude", longitude);
			L.logi("上传json", json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpUtils.post(api(), json);
	}

	/**
	 * Carries only the action name, no location or user field.
	 */
	public static final JSONObject availCity() {
		JSONObject json = new JSONObject();
		try {
			json.put("action", "AvailCity");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpUtils.post(api(), json);
	}
	
	public static final JSONObject getPriceJson(String city) {
		JSONObject json = new JSONObject();
		try {
			json.put("action", "GetPrice");
			json.put("city", city);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		L.logi("上传json", json.toString());
		return HttpUtils.post(api(), json);
	}
	
	/**
	 * No range check is done on page or pagesize here, so zero or negative values are sent as
	 * given.
	 */
	public static final JSONObject getDriverMSG(int id,int page,int pagesize){
		JSONObject json = new JSONObject();
		try {
			json.put("action", "GetDriverMSG");
			json.put("id", id);
			json.put("page", page);//第几页
			json.put("pagesize", pagesize);//每页多少条
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpUtils.post(api(), json);
	}
	
	/**
	 * Identifies the driver by idcard, while most driver requests after login use uuid.
	 */
	public static final JSONObject driverLogin(String idcard, String password){
		JSONObject json = new JSONObject();
		try {
			json.put("action", "DriverLogin");
			json.put("idcard", idcard);
			json.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpUtils.post(api(), json);
	}
	
	public static final JSONObject driverForget(String phone){
		JSONObject json = new JSONObject();
		try {
			// The action sent is DriverFog exactly as written; action strings are never derived
			// from method names.
			json.put("action", "DriverFog");
			json.put("phone", phone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		L.logi("上传json", json.toString());
		return HttpUtils.post(api(), json);
	}
	
	/**
	 * The parameter order (phone, passwd, name, city, year) differs from the key order below, so
	 * callers must match arguments by name.
	 */
	public static final JSONObject driverReg(String phone,String passwd,String name,String city,String year){
		JSONObject json = new JSONObject();
		try {
			json.put("action", "DriverReg");
			json.put("name", name);
			json.put("password", passwd);
			json.put("name", name);
			json.put("phone", phone);
			json.put("year", year);
			// The city goes under the key town here, whereas driverModify sends it under city.
			json.put("town", city);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpUtils.post(api(), json);
	}
	
	public static final JSONObject driverModify(String uuid,String phone,String passwd,String name,
			String city,String year){
		JSONObject json = new JSONObject();
		try {
			// Same fields as driverReg, but keyed by uuid so an existing account is changed.
			json.put("action", "DriverModify");
			json.put("uuid", uuid);
			json.put("password", passwd);
			json.put("name", name);
			json.put("phone", phone);
			json.put("year", year);
			json.put("city", city);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpUtils.post(api(), json);
	}
	
	public static final JSONObject getVer(){
		JSONObject json = new JSONObject();
		try {
			json.put("action", "GetVer");
			// The platform is fixed to android, so the reply describes only that build.
			json.put("type", "android");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		L.logi("上传json", json.toString());
		return HttpUtils.post(api(), json);
	}
	
	public static final JSONObject carable(String uuid,String idcard,int have){
		JSONObject json = new JSONObject();
		try {
			json.put("action", "Carable");
			json.put("uuid", uuid);
			json.put("idcard", idcard);
			// have is sent as a JSON number, not a boolean.
			json.put("have", have);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		L.logi("上传json", json.toString());
		return HttpUtils.post(api(), json);
	}
	
	public static final JSONObject off(String uuid){
		JSONObject json = new JSONObject();
		try {
			json.put("action", "Off");
			json.put("uuid", uuid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		L.logi("上传json", json.toString());
		return HttpUtils.post(api(), json);
	}
	
	public static final JSONObject order(String uuid,String id,String phone){
		JSONObject json = new JSONObject();
		try {
			json.put("action", "Order");
			json.put("uuid", uuid);
			// id and phone are sent as strings; orderFin and disOrder add a numeric orderid.
			json.put("id", id);
			json.put("phone", phone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		L.logi("上传json", json.toString());
		return HttpUtils.post(api(), json);
	}
	
	public static final JSONObject orderFin(String uuid,String id,int orderid){
		JSONObject json = new JSONObject();
		try {
			json.put("action", "OrderFin");
			json.put("uuid", uuid);
			json.put("id", id);
			json.put("orderid", orderid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		L.logi("上传json", json.toString());
		return HttpUtils.post(api(), json);
	}
	
	public static final JSONObject disOrder(String uuid,String id,int orderid,String reason){
		JSONObject json = new JSONObject();
		try {
			json.put("action", "DisOrder");
			// Same identifiers as orderFin plus the free-text reason; a null reason leaves the key
			// out, since put with null removes it.
			json.put("id", id);
			json.put("uuid", uuid);
			json.put("orderid", orderid);
			json.put("reason", reason);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		L.logi("上传json", json.toString());
		return HttpUtils.post(api(), json);
	}
	
	public static final JSONObject updateLocation(String uuid,String lati,String longi){
		JSONObject json = new JSONObject();
		try {
			json.put("action", "UpdateLocation");
			json.put("uuid", uuid);
			// Coordinates arrive as strings and go out as JSON strings, while getNearbyDrivers
			// sends numbers under the same two keys.
			json.put("latitude", lati);
			json.put("longtitude", longi);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		L.logi("上传json", json.toString());
		return HttpUtils.post(api(), json);
	}
	
	public static final JSONObject makingScore(String driverId, int eval,
			String phone, String content, String sevId) {
		JSONObject json = new JSONObject();
		try {
			json.put("action", "MakingScore");
			json.put("driverid", driverId);
			// eval is sent as an int; any allowed range is not checked here.
			json.put("eval", eval);//评价分
			json.put("phone", phone);//手机号
			json.put("content", content);//评价内容
			json.put("sevid", sevId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		L.logi("上传json", json.toString());
		return HttpUtils.post(api(), json);
	}
	
	public static final JSONObject getMyDrivers(int page, int pagesize,
			String phone) {
		JSONObject json = new JSONObject();
		try {
			json.put("action", "GetMyDrivers");
			json.put("page", page);
			json.put("pagesize", pagesize);
			json.put("phone", phone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		L.logi("上传json", json.toString());
		return HttpUtils.post(api(), json);
	}
	
	public static final JSONObject uploadUserInfo(String phone) {
		JSONObject json = new JSONObject();
		try {
			json.put("action", "UpLoadUserInfo");
			json.put("phone", phone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		L.logi("上传json", json.toString());
		return HttpUtils.post(api(), json);
	}
	
	public static final JSONObject feedBack(String email, String content) {
		JSONObject json = new JSONObject();
		try {
			json.put("action", "FeedBack");
			json.put("email", email);
			json.put("content", content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		L.logi("上传json", json.toString());
		return HttpUtils.post(api(), json);
	}
	public static final JSONObject getArticle(String cusid) {
		JSONObject json = new JSONObject();
		try {
			json.put("action", "GetArticle");
			json.put("cusid", cusid);
			// format is 1 in all three article requests.
			json.put("format", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		L.logi("上传json", json.toString());
		return HttpUtils.post(api(), json);
	}
	
	public static final JSONObject getArtContent(String id) {
		JSONObject json = new JSONObject();
		try {
			json.put("action", "GetArtContent");
			json.put("id", id);
			json.put("format", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		L.logi("上传json", json.toString());
		return HttpUtils.post(api(), json);
	}
	
	public static final JSONObject getAnno(int page,int pagesize) {
		JSONObject json = new JSONObject();
		try {
			// Lists announcements by asking GetArtList for the fixed cusid DriverAnno, unlike
			// getArticle, which takes cusid from the caller.
			json.put("action", "GetArtList");
			json.put("cusid", "DriverAnno");
			json.put("page", page);
			json.put("pagesize", pagesize);
			json.put("format", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		L.logi("上传json", json.toString());
		return HttpUtils.post(api(), json);
	}
	
	public static final JSONObject getCoupon(String phone) {
		JSONObject json = new JSONObject();
		try {
			json.put("action", "GetCoupon");
			json.put("phone", phone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		L.logi("上传json", json.toString());
		return HttpUtils.post(api(), json);
	}
	
	public static final JSONObject useCoupon() {
		JSONObject json = new JSONObject();
		try {
			// Sends only the action, with no coupon or phone field.
			json.put("action", "UseCoupon");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		L.logi("上传json", json.toString());
		return HttpUtils.post(api(), json);
	}
	
	public static final JSONObject upLoadAuth(String uuid,String idcard,String license,
			Map<String, String> imagePath) {
		// Fields go into a plain String map passed with imagePath to the three-argument
		// HttpUtils.post; no JSON is built, so nothing here can throw JSONException.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "UpLoadAuth");
		params.put("uuid", uuid);
		params.put("idcard", idcard);
		params.put("license", license);
		return HttpUtils.post(api(), params, imagePath);
	}
	
	/**
	 * Fills entity with the same four fields as upLoadAuth and returns whatever list
	 * HttpUtils.packagedEntity gives; the entity is sent only when it is then handed to auth.
	 */
	public static final List<Long> packageAuthParams(CustomMultiPartEntity entity,String uuid,String idcard,String license,
			Map<String, String> imagePath){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "UpLoadAuth");
		params.put("uuid", uuid);
		params.put("idcard", idcard);
		params.put("license", license);
		return HttpUtils.packagedEntity(entity, params, imagePath);
	}
	
	public static final JSONObject auth(CustomMultiPartEntity packagedEntity){
		// The URL is read from api() at send time, not when packageAuthParams filled the entity.
		return HttpUtils.executEntity(packagedEntity, api());
	}
	
	public static final JSONObject getDriverRecord(String uuid,int page, int pageSize) {
		JSONObject json = new JSONObject();
		try {
			// The action is DriverReco exactly as written, and pageSize goes under the lower-case
			// key pagesize like the other paged requests.
			json.put("action", "DriverReco");
			json.put("uuid", uuid);
			json.put("page", page);
			json.put("pagesize", pageSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		L.logi("上传json", json.toString());
		return HttpUtils.post(api(), json);
	}
}
