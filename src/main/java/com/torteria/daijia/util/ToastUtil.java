/*
 * Shows toasts centred on the screen, either with the caller's text at short or long duration, or
 * with a fixed network-error message at short duration.
 */
package com.torteria.daijia.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {

    public final static void showShortToast(Context context, CharSequence message) {
        // The application context is used so the toast holds no reference to the calling activity.
        Toast toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public final static void showLongToast(Context context, CharSequence message) {
        Toast toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public final static void showNetErrorToast(Context context) {
        Toast toast = Toast.makeText(context.getApplicationContext(), "网络异常，请检查网络！", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
