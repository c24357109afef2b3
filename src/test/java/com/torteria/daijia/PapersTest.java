/*
 * Takes a driver's identity papers from gallery pick to upload, and runs the background SOService
 * kinds that upload papers and download an update. Picking crosses three activities whose results
 * the test hands back by hand: DriverAuth starts DialogImagePick, its choice makes DriverAuth
 * start DriverCameraPreview for the paper's slot, and the preview opens a chooser, shows the
 * picked image and returns its file path. Gallery images are real PNG files behind rows in
 * Robolectric's MediaStore, so the paths returned and the bytes the server received can be
 * compared with them. Service tests record the uptime before onCreate so the three-minute stop can
 * be timed to the millisecond.
 */
package com.torteria.daijia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.torteria.daijia.activity.driver.DialogImagePick;
import com.torteria.daijia.activity.driver.DriverAuth;
import com.torteria.daijia.activity.driver.DriverCameraPreview;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.service.SOService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A driver's papers, and the background service (kind 101 runs in DriverDutyTest). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PapersTest extends AppTest {

	/** A PNG of the given size put in the gallery (Robolectric's MediaStore); returns its row. */
	private Uri galleryImage(String name, int width, int height) throws Exception {
		// The row is inserted first so the gallery assigns its file path; the bitmap is then
		// written to that path, creating any missing directories.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		Uri row = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		file(row).getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file(row))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return row;
	}

	/** The file behind a gallery row, as the gallery lists it under "_data". */
	private File file(Uri row) {
		// Reads only the _data column; try-with-resources closes the cursor once the path is
		// taken.
		try (Cursor cursor = app.getContentResolver().query(row, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
			cursor.moveToFirst();
			return new File(cursor.getString(0));
		}
	}

	private DriverAuth openAuth() {
		Intent intent = new Intent(app, DriverAuth.class).putExtra("FIRST_REG", false);
		return Robolectric.buildActivity(DriverAuth.class, intent).setup().get();
	}

	/** Clicks a paper's slot, picks "gallery", and picks the row there; returns the preview shown. */
	private DriverCameraPreview pickFromGallery(DriverAuth auth, int slot, int which, Uri row) {
		// The slot opens DialogImagePick for result with request code 200; its gallery button
		// returns OK with MODE_IMAGE_SELECT 1, delivered back by hand.
		auth.findViewById(slot).performClick();
		IntentForResult pick = shadowOf(auth).getNextStartedActivityForResult();
		assertEquals(DialogImagePick.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(200, pick.requestCode);
		DialogImagePick dialog = Robolectric.buildActivity(DialogImagePick.class, pick.intent).setup().get();
		dialog.findViewById(R.id.popup_pick).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals(1, shadowOf(dialog).getResultIntent().getIntExtra("MODE_IMAGE_SELECT", 0));
		shadowOf(auth).receiveResult(pick.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

		// That result makes DriverAuth open the preview with the slot's number as both request
		// code and AUTH_WHICH, and AUTH_MODE 1; the preview at once opens a chooser with request
		// code 1, answered here with the gallery row.
		IntentForResult preview = shadowOf(auth).getNextStartedActivityForResult();
		assertEquals(DriverCameraPreview.class.getName(), preview.intent.getComponent().getClassName());
		assertEquals(which, preview.requestCode);
		assertEquals(which, preview.intent.getIntExtra("AUTH_WHICH", 0));
		assertEquals(1, preview.intent.getIntExtra("AUTH_MODE", 0));
		DriverCameraPreview dcp = Robolectric.buildActivity(DriverCameraPreview.class, preview.intent).setup().get();
		IntentForResult chooser = shadowOf(dcp).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		assertEquals(1, chooser.requestCode);
		shadowOf(dcp).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(row));

		// Saving returns OK, and its result intent is handed to DriverAuth as the answer to the
		// slot's request.
		dcp.findViewById(R.id.dcp_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(dcp).getResultCode());
		shadowOf(auth).receiveResult(preview.intent, Activity.RESULT_OK, shadowOf(dcp).getResultIntent());
		return dcp;
	}

	private static Bitmap shown(DriverCameraPreview dcp) {
		// The bitmap shown in the preview's ImageView, for size checks.
		return ((BitmapDrawable) ((ImageView) dcp.findViewById(R.id.dcp_preview)).getDrawable()).getBitmap();
	}

	@Test
	public void aPickedPhotoIsPreviewedMarkedAndUploadedWithTheTexts() throws Exception {
		String uuid = loginDriver("张三", "13912345678", "secret").optString("uuid");
		DriverAuth auth = openAuth();
		Uri row = galleryImage("photo.png", 640, 480);
		String path = file(row).getPath();

		// da_photo is slot 5. A 640x480 photo is previewed at 320x240, half each side, and the
		// result carries the gallery file's own path.
		DriverCameraPreview dcp = pickFromGallery(auth, R.id.da_photo, 5, row);
		assertEquals(320, shown(dcp).getWidth());
		assertEquals(240, shown(dcp).getHeight());
		assertEquals(path, shadowOf(dcp).getResultIntent().getStringExtra("IMAGE_PATH"));
		// Once a paper is chosen its slot's shortcut mark becomes visible with the arrow_up
		// background.
		ImageView mark = (ImageView) auth.findViewById(R.id.da_photo_shortcut);
		assertEquals(View.VISIBLE, mark.getVisibility());
		assertEquals(R.drawable.arrow_up, shadowOf(mark.getBackground()).getCreatedFromResId());

		((EditText) auth.findViewById(R.id.da_idcard_et)).setText("110101199001011234");
		((EditText) auth.findViewById(R.id.da_license_et)).setText("L1234567");
		// Sending shows a progress dialog until the toast; then the screen finishes, the server
		// holds the photo's exact bytes, DRIVERPHOTO in driver_info is 2, and a fresh log in
		// returns both typed numbers.
		auth.findViewById(R.id.da_auth).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		idleUntilToast("您的认证资料将在24小时内审核完毕");
		assertFalse(progress.isShowing());
		assertTrue(auth.isFinishing());
		assertArrayEquals(Files.readAllBytes(new File(path).toPath()), server.uploaded(uuid, "photo"));
		assertEquals(2, Keeper.getInt(app, "DRIVERPHOTO", 0, "driver_info"));
		JSONObject driver = HttpProxy.driverLogin("13912345678", "secret");
		assertEquals("110101199001011234", driver.optString("idcard"));
		assertEquals("L1234567", driver.optString("license"));
	}

	@Test
	public void nothingFilledSendsNothingAndALargePaperIsPreviewedWithin800x600() throws Exception {
		loginDriver("张三", "13912345678", "secret");
		DriverAuth auth = openAuth();
		// With no text and no paper the send stops at a toast, before any progress dialog.
		auth.findViewById(R.id.da_auth).performClick();
		assertEquals("至少完善一项认证资料", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		// da_idcard_p is slot 1; a 1600x1200 image is previewed at 800x600, half each side.
		DriverCameraPreview dcp = pickFromGallery(auth, R.id.da_idcard_p, 1, galleryImage("idcard.png", 1600, 1200));
		assertEquals(800, shown(dcp).getWidth());
		assertEquals(600, shown(dcp).getHeight());
		assertEquals(View.VISIBLE, auth.findViewById(R.id.da_idcard_p_shortcut).getVisibility());
	}

	/** A gallery app that hands out names but no file paths. */
	public static class NamesOnly extends ContentProvider {
		/**
		 * Its query always returns one row with only a display-name column, so no file path can be
		 * read from it.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DISPLAY_NAME});
			cursor.addRow(new Object[] {"photo.png"});
			return cursor;
		}
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void aPreviewOutlivesItsScreenAndAnUploadItsDialog() throws Exception {
		Uri row = galleryImage("idcard.png", 1600, 1200);
		Intent intent = new Intent(app, DriverCameraPreview.class).putExtra("AUTH_WHICH", 1).putExtra("AUTH_MODE", 1);
		// The preview is built and answered with a gallery row before being recreated.
		ActivityController<DriverCameraPreview> preview = Robolectric.buildActivity(DriverCameraPreview.class, intent).setup();
		IntentForResult chooser = shadowOf(preview.get()).getNextStartedActivityForResult();
		shadowOf(preview.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(row));
		// Recreated, as on rotation: the chosen paper stays and no chooser opens again.
		DriverCameraPreview dcp = preview.recreate().get();
		// No new chooser starts and the image is still shown 800 wide, so the choice outlives the
		// recreation.
		assertNull(shadowOf(dcp).getNextStartedActivityForResult());
		assertEquals(800, shown(dcp).getWidth());
		dcp.findViewById(R.id.dcp_save).performClick();
		assertEquals(file(row).getPath(), shadowOf(dcp).getResultIntent().getStringExtra("IMAGE_PATH"));

		// An app without file paths gives no paper to save, and no crash.
		Robolectric.buildContentProvider(NamesOnly.class).create("names");
		dcp = Robolectric.buildActivity(DriverCameraPreview.class, intent).setup().get();
		chooser = shadowOf(dcp).getNextStartedActivityForResult();
		shadowOf(dcp).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://names/1")));
		dcp.findViewById(R.id.dcp_save).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dcp).getResultCode());

		// The screen goes while its upload runs: the upload's dialog goes with it.
		loginDriver("张三", "13912345678", "secret");
		ActivityController<DriverAuth> auth = Robolectric.buildActivity(DriverAuth.class).setup();
		((EditText) auth.get().findViewById(R.id.da_idcard_et)).setText("110101199001011234");
		// The click starts the upload while the server is held, so it is still running when the
		// screen is destroyed, and its progress dialog must be dismissed with the screen.
		synchronized (server) {
			auth.get().findViewById(R.id.da_auth).performClick();
			ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
			auth.pause().stop().destroy();
			assertFalse(progress.isShowing());
		}
		// Once the lock is released the pending upload finishes against a destroyed screen, which
		// must not throw.
		idleTasks();
	}

	/**
	 * Uptime taken just before the service's onCreate, set by start and read by
	 * stopsAfterThreeMinutes.
	 */
	private long created;

	private SOService start(Intent intent) {
		created = SystemClock.uptimeMillis();
		// Creates the service and delivers one start command with start id 1.
		return Robolectric.buildService(SOService.class, intent).create().startCommand(0, 1).get();
	}

	/** Its handler looks 3 minutes after onCreate, and stops the service when nothing is left. */
	private void stopsAfterThreeMinutes(SOService service) {
		// The service's own looper is read by reflection. Idling to one millisecond before created
		// plus 180000 ms leaves it running and one more stops it: created at 1000 with uptime now
		// 1500 idles 179499 ms to 180999, then 1 ms to 181000.
		ShadowLooper looper = shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper"));
		looper.idleFor(Duration.ofMillis(created + 3 * 60 * 1000 - 1 - SystemClock.uptimeMillis()));
		assertFalse(shadowOf(service).isStoppedBySelf());
		looper.idleFor(Duration.ofMillis(1));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void kind100UploadsThePapersNamedInItsExtras() throws Exception {
		String uuid = loginDriver("张三", "13912345678", "secret").optString("uuid");
		File idcardp = file(galleryImage("idcardp.png", 64, 48)), photo = file(galleryImage("photo.png", 32, 24));
		// Kind 100 takes the uuid, the two texts and one path extra per paper; only papers named
		// in the extras are uploaded, so the server has nothing for idcardn.
		start(new Intent(app, SOService.class).putExtra("SERVICE_KIND", 100).putExtra("uuid", uuid)
				.putExtra("idcard", "110101199001011234").putExtra("license", "L1234567")
				.putExtra("idcardp", idcardp.getPath()).putExtra("photo", photo.getPath()));
		idleUntilToast("SO代驾认证资料上传成功");
		assertArrayEquals(Files.readAllBytes(idcardp.toPath()), server.uploaded(uuid, "idcardp"));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), server.uploaded(uuid, "photo"));
		assertNull(server.uploaded(uuid, "idcardn"));
		// The licence text is stored with the driver, as a fresh log in shows.
		assertEquals("L1234567", HttpProxy.driverLogin("13912345678", "secret").optString("license"));
	}

	@Test
	public void aRestartWithNoIntentStopsTheService() {
		SOService service = Robolectric.buildService(SOService.class).create().get();
		// A null intent makes the service stop itself at once.
		service.onStartCommand(null, 0, 1);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void kind102DownloadsTheUpdateAndOpensIt() throws Exception {
		// Kind 102 saves to external storage, so storage is marked mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String addr = HttpProxy.getVer().optString("addr");
		SOService service = start(new Intent(app, SOService.class).putExtra("SERVICE_KIND", 102).putExtra("ADDR_VERSION", addr));
		Intent[] view = new Intent[1];
		// The download runs in the background, so the test idles until an activity starts; a
		// one-element array holds it because the lambda cannot assign a local.
		idleUntil(() -> (view[0] = shadowOf(app).getNextStartedActivity()) != null);
		// The update is saved as updata.apk at the external storage root and opened with
		// ACTION_VIEW, the package-archive MIME type and a file URI; its bytes must equal those
		// served at the update address.
		File apk = new File(Environment.getExternalStorageDirectory(), "updata.apk");
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		assertEquals("application/vnd.android.package-archive", view[0].getType());
		assertEquals(Uri.fromFile(apk), view[0].getData());
		try (InputStream in = new URL(addr).openStream()) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(apk.toPath()));
		}
		// After the download the service still stops itself exactly three minutes after onCreate.
		stopsAfterThreeMinutes(service);
	}
}
