/*
 * Stores downloaded images on external storage and reads them back, naming each file by the
 * MD5Util.md5 of its URL so every method finds the same file for the same URL. Writers either
 * compress a Bitmap to PNG or copy a connection's stream byte for byte; readers return raw bytes
 * or a decoded Bitmap, and null when no file exists. mkImageDir should run first, since the write
 * methods create files but never the directory. The save and read methods lock on the class;
 * isFileCached and clearImageFiles do not.
 */
package com.torteria.daijia.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torteria.daijia.util.MD5Util;
import com.torteria.daijia.util.SDUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.util.ByteArrayBuffer;

/**
 * 把图片保存到SD卡或读取
 */
public class ImageSDUtils {

	/**
	 * 判断SD卡是否存在，并创建文件夹；SD卡可用时返回true
	 */
	public static final boolean mkImageDir(Context context) {
		boolean bFlag = false;
		if (SDUtil.isSDAvailable()) {
			File file = new File(SDUtil.getSDImagePath());
			if (!file.exists())
				file.mkdirs();
			// True whenever the SD card is available, even if mkdirs did not create the directory.
			bFlag = true;
		}
		return bFlag;
	}

	/**
	 * 将图片存入相应的文件夹
	 */
	public static synchronized void saveImage(String URL, Bitmap bitmap)
			throws IOException {
		// The hash is appended straight to SDUtil.getSDImagePath() with no separator added, the
		// same way in every method here.
		String name = MD5Util.md5(URL);
		saveBitmapData(SDUtil.getSDImagePath(), name, bitmap);
	}

	/**
	 * 将图片存入相应的文件夹
	 */
	public static synchronized void saveImage(String URL, HttpURLConnection conn)
			throws IOException {
		InputStream is = conn.getInputStream();
		String name = MD5Util.md5(URL);
		File file = new File(SDUtil.getSDImagePath() + name);
		if (!file.exists())
			file.createNewFile();
		FileOutputStream outStream = new FileOutputStream(file);
		byte[] buffer = new byte[1024];
		int len = 0;
		// Copies in 1024-byte chunks, so the image is saved exactly as the server sent it, with no
		// decoding.
		while ((len = is.read(buffer)) != -1)
			outStream.write(buffer, 0, len);
		if (is != null)
			is.close();
		if (outStream != null)
			outStream.close();
	}

	/**
	 * 读取图片数据
	 */
	public static final synchronized byte[] readImage(String url)
			throws IOException {
		String name = MD5Util.md5(url);
		return readData(SDUtil.getSDImagePath(), name);
	}

	/**
	 * 读取Bitmap
	 */
	public static final synchronized Bitmap readBitmap(String url)
			throws IOException {
		Bitmap bitmap = null;
		String name = MD5Util.md5(url);
		String paths = SDUtil.getSDImagePath() + name;
		File file = new File(paths);
		if (!file.exists())
			bitmap = null;
		else {
			InputStream inputstream = new FileInputStream(file);
			// decodeStream returns null for a file it cannot decode, so a null result can mean
			// either no file or unreadable data.
			bitmap = BitmapFactory.decodeStream(inputstream);
			if (inputstream != null)
				inputstream.close();
		}
		return bitmap;
	}

	/**
	 * 读取图片数据
	 */
	private static final byte[] readData(String path, String name)
			throws IOException {
		byte[] result = null;
		String paths = path + name;
		File file = new File(paths);
		if (file.exists()) {
			InputStream inputstream = new FileInputStream(file);
			// The buffer starts at 1024 bytes and grows as chunks are appended, so larger files
			// are read whole.
			ByteArrayBuffer buffer = new ByteArrayBuffer(1024);
			byte[] tmp = new byte[1024];
			int len = 0;
			while ((len = inputstream.read(tmp)) != -1)
				buffer.append(tmp, 0, len);
			inputstream.close();
			result = buffer.toByteArray();
		}
		return result;
	}

	/**
	 * 将Bitmap存入SDCard
	 */
	private static final void saveBitmapData(String path, String fileName,
			Bitmap bitmap) throws IOException {
		File file = new File(path + fileName);
		if (!file.exists())
			file.createNewFile();
		FileOutputStream outStream = new FileOutputStream(file);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		// A null bitmap still leaves a zero-length file, which isFileCached then reports as
		// cached.
		if (bitmap != null)
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		outStream.write(baos.toByteArray());
		outStream.close();
		baos.close();
	}

	/**
	 * 判断文件是否已缓存
	 */
	public static final boolean isFileCached(String url){
		String name = MD5Util.md5(url);
		String paths = SDUtil.getSDImagePath() + name;
		File file = new File(paths);
		return file.exists();
	}
	
	/**
	 * 删除所有文件
	 */
	private static final void deleteFiles(String path) throws IOException {
		File f = new File(path);
		if (f.exists()) {
			if (f.isDirectory()) {
				// An empty directory at path is itself removed; a non-empty one keeps the
				// directory and loses only its contents.
				if (f.listFiles().length == 0)
					f.delete();
				else {
					File[] delFile = f.listFiles();
					int i = f.listFiles().length;
					for (int j = 0; j < i; j++) {
						if (delFile[j].isDirectory())
							deleteFiles(delFile[j].getAbsolutePath());
						delFile[j].delete();
					}
				}
			}
		}
	}

	/**
	 * 清除缓存
	 */
	public static final void clearImageFiles() throws IOException {
		deleteFiles(SDUtil.getSDImagePath());
	}

}
