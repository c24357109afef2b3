/*
 * Lets a driver submit identity verification material (an ID card number, a license number and up
 * to five photos: ID card front and back, license front and back, and a personal photo), then
 * uploads it and goes to the driver main screen or closes. Tapping a photo slot records that slot
 * in which and opens an image-source picker, then a camera or gallery screen, and the returned
 * file path lands in imagePath under the slot's key. Per-item review statuses are read from the
 * "driver_info" store through Keeper and shown as small badge icons. UpLoadAuthTask sends
 * everything, writes the server's new statuses back to that store and refreshes the badges.
 * Leaving while the stored DRIVERAUTHED value is 0 and no upload is running shows a reminder
 * dialog instead of closing.
 */
package com.torteria.daijia.activity.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torteria.daijia.R;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.net.CustomMultiPartEntity;
import com.torteria.daijia.net.HttpProxy;
import com.torteria.daijia.util.InputUtil;
import com.torteria.daijia.util.L;
import com.torteria.daijia.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * 0：未认证 1：已认证 3：失败 2：认证中
 */
public class DriverAuth extends Activity {

    /**
     * True when the launching intent carried FIRST_REG, and read again on every onStart. It skips
     * the input checks on submit and sends every exit to DriverMain instead of just finishing.
     */
    private boolean firstReg = false;

    /**
     * Driver id read from the "driver_info" store and sent with the upload.
     */
    private String uuid;

    private View border1;
    private View border2;
    private View border3;
    private View border4;
    private EditText idcardET;
    private EditText licenseET;
    private View idcardP;
    private View idcardN;
    private View licenseP;
    private View licenseN;
    private View photo;
    private ImageView idcardpShort;
    private ImageView idcardnShort;
    private ImageView licensepShort;
    private ImageView licensenShort;
    private ImageView photoShort;

    private Button auth;

    private String idcard;
    private String license;

    /**
     * Picked image files keyed by slot name ("idcardp", "idcardn", "licensep", "licensen",
     * "photo"). A second pick for the same slot replaces the first path, and the upload task
     * receives this same map object.
     */
    private Map<String, String> imagePath = new HashMap<String, String>();

    /**
     * Slot being picked, 1 to 5 in layout order. It travels through the picker to the camera
     * screen and comes back as the request code of that screen's result.
     */
    private int which;
    /**
     * Each on* flag turns true once its slot has a locally picked image. Later onStart passes then
     * keep that slot's upload arrow instead of redrawing the stored review status.
     */
    private boolean onidp = false;
    private boolean onidn = false;
    private boolean onlip = false;
    private boolean onlin = false;
    private boolean onpho = false;

    /**
     * Id passed to showDialog for the managed reminder dialog built in onCreateDialog.
     */
    private static final int FIRST_QUIT = 1;

    /**
     * Set when an upload starts. While it is true, back and the title button skip the reminder
     * dialog.
     */
    private boolean onAuthing = false;
    /**
     * Records, for a first registration, whether the driver submitted nothing at all.
     * onPostExecute uses it to pick the success message.
     */
    private boolean noneAuthFile = false;
    /** The upload's progress dialog, dismissed with this window in onDestroy. */
    private ProgressDialog authDialog;

    /**
     * Builds views and listeners once. Stored values are loaded in onStart instead, so they are
     * re-read each time the screen becomes visible again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.driver_auth);
        this.initViews();
        this.initTitle();
        this.setModeBoth();
        L.logi("oncreate");
    }

    /**
     * Runs on first show and whenever the screen becomes visible again after being stopped,
     * re-reading the FIRST_REG flag, the uuid, the stored badges and the stored numbers.
     * initEditShort writes a stored non-empty number back into its field, replacing whatever was
     * typed there.
     */
    @Override
    protected void onStart() {
        super.onStart();
        firstReg = getIntent().getBooleanExtra("FIRST_REG", false);
        uuid = Keeper.getString(getApplicationContext(), "uuid", "driver_info");
        this.initImageShort();
        this.initEditShort();

    }

