/*
 * Exercises driver registration, login and password recovery against the test server through the
 * real screens. Toasts checked with assertEquals are raised at once by local checks, while
 * idleUntilToast waits for those raised after a background request.
 */
package com.torteria.daijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torteria.daijia.activity.driver.DriverAuth;
import com.torteria.daijia.activity.driver.DriverLogin;
import com.torteria.daijia.activity.driver.DriverMain;
import com.torteria.daijia.activity.driver.DriverRegister;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.net.HttpProxy;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A driver registers and logs in. */
public class DriverAccountTest extends AppTest {

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String field(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Fills every field, with driving years always 5, then clicks register.
	 */
	private static void submit(DriverRegister register, String name, String phone, String p1, String p2) {
		type(register, R.id.dr_name, name);
		type(register, R.id.dr_phone, phone);
		type(register, R.id.dr_year, "5");
		type(register, R.id.dr_passwd1, p1);
		type(register, R.id.dr_passwd2, p2);
		register.findViewById(R.id.dr_reg).performClick();
	}

	@Test
	public void registerChecksTheFormInOrderThenRegistersAndOpensAuth() {
		DriverRegister register = Robolectric.buildActivity(DriverRegister.class).setup().get();
		// An empty name is reported first, even though the passwords differ and the phone is
		// invalid.
		submit(register, "", "1", "a", "b");
		assertEquals("姓名输入不正确！", ShadowToast.getTextOfLatestToast());
		// With a name, mismatched passwords come next, and the second password field is cleared.
		submit(register, "张三", "1", "a", "b");
		assertEquals("两次密码输入不一致！", ShadowToast.getTextOfLatestToast());
		assertEquals("", field(register, R.id.dr_passwd2));
		// Equal empty passwords pass the match check and fail the empty check.
		submit(register, "张三", "1", "", "");
		assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
		// Only then is the phone checked; "1" is rejected and the phone field cleared.
		submit(register, "张三", "1", "secret", "secret");
		assertEquals("手机号码输入格式有误", ShadowToast.getTextOfLatestToast());
		assertEquals("", field(register, R.id.dr_phone));

		submit(register, "张三", "13912345678", "secret", "secret");
		// A valid form registers, stores the credentials and marks the driver logged in, opening
		// DriverAuth with FIRST_REG true; the server then accepts the same login.
		Intent auth = waitStarted(DriverAuth.class);
		assertTrue(auth.getBooleanExtra("FIRST_REG", false));
		assertEquals("13912345678", Keeper.getString(app, "DRIVERPHONE", "driver_info"));
		assertEquals("secret", Keeper.getString(app, "DRIVERPASSWD", "driver_info"));
		assertTrue(Keeper.getBoolean(app, "IS_DRIVER_LOGINED", false, "driver_info"));
		assertEquals(0, HttpProxy.driverLogin("13912345678", "secret").optInt("status"));

		DriverRegister again = Robolectric.buildActivity(DriverRegister.class).setup().get();
		// The same phone again is refused by the server, so its toast comes only after the
		// request.
		submit(again, "李四", "13912345678", "other", "other");
		idleUntilToast("您的号码已经注册，请直接点右上角登陆进入！");
	}

	@Test
	public void loginByIdCardStoresTheDriverAndRemembersAutoLogin() {
		JSONObject reg = HttpProxy.driverReg("13912345678", "secret", "张三", "北京", "5");
		// Uploading the auth with an ID number lets that number log in in place of the phone.
		HttpProxy.upLoadAuth(reg.optString("uuid"), "110101199001011234", "", new HashMap<String, String>());
		DriverLogin login = Robolectric.buildActivity(DriverLogin.class).setup().get();
		type(login, R.id.d_phone, "110101199001011234");
		type(login, R.id.d_passwd, "wrong");
		login.findViewById(R.id.d_login).performClick();
		idleUntilToast("帐号或密码输入错误");

		// Second try with the right password, with auto-login checked.
		type(login, R.id.d_passwd, "secret");
		((CheckBox) login.findViewById(R.id.box_auto_login)).setChecked(true);
		login.findViewById(R.id.d_login).performClick();
		waitStarted(DriverMain.class);
		// The stored phone is the registered one, not the ID number typed in.
		assertEquals(reg.optString("uuid"), Keeper.getString(app, "uuid", "driver_info"));
		assertEquals("13912345678", Keeper.getString(app, "DRIVERPHONE", "driver_info"));
		assertTrue(Keeper.getBoolean(app, "DRIVER_LOG_AUTO", false, "driver_info"));

		DriverLogin next = Robolectric.buildActivity(DriverLogin.class).setup().get();
		// A new login screen comes filled with the saved phone and password.
		assertEquals("13912345678", field(next, R.id.d_phone));
		assertEquals("secret", field(next, R.id.d_passwd));
	}

	@Test
	public void forgottenPasswordAnswersSentOrNotRegistered() {
		HttpProxy.driverReg("13912345678", "secret", "张三", "北京", "5");
		DriverLogin login = Robolectric.buildActivity(DriverLogin.class).setup().get();
		login.findViewById(R.id.titlebar_btn_r).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText("13912345678");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		idleUntilToast("您的密码短信已发送");

		// The second round types into the same dialog object, so the button reuses it.
		login.findViewById(R.id.titlebar_btn_r).performClick();
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText("13700000000");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// An unregistered number gets its own toast.
		idleUntilToast("该手机号码尚未注册");
	}
}
