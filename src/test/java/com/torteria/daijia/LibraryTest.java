/*
 * Exercises the shared helpers directly, outside any screen: input and text checks, bitmap
 * resizing, hue shifting and merging, zipping, the in-memory and on-storage image caches, HTTP
 * fetches, and the map overlay's drawing. Most inputs are solid-colour bitmaps from filled, so
 * pixel checks only compare colours. Tests that touch storage mark external storage as mounted
 * before making the image directory, because the storage helpers depend on that state. Drivers,
 * photos and the update package come from the test server through AppTest's helpers and HttpProxy,
 * and one test starts its own local echo server.
 */
package com.torteria.daijia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Environment;
import android.view.View;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.sun.net.httpserver.HttpServer;
import com.torteria.daijia.cache.ImageCache;
import com.torteria.daijia.cache.ImageSDUtils;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.net.HttpUtils;
import com.torteria.daijia.util.BitmapUtil;
import com.torteria.daijia.util.CompressUtil;
import com.torteria.daijia.util.ITextUtil;
import com.torteria.daijia.util.InputUtil;
import com.torteria.daijia.util.MD5Util;
import com.torteria.daijia.util.MobileUtil;
import com.torteria.daijia.util.SDUtil;
import com.torteria.daijia.widget.IOverlay;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The public calls of util/, cache/ and widget/IOverlay, and the rules the screens rest on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest extends AppTest {

	/**
	 * Returns a new ARGB_8888 bitmap of the given size with every pixel set to one colour, so any
	 * pixel can be checked against that colour.
	 */
	private static Bitmap filled(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	@Test
	public void inputRules() {
		// These cases mark the accepted and refused numbers: 139, 150 and 185 prefixes pass, 154
		// and 181 fail, and a ten-digit number fails.
		assertTrue(InputUtil.isMobile("13912345678"));
		assertTrue(InputUtil.isMobile("15012345678"));
		assertFalse(InputUtil.isMobile("15412345678"));
		assertTrue(InputUtil.isMobile("18512345678"));
		assertFalse(InputUtil.isMobile("18112345678"));
		assertFalse(InputUtil.isMobile("1391234567"));
		assertTrue(InputUtil.isEmail("rider@example.com"));
		assertFalse(InputUtil.isEmail("rider.example.com"));
		assertFalse(InputUtil.isEmail(""));
		// hideName keeps the first character and appends a fixed title, so a two-character name
		// becomes its surname plus 师傅; an empty name stays empty.
		assertEquals("张师傅", InputUtil.hideName("张三"));
		assertEquals("", InputUtil.hideName(""));
		assertFalse(InputUtil.isPassWordLegal(""));
	}

	@Test
	public void textRules() throws Exception {
		// concatWith skips null and empty parts, so four parts with two blanks give two parts
		// joined by one separator; with no parts the result is empty.
		assertEquals("a-b", ITextUtil.concatWith("-", "a", null, "", "b"));
		assertEquals("", ITextUtil.concatWith("-"));
		// compress and unCompress round-trip mixed Chinese and ASCII text; compressing empty text
		// gives null, and uncompressing null gives an empty string rather than null.
		assertEquals("代驾 text", ITextUtil.unCompress(ITextUtil.compress("代驾 text")));
		assertNull(ITextUtil.compress(""));
		assertEquals("", ITextUtil.unCompress(null));
		// getIntFromString trims before parsing and answers -1 for text that is not a number, so
		// -1 also stands for failure.
		assertEquals(12, ITextUtil.getIntFromString(" 12 "));
		assertEquals(-1, ITextUtil.getIntFromString("x"));
		assertEquals(1.5f, ITextUtil.getFloatFromString("1.5"), 0);
		// The money check accepts 150 and refuses 120; the rate check refuses 0 and 100 and
		// accepts 99.5, so legal rates lie strictly between those bounds as far as these cases
		// show.
		assertTrue(ITextUtil.isMoneyInputLegal(150));
		assertFalse(ITextUtil.isMoneyInputLegal(120));
		assertFalse(ITextUtil.isRateInputLegal(0));
		assertTrue(ITextUtil.isRateInputLegal(99.5f));
		assertFalse(ITextUtil.isRateInputLegal(100));
		assertTrue(ITextUtil.containChinese("代驾"));
		assertFalse(ITextUtil.containChinese("daijia"));
	}

	@Test
	public void bitmapsResizeInTwoPassesShiftHueAndMerge() {
		// resizeIfBiggerThan scales both sides by one factor to fit the box: 2000x1000 into
		// 800x800 uses 800/2000 = 0.4, giving 800x400, and 1000x3000 uses 800/3000, giving a width
		// of 266.67 truncated to 266.
		Bitmap wide = BitmapUtil.resizeIfBiggerThan(filled(2000, 1000, Color.RED), 800, 800);
		assertEquals(800, wide.getWidth());
		assertEquals(400, wide.getHeight());
		Bitmap tall = BitmapUtil.resizeIfBiggerThan(filled(1000, 3000, Color.RED), 800, 800);
		assertEquals(266, tall.getWidth());
		assertEquals(800, tall.getHeight());
		// A 300x200 bitmap already fits 800x600 and keeps its size; resize then sets an exact
		// width of 120.
		Bitmap small = BitmapUtil.resizeIfBiggerThan(filled(300, 200, Color.RED), 800, 600);
		assertEquals(300, small.getWidth());
		assertEquals(120, BitmapUtil.resize(small, 120, 90).getWidth());

		Bitmap red = filled(2, 2, Color.RED);
		// Shifting hue by 120 degrees turns pure red into pure green, and the source pixel check
		// shows adjustHue returns a new bitmap and leaves its input unchanged.
		assertEquals(Color.GREEN, BitmapUtil.adjustHue(red, 120).getPixel(0, 0));
		assertEquals(Color.RED, red.getPixel(0, 0));

		Bitmap corner = filled(2, 2, Color.BLUE);
		// mergeBitmap draws the second bitmap over the first so it covers the bottom-right pixel
		// and leaves the top-left one; it recycles the overlay, so a caller must not use it
		// afterwards.
		Bitmap merged = BitmapUtil.mergeBitmap(filled(4, 4, Color.WHITE), corner);
		assertEquals(Color.WHITE, merged.getPixel(0, 0));
		assertEquals(Color.BLUE, merged.getPixel(3, 3));
		assertTrue(corner.isRecycled());
	}

	@Test
	public void zipFileZipsBesideTheSource() throws Exception {
		File src = new File(app.getCacheDir(), "paper.jpg");
		Files.write(src.toPath(), "身份证".getBytes(StandardCharsets.UTF_8));
		// The archive takes the source's name with .zip in place of its extension, in the same
		// directory, and holds one entry under the source's own name with identical bytes.
		File zip = CompressUtil.zipFile(src);
		assertEquals(new File(app.getCacheDir(), "paper.zip"), zip);
		try (ZipFile file = new ZipFile(zip)) {
			assertArrayEquals(Files.readAllBytes(src.toPath()), file.getInputStream(file.getEntry("paper.jpg")).readAllBytes());
		}
	}

	@Test
	public void imageCacheKeepsDeletesAndClears() {
		Bitmap bitmap = filled(2, 2, Color.RED);
		// The cache is keyed by URL and returns the same bitmap object; deleting an entry recycles
		// its bitmap, and deleting a key never added does not throw.
		ImageCache.add("http://a/1.png", bitmap);
		assertEquals(bitmap, ImageCache.get("http://a/1.png"));
		ImageCache.delete("http://a/1.png");
		assertTrue(bitmap.isRecycled());
		ImageCache.delete("http://a/never.png");
		assertNull(ImageCache.get("http://a/1.png"));
		ImageCache.add("http://a/2.png", filled(2, 2, Color.RED));
		// clear drops every entry, so later gets return null.
		ImageCache.clear();
		assertNull(ImageCache.get("http://a/2.png"));
	}

	@Test
	public void imagesAreSavedAndReadUnderTheirMd5Name() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.md5("abc"));
		// The image directory can only be made with external storage mounted, so the state is set
		// before mkImageDir.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(ImageSDUtils.mkImageDir(app));
		String url = "http://example.invalid/photo.png";
		// saveImage names the file with the MD5 of the URL under the image directory, which is how
		// isFileCached, readBitmap and readImage find it again; clearImageFiles removes it.
		ImageSDUtils.saveImage(url, filled(8, 6, Color.RED));
		assertTrue(new File(SDUtil.getSDImagePath() + MD5Util.md5(url)).exists());
		assertTrue(ImageSDUtils.isFileCached(url));
		assertEquals(8, ImageSDUtils.readBitmap(url).getWidth());
		assertTrue(ImageSDUtils.readImage(url).length > 0);
		ImageSDUtils.clearImageFiles();
		assertFalse(ImageSDUtils.isFileCached(url));
	}

	@Test
	public void bitmapHelpersDownloadADriversPhoto() throws Exception {
		File photo = new File(app.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			filled(40, 30, Color.GREEN).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		JSONObject driver = driverAt("李四", "13900000001", 39.91, 116.40);
		// Uploading a photo for the driver makes the nearby-driver listing carry an icon URL that
		// serves that photo from the test server.
		HttpProxy.upLoadAuth(driver.optString("uuid"), "", "", Collections.singletonMap("photo", photo.getPath()));
		String icon = HttpProxy.getNearbyDrivers(39.9, 116.4).optJSONArray("driverlist").optJSONObject(0).optString("icon");

		// getHttpBitmap decodes the download directly; getHttpBigBitmap, with storage mounted,
		// also stores the file in the image cache, so isFileCached turns true for the icon URL. A
		// malformed URL gives null rather than an exception.
		assertEquals(40, HttpUtils.getHttpBitmap(icon).getWidth());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ImageSDUtils.mkImageDir(app);
		assertEquals(30, HttpUtils.getHttpBigBitmap(icon).getHeight());
		assertTrue(ImageSDUtils.isFileCached(icon));
		assertNull(HttpUtils.getHttpBitmap("not a url"));
	}

	@Test
	public void getsReadTheBodyAsUtf8AndSendTheAccount() throws Exception {
		// runGet returns the body decoded as UTF-8, so the Chinese start of the update package's
		// body compares equal.
		assertTrue(HttpUtils.runGet(HttpProxy.getVer().optString("addr")).startsWith("SO代驾 更新包"));

		// Port 0 lets the system choose a free port; the handler echoes the request's decoded
		// query back as the body, so the assertion sees exactly the parameters HttpUtils.get sent.
		HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		echo.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().getQuery().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		echo.start();
		try {
			String url = "http://127.0.0.1:" + echo.getAddress().getPort() + "/login";
			// get sends the account as username and password query parameters, in that order, and
			// the Chinese user name survives the round trip.
			assertEquals("username=司机&password=secret", HttpUtils.get(url, "司机", "secret"));
		} finally {
			// Stopping in finally frees the port even when the assertion fails.
			echo.stop(0);
		}
	}

	@Test
	public void overlayDrawsItsMarkerAboveAndRightOfItsPoint() {
		// The map gets an exact 400x400 size and layout so its projection can turn a GeoPoint,
		// given in millionths of a degree, into pixels; it is centred on the point used below.
		MapView map = new MapView(Robolectric.buildActivity(android.app.Activity.class).setup().get(), null);
		map.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 400, 400);
		map.getController().animateTo(new GeoPoint(39900000, 116400000));
		IOverlay overlay = new IOverlay(app, map, "李四", 4f, true);
		Bitmap canvas = filled(400, 400, Color.WHITE);
		// Before initPoint the overlay has no point and draws nothing, so the map centre stays
		// white.
		overlay.draw(new Canvas(canvas), map, false);
		assertEquals(Color.WHITE, canvas.getPixel(200, 200));

		GeoPoint point = new GeoPoint(39900000, 116400000);
		Point pixels = map.getProjection().toPixels(point, null);
		overlay.initPoint(point);
		overlay.draw(new Canvas(canvas), map, false);
		// The marker bitmap is read by reflection and centred on the point; its coloured area
		// starts 33 pixels right of the bitmap's left edge, so left is the first coloured column.
		// That column is coloured two pixels above the point, the column before it is white, and
		// two pixels below the point is white, so the marker sits above the point. Channels are
		// compared within 2 to allow for rounding.
		int left = pixels.x - ((Bitmap) ReflectionHelpers.getField(overlay, "bitmap")).getWidth() / 2 + 33;
		assertEquals(0xC6, Color.red(canvas.getPixel(left, pixels.y - 2)), 2);
		assertEquals(0x28, Color.green(canvas.getPixel(left, pixels.y - 2)), 2);
		assertEquals(Color.WHITE, canvas.getPixel(left - 1, pixels.y - 2));
		assertEquals(Color.WHITE, canvas.getPixel(left, pixels.y + 2));

		// Panned, the map draws the marker at the point's new place.
		map.getController().animateTo(new GeoPoint(39850000, 116350000));
		// The marker must move by the same offset as the projected point and its old spot must be
		// white again, so the overlay projects its point on every draw.
		Point moved = map.getProjection().toPixels(point, null);
		Bitmap after = filled(400, 400, Color.WHITE);
		overlay.draw(new Canvas(after), map, false);
		assertEquals(0xC6, Color.red(after.getPixel(left + moved.x - pixels.x, moved.y - 2)), 2);
		assertEquals(Color.WHITE, after.getPixel(left, pixels.y - 2));
	}

	@Test
	public void requestsLeaveNoConnectionOpen() {
		File fds = new File("/proc/self/fd");
		// Counts the process's open file descriptors, a Linux-only listing, before and after 20
		// version requests; a leaked connection per request would add about 20, while fewer than
		// 10 new ones passes.
		int before = fds.list().length;
		for (int i = 0; i < 20; i++) {
			assertEquals(0, HttpProxy.getVer().optInt("status"));
		}
		assertTrue(fds.list().length < before + 10);
	}

	@Test
	public void phoneStateIsReadWhereNoNeighbouringCellIsGiven() {
		// Passes when tm returns without throwing on this emulated platform.
		MobileUtil.tm(app);
	}
}
