/*
 * Runs background jobs started by intents: an authentication upload of text fields and five image
 * paths, an offline call, and an update download followed by installation. overCount tracks the
 * jobs still running. Each start adds one, and each job's worker thread reports back through
 * ServiceHandler on a background looper: messages 1 and 2 subtract one, and message 3 launches the
 * installer, which also subtracts one. Three minutes after creation, and every three minutes after
 * that, the handler stops the service once overCount is back to zero. The downloaded file passes
 * from the worker to the handler through the shared file field.
 */
package com.torteria.daijia.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.util.L;
import com.torteria.daijia.util.ToastUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SOService extends Service {
	
	 /**
	  * Three minutes: 1000 ms * 60 * 3 = 180000 ms between idle checks.
	  */
	 private static final long checkOverDelayMill = 1000*60*3;
	
	 private Looper mServiceLooper;
	 private ServiceHandler mServiceHandler;
	/**
	 * -1 means no start yet. The idle check stops the service only at exactly 0.
	 */
	private int overCount = -1;
	/**
	 * Written by the download worker thread and read by the handler when message 3 arrives.
	 */
	private File file;
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		L.logi("service oncreating");
		// Handler work runs on this background thread rather than the main thread; onDestroy quits
		// its looper.
		HandlerThread thread = new HandlerThread("SDCacheService",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
//		3分钟后检查，若没有未完成的任务则停止服务，否则3分钟后再查
		Message msg = mServiceHandler.obtainMessage();
		msg.what = 0;
		mServiceHandler.sendMessageDelayed(msg, checkOverDelayMill);
	}
	
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		L.logi("service onStartCommand");
		// A restart after the system killed the service brings no intent and no task.
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// The first start lifts the -1 marker straight to 1 so it counts as one job; later starts
		// add one each.
		if (overCount == -1) {
			overCount = 1;
		}else{
			overCount++;
		}
		// 100 uploads authentication data, 101 goes offline and 102 downloads an update from
		// ADDR_VERSION, each on its own new thread.
		switch (intent.getIntExtra("SERVICE_KIND", -1)) {
//			认证
		case 100:
			Map<String,String> imagePath = new HashMap<String, String>();
			
			String uuid = intent.getStringExtra("uuid");
			String idcard = intent.getStringExtra("idcard");
			String license = intent.getStringExtra("license");
			// All five image keys are put even when an extra is missing, which leaves a null value
			// under that key.
			imagePath.put("idcardp", intent.getStringExtra("idcardp"));
			imagePath.put("idcardn", intent.getStringExtra("idcardn"));
			imagePath.put("licensep", intent.getStringExtra("licensep"));
			imagePath.put("licensen", intent.getStringExtra("licensen"));
			imagePath.put("photo", intent.getStringExtra("photo"));
			
			new Thread(new UploadImagesTask(uuid, idcard, license, imagePath)).start();
			break;
//			离线
		case 101:
			new Thread (new OffTask(intent.getStringExtra("uuid"))).start();
			break;
			//升级
		case 102:
			new Thread(new verTask(intent.getStringExtra("ADDR_VERSION"))).start();
			break;
		default:
			break;
			
		}
		// 如果服务被系统杀死，系统会尝试重启该服务
		return START_STICKY;
	}
	
	
	@Override
	public void onDestroy() {
		L.logi("so service over");
		mServiceLooper.quit();
	}

	/**
	 * Opens the system installer for the downloaded package in a new task, because a service has
	 * no activity task of its own, then counts the update job as done.
	 */
	protected void installApk(File file) {
		L.logi("installApk apk");
		Intent intent = new Intent();
		// 执行动作
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
		overCount--;
		
	}

		private final class ServiceHandler extends Handler {
			public ServiceHandler(Looper looper) {
				super(looper);
			}

			@Override
			public void handleMessage(Message msg) {
				
				// 3分钟检查：没有未完成的任务时停止服务
				if (msg.what == 0) {
					if (overCount == 0) {
						stopSelf();
					} else {
						// Any other count, including -1 before the first start, reschedules the
						// same check.
						sendEmptyMessageDelayed(0, checkOverDelayMill);
					}
				}
				// Sent only after a successful upload. The count drops before the toast, so a
				// toast failure cannot stop the service from stopping.
				if (msg.what == 1) {
					overCount --;
					
					try {
						ToastUtil.showShortToast(getApplicationContext(), "SO代驾认证资料上传成功");
					} catch (Exception e) {
						
					}
				}
				// Marks a job finished without a success notice, whether it failed or, for the
				// offline call, succeeded.
				if (msg.what == 2) {
					overCount --;
					
				}
				
				if (msg.what == 3) {
					// installApk does the decrement for the update job.
					installApk(file);
				}
				
			}
		}
		
		private class OffTask implements Runnable{

			private String uuid;
			
			public OffTask(String uuid) {
				super();
				this.uuid = uuid;
			}

			@Override
			public void run() {
				
				JSONObject result = HttpProxy.off(uuid);
				// A status of 0 means success; optInt also gives 0 when status is absent, so a
				// reply without it counts as success.
				if(result != null) {
					int code = result.optInt("status");
					if(code == 0){
						Message msg = mServiceHandler.obtainMessage();
						msg.what = 2;
						mServiceHandler.sendMessage(msg);
					}
				}
				// A failed call is counted as done too, so the service can still stop.
				if(result == null || result.optInt("status") != 0) {
					mServiceHandler.sendEmptyMessage(2);
				}
			}
			
		}
		
		
		private class UploadImagesTask implements Runnable {
			
			private String uuid;
			private String idcard;
			private String license;
			private Map<String,String> imagePath = new HashMap<String, String>();
			
			public UploadImagesTask(String uuid, String idcard, String license,
					Map<String, String> imagePath) {
				super();
				this.uuid = uuid;
				this.idcard = idcard;
				this.license = license;
				this.imagePath = imagePath;
			}

			@Override
			public void run() {
				// Success sends message 1 with its toast, and a null or nonzero status sends
				// message 2, so exactly one decrement follows either way.
				JSONObject result = HttpProxy.upLoadAuth(uuid, idcard, license, imagePath);
				if(result != null) {
					int code = result.optInt("status");
					if(code == 0){
						Message msg = mServiceHandler.obtainMessage();
						msg.what = 1;
						mServiceHandler.sendMessage(msg);
					}
				}
				if(result == null || result.optInt("status") != 0) {
					mServiceHandler.sendEmptyMessage(2);
				}
			}
		}

		private class verTask implements Runnable{

			private String addr;
			
			
			public verTask(String addr) {
				super();
				this.addr = addr;
			}

			@Override
			public void run() {
				try {
					// An exception leaves file as it was; the message sent below depends only on
					// whether file is non-null.
					file = getFileFromServer(addr);
				} catch (Exception e) {
					L.logi("downloading Exception", e.getMessage());
					e.printStackTrace();

				}
				L.logi("downloading over");
				L.logi("null!=file ", null!=file);
				if(null!=file){
					Message msg = mServiceHandler.obtainMessage();
					msg.what = 3;
					mServiceHandler.sendMessage(msg);
				} else {
					mServiceHandler.sendEmptyMessage(2);
				}
				
			}
			  /**
			     * 从服务器获取APK文件
			     */
			    public File getFileFromServer(String path) throws Exception {
			    	L.logi("downloading apk");
			        // 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
			        if (Environment.getExternalStorageState().equals(
			                Environment.MEDIA_MOUNTED)) {
			            URL url = new URL(path);
			            HttpURLConnection conn = (HttpURLConnection) url
			                    .openConnection();
			            // Only connecting is bounded to five seconds; the read loop has no
			            // timeout.
			            conn.setConnectTimeout(5 * 1000);
			            InputStream is = conn.getInputStream();
			            // Always writes to the same file name in the storage root, overwriting any
			            // earlier download.
			            File file = new File(Environment.getExternalStorageDirectory(),
			                    "updata.apk");
			            FileOutputStream fos = new FileOutputStream(file);
			            BufferedInputStream bis = new BufferedInputStream(is);
			            byte[] buffer = new byte[1024];
			            int len;
			            // Copies in 1024-byte chunks until read returns -1 at the end of the
			            // stream.
			            while ((len = bis.read(buffer)) != -1) {
			                fos.write(buffer, 0, len);
			            }
			            fos.close();
			            bis.close();
			            is.close();
			            return file;
			        } else {
			            
			            return null;
			        }
			    }
			
		}
		
}