    /**
     * Pairs with onPause so the Umeng analytics SDK can time this screen's session.
     */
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
    protected void onStop() {
        super.onStop();
    }

    /**
     * Dismisses a running upload's dialog so it is not left attached to a window that is going
     * away.
     */
    @Override
    protected void onDestroy() {
        if (authDialog != null) {
            authDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Title back button. While no upload is running and the stored DRIVERAUTHED value is 0, it
     * shows the reminder dialog. Otherwise a first registration clears DRIVER_FIRST_LOG and goes
     * to DriverMain, and any other entry just finishes.
     */
    private final void initTitle() {
        TextView text = (TextView) this.findViewById(R.id.titlebar_text);
        text.setText(R.string.driver_auth);

        Button left = (Button) this.findViewById(R.id.titlebar_btn_l);
        left.setVisibility(View.VISIBLE);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断是否未认证直接退出
                if (!onAuthing && Keeper.getInt(getApplicationContext(), "DRIVERAUTHED", 0, "driver_info") == 0) {
                    DriverAuth.this.showDialog(FIRST_QUIT);
                } else {
                    if (firstReg) {
                        //第一次注册进入时点后退，跳转至驾驶员主界面
                        Keeper.putBoolean(getApplicationContext(), "DRIVER_FIRST_LOG", false, "driver_info");
                        Activitys.animToActivityFinish(DriverAuth.this, DriverMain.class);
                    } else {
                        Activitys.animFinish(DriverAuth.this);
                    }
                }
            }
        });
    }

    /**
     * Looks up every view and wires the five photo slots and the submit button. Each slot listener
     * only records its number in which before opening the picker.
     */
    private final void initViews() {
        this.border1 = this.findViewById(R.id.da_border_1);
        this.border2 = this.findViewById(R.id.da_border_2);
        this.border3 = this.findViewById(R.id.da_border_3);
        this.border4 = this.findViewById(R.id.da_border_4);
        this.idcardET = (EditText) this.findViewById(R.id.da_idcard_et);
        this.licenseET = (EditText) this.findViewById(R.id.da_license_et);
        this.idcardP = this.findViewById(R.id.da_idcard_p);
        this.idcardN = this.findViewById(R.id.da_idcard_n);
        this.licenseP = this.findViewById(R.id.da_license_p);
        this.licenseN = this.findViewById(R.id.da_license_n);
        this.photo = this.findViewById(R.id.da_photo);

        this.idcardpShort = (ImageView) this.findViewById(R.id.da_idcard_p_shortcut);
        this.idcardnShort = (ImageView) this.findViewById(R.id.da_idcard_n_shortcut);
        this.licensepShort = (ImageView) this.findViewById(R.id.da_license_p_shortcut);
        this.licensenShort = (ImageView) this.findViewById(R.id.da_license_n_shortcut);
        this.photoShort = (ImageView) this.findViewById(R.id.da_photo_shortcut);

        this.auth = (Button) this.findViewById(R.id.da_auth);

        this.idcardP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                which = 1;
                DriverAuth.this.toPopup();
            }
        });
        this.idcardN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                which = 2;
                DriverAuth.this.toPopup();
            }
        });
        this.licenseP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                which = 3;
                DriverAuth.this.toPopup();
            }
        });
        this.licenseN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                which = 4;
                DriverAuth.this.toPopup();
            }
        });
        this.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                which = 5;
                DriverAuth.this.toPopup();
            }
        });

        // On a first registration nothing is validated and the upload always starts, even with
        // every field empty. Otherwise at least one number or one image is required, and any
        // non-empty number must pass its format check; the first failing check shows a toast and
        // focuses its field. Example: an empty ID number, a malformed license and one picked photo
        // stop at the license check, and nothing is sent.
        this.auth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idcard = idcardET.getText().toString();
                license = licenseET.getText().toString();
                if (firstReg) {
                    if (InputUtil.isEmpty(idcard) && InputUtil.isEmpty(license) && imagePath.isEmpty()) {
                        noneAuthFile = true;
                    } else {
                        noneAuthFile = false;
                    }
                    new UpLoadAuthTask(DriverAuth.this, uuid, idcard, license, imagePath).execute();
                } else {
                    if (InputUtil.isEmpty(idcard) && InputUtil.isEmpty(license) && imagePath.isEmpty()) {
                        ToastUtil.showShortToast(getApplicationContext(), "至少完善一项认证资料");
                    } else if (!InputUtil.isEmpty(idcard) && !InputUtil.isIdCardLegal(idcard)) {
                        ToastUtil.showShortToast(getApplicationContext(), "身份证输入格式不正确");
                        idcardET.requestFocus();
                    } else if (!InputUtil.isEmpty(license) && !InputUtil.isLicenseLegal(license)) {
                        ToastUtil.showShortToast(getApplicationContext(), "驾驶执照输入格式不正确");
                        licenseET.requestFocus();
                    } else {
                        new UpLoadAuthTask(DriverAuth.this, uuid, idcard, license, imagePath).execute();
                    }
                }
            }
        });
    }

    /**
     * 判断是否保存某信息
     */
    private final void initEditShort() {
        // onPostExecute stores these two keys only when the server reports that number's status as
        // 1.
        String idcard = Keeper.getString(getApplicationContext(), "DRIVERIDCARD", "driver_info");
        String license = Keeper.getString(getApplicationContext(), "DRIVERLICENSE", "driver_info");
        if (!InputUtil.isEmpty(idcard)) {
            this.idcardET.setText(idcard);
        }
        if (!InputUtil.isEmpty(license)) {
            this.licenseET.setText(license);
        }
    }

    /**
     * Draws each slot's badge from its stored status, which defaults to 0 and so hides the badge.
     * Any slot whose on* flag marks a freshly picked image is skipped.
     */
    private final void initImageShort() {
        if (!onidp) {
            this.setImageStatus(this.idcardpShort, Keeper.getInt(getApplicationContext(), "DRIVERIDCARDP", 0, "driver_info"));
        }
        if (!onidn) {
            this.setImageStatus(this.idcardnShort, Keeper.getInt(getApplicationContext(), "DRIVERIDCARDN", 0, "driver_info"));
        }
        if (!onlip) {
            this.setImageStatus(this.licensepShort, Keeper.getInt(getApplicationContext(), "DRIVERLICENSEP", 0, "driver_info"));
        }
        if (!onlin) {
            this.setImageStatus(this.licensenShort, Keeper.getInt(getApplicationContext(), "DRIVERLICENSEN", 0, "driver_info"));
        }
        if (!onpho) {
            this.setImageStatus(this.photoShort, Keeper.getInt(getApplicationContext(), "DRIVERPHOTO", 0, "driver_info"));
        }
    }

    /**
     * 同时显示身份证、驾驶执照正反面
     */
    private final void setModeBoth() {
        this.idcardP.setVisibility(View.VISIBLE);
        this.idcardN.setVisibility(View.VISIBLE);
        this.licenseP.setVisibility(View.VISIBLE);
        this.licenseN.setVisibility(View.VISIBLE);

        this.border1.setVisibility(View.VISIBLE);
        this.border2.setVisibility(View.VISIBLE);
        this.border3.setVisibility(View.VISIBLE);
        this.border4.setVisibility(View.VISIBLE);
        this.idcardET.setVisibility(View.VISIBLE);
        this.licenseET.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the camera or gallery screen with the slot and the chosen mode. The slot number
     * doubles as the request code, so onActivityResult can tell which slot the returned path
     * belongs to.
     */
    private final void toImage(int mode) {
        Intent i = new Intent(this, DriverCameraPreview.class);
        i.putExtra("AUTH_WHICH", which);
        i.putExtra("AUTH_MODE", mode);
        startActivityForResult(i, which);
        Activitys.Anims.activityIn(this);
    }

    /**
     * Request code 200 marks the picker's result and cannot clash with slot codes 1 to 5.
     */
    private final void toPopup() {
        Intent i = new Intent(this, DialogImagePick.class);
        this.startActivityForResult(i, 200);
    }

    /**
     * Acts on the back key's key-down only, choosing between the reminder dialog, DriverMain and
     * finishing by the same tests as the title button. The event is still passed to the superclass
     * afterwards.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
                if (!onAuthing && Keeper.getInt(getApplicationContext(), "DRIVERAUTHED", 0, "driver_info") == 0) {
                    this.showDialog(FIRST_QUIT);
                } else {
                    if (firstReg) {
                        Activitys.animToActivityFinish(DriverAuth.this, DriverMain.class);
                    } else {
                        Activitys.animFinish(DriverAuth.this);
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Maps a status to a badge: 1 ok, 2 under review, 3 failed, and 5 a locally picked image
     * waiting to upload. A 0 or any other value hides the badge.
     */
    private final void setImageStatus(ImageView image, int status) {
        switch (status) {
            case 1:
                image.setBackgroundResource(R.drawable.ok);
                image.setVisibility(View.VISIBLE);
                break;
            case 2:
                image.setBackgroundResource(R.drawable.authing);
                image.setVisibility(View.VISIBLE);
                break;
            case 3:
                image.setBackgroundResource(R.drawable.failed);
                image.setVisibility(View.VISIBLE);
                break;
            case 5:
                image.setBackgroundResource(R.drawable.arrow_up);
                image.setVisibility(View.VISIBLE);
                break;
            default:
                image.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Handles a two-step result chain. Request 200 carries the picker's MODE_IMAGE_SELECT choice
     * (0 if absent) and opens the image screen, while codes 1 to 5 carry IMAGE_PATH for that slot.
     * Results other than RESULT_OK, and an empty path, change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.logi("auth  requestCode", requestCode);
        L.logi("auth  resultCode", resultCode);

        if (resultCode == RESULT_OK) {
            if (requestCode == 200) {
                //已选择取图方式，进入拍照/选图界面
                this.toImage(data.getIntExtra("MODE_IMAGE_SELECT", 0));
            } else {
                L.logi("auth  requestCode judge");
                String path = data.getStringExtra("IMAGE_PATH");
                if (!InputUtil.isEmpty(path)) {
                    // Each case marks the slot with the upload arrow (status 5), stores the path
                    // under its key and sets the flag that keeps initImageShort from overwriting
                    // the arrow.
                    switch (requestCode) {
                        case 1:
                            this.setImageStatus(this.idcardpShort, 5);
                            imagePath.put("idcardp", path);
                            onidp = true;
                            break;
                        case 2:
                            L.logi("request code =2 here");
                            this.setImageStatus(this.idcardnShort, 5);
                            imagePath.put("idcardn", path);
                            onidn = true;
                            break;
                        case 3:
                            this.setImageStatus(this.licensepShort, 5);
                            imagePath.put("licensep", path);
                            onlip = true;
                            break;
                        case 4:
                            this.setImageStatus(this.licensenShort, 5);
                            imagePath.put("licensen", path);
                            onlin = true;
                            break;
                        case 5:
                            this.setImageStatus(this.photoShort, 5);
                            imagePath.put("photo", path);
                            onpho = true;
                            break;
                    }
                }
            }
        }
    }

    /**
     * The positive button only closes the dialog, so the driver stays here. The negative button
     * leaves the screen, clearing DRIVER_FIRST_LOG and going to DriverMain on a first
     * registration, or else finishing.
     */
    private final Dialog createQuitDialog() {
        Dialog dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("请尽快完善认证资料，认证后可开始评定星级！").setPositiveButton("马上认证", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).setNegativeButton("暂不认证", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                //判断是否为第一次注册
                if (firstReg) {
                    Keeper.putBoolean(getApplicationContext(), "DRIVER_FIRST_LOG", false, "driver_info");
                    //跳转至驾驶员主界面
                    Activitys.animToActivityFinish(DriverAuth.this, DriverMain.class);
                } else {
                    Activitys.animFinish(DriverAuth.this);
                }
            }
        }).create();
        return dialog;
    }

    /**
     * Only FIRST_QUIT is known, and any other id yields null. Through showDialog, the dialog is
     * created on first use and then reused.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case FIRST_QUIT:
                dialog = this.createQuitDialog();
                break;
        }
        return dialog;
    }

    /**
     * 上传认证资料
     */
    static class UpLoadAuthTask extends AsyncTask<HttpResponse, Integer, JSONObject> {
        /**
         * List returned by packageAuthParams. The progress callback compares bytes sent against
         * the entry at index to count finished parts.
         */
        List<Long> progressList;
        /**
         * Full body length, used as the denominator for the percent progress.
         */
        long totalSize;
        /**
         * Current part number shown in the dialog, capped at total.
         */
        int index = 0;

        /**
         * Number of list entries minus one. A value of 0 or less turns off the part counter.
         */
        int total;
        /**
         * Weak references let the task finish without keeping a closed activity alive. The
         * application context still allows toasts and saving after the activity is gone.
         */
        private WeakReference<DriverAuth> actRef;
        private WeakReference<Context> cRef;
        private String uuid;
        private String idcard;
        private String license;
        private Map<String, String> imagePath;

        /**
         * Keeps the imagePath map passed in, not a copy, so the upload packs whatever the map
         * holds when doInBackground runs.
         */
        public UpLoadAuthTask(DriverAuth activity, String uuid, String idcard, String license, Map<String, String> imagePath) {
            actRef = new WeakReference<DriverAuth>(activity);
            cRef = new WeakReference<Context>(activity.getApplicationContext());
            this.uuid = uuid;
            this.idcard = idcard;
            this.license = license;
            this.imagePath = imagePath;
        }

        private ProgressDialog pd;

        /**
         * Example: now 2 and total 4 give the title "正在上传认证资料 2 / 4".
         */
        private final String buildTitle(int now, int total) {
            return "正在上传认证资料 " + now + " / " + total;
        }

        /**
         * On the UI thread before the upload, flags the activity as uploading and shows a
         * horizontal 0–100 progress dialog. The dialog is also stored in authDialog so onDestroy
         * can dismiss it. If the activity is already gone, no dialog is shown and pd stays null.
         */
        @Override
        protected void onPreExecute() {
            final DriverAuth act = actRef.get();
            if (act != null) {

                act.onAuthing = true;

                pd = act.authDialog = new ProgressDialog(act);
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setMessage("正在上传认证资料...");
                pd.setCancelable(true);
                pd.show();
            }
        }

        /**
         * Packs all fields into a multipart entity, then sends it on the background thread. The
         * listener reports the running count of bytes sent while the body is written.
         */
        @Override
        protected JSONObject doInBackground(HttpResponse... params) {
            CustomMultiPartEntity entity = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
                @Override
                public void transferred(long num) {

                    // 按已传字节数推进当前文件序号
                    if (total > 0) {
                        // Index moves at most one step per callback. Example with entries [100,
                        // 400, 900] and total 2: 50 bytes leaves index 0, 150 moves it to 1, 450
                        // moves it to 2, and 950 tries 3 but the cap keeps 2.
                        if (num > progressList.get(index)) {
                            index++;
                        }

                        if (index > total) {
                            index = total;
                        }
                    }

                    // Gives the percent of the whole body, e.g. 250 of 1000 bytes gives 25. The
                    // float cast keeps the division from truncating to 0.
                    publishProgress((int) ((num / (float) totalSize) * 100));
                }
            });
            // total and totalSize are taken from the packed list and entity here, before the send
            // starts in HttpProxy.auth.
            progressList = HttpProxy.packageAuthParams(entity, uuid, idcard, license, imagePath);

            total = progressList.size() - 1;
            totalSize = entity.getContentLength();

            return HttpProxy.auth(entity);
        }

        /**
         * Runs on the UI thread with the latest percent. The part label is set only when total is
         * positive.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {

            if (pd != null) {
                if (total > 0) {
                    pd.setMessage(buildTitle(index, total));
                }
                pd.setProgress(progress[0]);
            }
        }

        /**
         * Dismisses the dialog first, then stops if the application context has been collected. A
         * null result gives only the failure toast and leaves the screen open. Status 0 (optInt
         * also yields 0 for a missing key) saves the five image statuses, stores each number only
         * if its own status is 1, clears DRIVER_FIRST_LOG and shows a success toast chosen by
         * firstReg and noneAuthFile.
         */
        @Override
        protected void onPostExecute(JSONObject result) {

            final DriverAuth activity = actRef.get();

            final Context context = cRef.get();

            if (pd != null) {
                pd.dismiss();
            }

            if (null != context) {

                if (null != result) {
                    int status = result.optInt("status");
                    if (status == 0) {
                        final int idcard_p_status = result.optInt("idcardp_status"); // 0：未认证 1：已认证 3：失败 2：认证中
                        final int idcard_n_status = result.optInt("idcardn_status");
                        final int license_p_status = result.optInt("licensep_status");
                        final int license_n_status = result.optInt("licensen_status");
                        final int photo_status = result.optInt("photo_status");
                        Keeper.putInt(context, "DRIVERIDCARDP", idcard_p_status, "driver_info");
                        Keeper.putInt(context, "DRIVERIDCARDN", idcard_n_status, "driver_info");
                        Keeper.putInt(context, "DRIVERLICENSEP", license_p_status, "driver_info");
                        Keeper.putInt(context, "DRIVERLICENSEN", license_n_status, "driver_info");
                        Keeper.putInt(context, "DRIVERPHOTO", photo_status, "driver_info");

                        final int license_status = result.optInt("license_status");
                        final int idcard_status = result.optInt("idcard_status");
                        if (license_status == 1) {
                            Keeper.putString(context, "DRIVERLICENSE", license, "driver_info");
                        }
                        if (idcard_status == 1) {
                            Keeper.putString(context, "DRIVERIDCARD", idcard, "driver_info");
                        }

                        Keeper.putBoolean(context, "DRIVER_FIRST_LOG", false, "driver_info");

                        if (null != activity) {
                            if (activity.firstReg) {
                                if (activity.noneAuthFile) {
                                    ToastUtil.showShortToast(context, "注册成功！请尽快完善认证资料，认证后可开始评定星级！");
                                } else {
                                    ToastUtil.showShortToast(context, "注册成功！您的认证资料将在24小时内审核完毕");
                                }
                            } else {
                                ToastUtil.showShortToast(context, "您的认证资料将在24小时内审核完毕");
                            }
                        }
                    }

                    // Runs for any non-null result, including a non-zero status. It redraws the
                    // badges from the newly stored values and leaves the screen; with a non-zero
                    // status the failure toast below is shown as well.
                    if (null != activity) {
                        activity.initImageShort();
                        if (activity.firstReg) {
                            Activitys.animToActivityFinish(activity, DriverMain.class);
                        } else {
                            Activitys.animFinish(activity);
                        }
                    }
                }
                if (null == result || result.optInt("status") != 0) {
                    ToastUtil.showShortToast(context, "认证资料上传失败，请重试");
                }
            }
        }
    }
}
