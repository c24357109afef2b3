/*
 * Lets a driver take a photo with the camera or pick one from the gallery, shows a scaled preview,
 * and returns the image's file path to the calling screen. initMode reads AUTH_MODE and launches
 * the camera (request code 2) or the gallery (request code 1). onActivityResult resolves the
 * picked image to a file path, decodes it through decodeIncreasableOpt, and hands the bitmap to
 * updateImageView. The save button returns the path under IMAGE_PATH with RESULT_OK. The path,
 * preview bitmap, mode and onResulting flag are saved across recreation so a restored screen shows
 * the picture instead of launching the picker again.
 */
package com.torteria.daijia.activity.driver;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torteria.daijia.R;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.util.BitmapUtil;
import com.torteria.daijia.util.InputUtil;
import com.torteria.daijia.util.L;
import com.umeng.analytics.MobclickAgent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DriverCameraPreview extends Activity {

	private Button save, reGet;
	private String path;
	private Bitmap image;
	private boolean isPhoto;
	/**
	 * Any other value, including the default 0 when AUTH_MODE is missing, launches neither source.
	 */
	private int mode = 0; //相册1，相机2
	private int maxWidth = 800;
	private int maxHeight = 600;
	private Uri photoUri;
	/**
	 * Incremented before every decode attempt, so it is one less than the first sample size:
	 * gallery decodes reset it to 0 and start at sample size 1, camera decodes set it to 1 and
	 * start at 2.
	 */
	private int pickScale = 0;
	/**
	 * Set once a picture has been returned; checked in onCreate so a recreated activity does not
	 * reopen the picker.
	 */
	private boolean onResulting = false;
	/**
	 * Target size for the avatar photo (AUTH_WHICH 5), which is always resized rather than only
	 * bounded.
	 */
	private static final int PHOTO_WIDTH = 320, PHOTO_HEIGHT = 240;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_camera_preview);
		L.logi("ONCREATE");

		initViews();
		initTitle();
		if (savedInstanceState != null) {
			onResulting = savedInstanceState.getBoolean("onResulting");
			path = savedInstanceState.getString("path");
			image = savedInstanceState.getParcelable("image");
			mode = savedInstanceState.getInt("mode");
		}
		// A restored screen that already has a result just redisplays the saved bitmap.
		if (!onResulting) {
			initMode();
		} else {
			ImageView view = (ImageView) findViewById(R.id.dcp_preview);
			view.setImageBitmap(image);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs before onActivityResult delivers a picture, so updateImageView sees the
		// avatar flag when it chooses the resize rule.
		isPhoto = getIntent().getIntExtra("AUTH_WHICH", -1) == 5;
	}

	@Override
	protected void onResume() {
		super.onResume();
	    MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("onResulting", onResulting);
		outState.putString("path", path);
		outState.putParcelable("image", image);
		outState.putInt("mode", mode);
	}
	
	private final void initMode() {
		mode = getIntent().getIntExtra("AUTH_MODE", 0);
		if (mode == 1) {
			reGet.setText("重新获取");
			toImageClub();
		}
		if (mode == 2) {
			reGet.setText("重新拍照");
			toCamera();
		}
	}
	
	private final void initTitle() {
		TextView text = (TextView) findViewById(R.id.titlebar_text);
		// Values 1 to 5 pick the title; any other value leaves the layout's title text unchanged.
		int which = getIntent().getIntExtra("AUTH_WHICH", 0);
		switch (which) {
			case 1:text.setText("身份证正面照片");break;
			case 2:text.setText("身份证反面照片");break;
			case 3:text.setText("驾驶执照正面照片");break;
			case 4:text.setText("驾驶执照反面照片");break;
			case 5:text.setText("头像照片");break;
		}
		// 返回
		Button back = (Button) findViewById(R.id.titlebar_btn_l);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activitys.animFinish(DriverCameraPreview.this);
			}
		});
	}
	
	/**
	 * 初始化view
	 */
	private final void initViews() {
		save = (Button) findViewById(R.id.dcp_save);
		reGet = (Button) findViewById(R.id.dcp_retry);
		
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a resolved file path there is nothing to return, so the screen closes
				// with no result set.
				if (!InputUtil.isEmpty(path)) {
					toAuth();
				} else {
					L.logi("拍照异常");
					finish();
				}
			}
		});
		reGet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry relaunches the same source the screen was opened with.
				if (mode == 1) {
					toImageClub();
				}
				if (mode == 2) {
					toCamera();
				}
			}
		});
	}

	/**
	 * @description 打开照相机对话框
	 */
	private final void toCamera() {
		Intent photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		ContentValues values = new ContentValues();
		// Inserts an empty image row whose URI the camera writes into; the row's DATA column later
		// supplies the file path.
		photoUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		photo.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		L.logi("toCamering");
		startActivityForResult(photo, 2);
	}

	/**
	 * @description 打开相册对话框
	 */
	private final void toImageClub() {
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, "Escolha uma Foto"), 1);
	}
	
	/**
	 * 跳转到认证界面
	 */
	private final void toAuth() {
		L.logi("preview to auth");
		Intent intent = new Intent(this, DriverAuth.class);
		intent.putExtra("IMAGE_PATH", path);
		// The caller receives the path in this intent's IMAGE_PATH extra; the preview bitmap
		// itself is not returned.
		setResult(RESULT_OK, intent);
		Activitys.animFinish(this);
	}
	
	/**
	 * 缩放图片并显示到预览
	 */
	private void updateImageView(Bitmap image) {
		L.logi("updateImageView");
		L.logi("null!=newImage", null!=image);
		if (null!=image) {
			// The avatar goes to BitmapUtil.resize at 320x240; other photos go to
			// resizeIfBiggerThan with an 800x600 bound.
			if (isPhoto) {
				this.image = BitmapUtil.resize(image, PHOTO_WIDTH, PHOTO_HEIGHT);
			} else {
				this.image = BitmapUtil.resizeIfBiggerThan(image, maxWidth, maxHeight);
			}
			ImageView view = (ImageView) findViewById(R.id.dcp_preview);
			view.setImageBitmap(this.image);
		} else {
			// A failed decode clears the path, so pressing save then closes without returning
			// anything.
			path = null;
		}
	}
	
	private void imageFromCamera(int resultCode, Intent data) {
		Bitmap newImage = null;
		// Reads the file path of the row created in toCamera, since the camera result intent is
		// not used for the location.
		Cursor cursor = this.getContentResolver().query(photoUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor.moveToFirst()) {
			// The file path of the row created in toCamera.
			path = cursor.getString(0);
			L.logi("path--->", path);
		}
		cursor.close();
		System.gc();
		if (!InputUtil.isEmpty(path)) {
			BitmapFactory.Options newOpts = new BitmapFactory.Options();
			// RGB_565 stores 2 bytes per pixel instead of 4, halving decode memory; camera photos
			// have no alpha to lose.
			newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
			newOpts.inPurgeable = true;
			newOpts.inInputShareable = true;
			// Makes the first camera decode use sample size 2, i.e. half the width and height and
			// a quarter of the pixels.
			pickScale = 1;
			
			FileInputStream fis;
			try {
				fis = new FileInputStream(path);
				newImage = decodeIncreasableOpt(fis, newOpts);
				fis.close();
			} catch (FileNotFoundException e) {
				L.logi("FileNotFoundException");
			} catch (Exception e) {
				L.logi("Exception");
			}
			// 更新图片
			updateImageView(newImage);
		}
	}

	
	private void imageFromGallery(int resultCode, Intent data) {

		// 暂时设为空
		Bitmap newImage = null;
		// The gallery returns a content URI; its DATA column is queried to get a file path that
		// FileInputStream can open.
		Uri uri = data.getData();
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = this.getContentResolver().query(uri, proj, null, null, null);
		// 将光标移至开头 ，这个很重要，不小心很容易引起越界
		cursor.moveToFirst();
		// 获得图片路径所在列的索引值
		int column_index = cursor.getColumnIndex(proj[0]);
		// 最后根据索引值获取图片路径
		path = column_index < 0 ? null : cursor.getString(column_index);
		cursor.close();
		if (!InputUtil.isEmpty(path)) {
			// 建立一个用于短暂处理图片的Opt
			BitmapFactory.Options newOpts = new BitmapFactory.Options();
			newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
			newOpts.inPurgeable = true;
			newOpts.inInputShareable = true;
			
			FileInputStream fis;
			try {
				fis = new FileInputStream(path);
				newImage = decodeIncreasableOpt(fis, newOpts);
				fis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// 更新图片
			updateImageView(newImage);
		}
	}
	
	/**
	 * 解码图片，内存不足时增大采样率后重试
	 */
	private final Bitmap decodeIncreasableOpt(FileInputStream fis, BitmapFactory.Options newOpts) {
		Bitmap newImage = null;
		// modify scale
		newOpts.inSampleSize = ++pickScale;
		// save memory
		System.gc();
		try {
			newImage = BitmapFactory.decodeStream(fis, null, newOpts);
		} catch (OutOfMemoryError e) {
			L.logi("out of memory");
			try {
				// The failed decode consumed part of the stream; the retry reads the file again.
				fis.getChannel().position(0);
				newImage = decodeIncreasableOpt(fis, newOpts);
			} catch (IOException io) {
				L.logi("IOException");
			}
		} catch (Exception e) {
			L.logi("other Exception");
		}
		return newImage;
	}
	
	/** 选择图片后 更新界面 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.logi("requestCode", requestCode);
		L.logi("resultCode", resultCode);
		// Any result other than RESULT_OK is treated as a cancel.
		if (resultCode == RESULT_OK) {
			// 表示已经取得了数据
			onResulting = true;
			switch (requestCode) {
			case 1:
				// Resets the sample size so a gallery image is first decoded at full size.
				pickScale = 0;
				imageFromGallery(resultCode, data);
				break;
			case 2:
				imageFromCamera(resultCode, data);
				break;
			}
		} else {
			// On a cancelled camera capture, deletes the empty image row inserted by toCamera,
			// then closes this screen for both sources.
			if (requestCode == 2 && photoUri != null) {
				getContentResolver().delete(photoUri, null, null);
			}
			// 在相机或者相册的关闭时再用退出的动画
			Activitys.animFinish(this);
		}
	}
}
