/*
 * Lets the user edit their profile (nickname, gender, height, weight, birthday, avatar and display
 * units) and saves it first to the paired band over Bluetooth, then to the server and local
 * database. Picker activities return values through onActivityResult, which updates mUser, the
 * on-screen text and the "value#unit" strings mHeight, mWeight and mBirthday. Pressing save
 * validates the nickname and calls sendSettingCmd, which connects to the band and sends the
 * settings. A broadcast received by SettingBroadcast then triggers onSubmit and the database
 * update. Avatar uploads run separately: UploadImage callbacks post messages to handler, which
 * updates the avatar URL on success.
 */
package com.dalberix.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalberix.activity.UnitSettingActivity.SegAdapter;
import com.dalberix.activity.UnitSettingActivity.SegmentUnit;
import com.dalberix.app.ContextUtils;
import com.dalberix.ble.BleManager;
import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.libs.http.AbsResponseHandler;
import com.dalberix.libs.http.BaseRequestListener;
import com.dalberix.libs.http.IHttpRequest;
import com.dalberix.libs.http.SyncHttpRequest;
import com.dalberix.libs.http.UrlConnectionRequest;
import com.dalberix.model.UserProfile;
import com.dalberix.util.BitmapUtils;
import com.dalberix.util.DebugInfo;
import com.dalberix.util.PreferencesUtils;
import com.dalberix.util.T;
import com.dalberix.util.TimeUtils;
import com.dalberix.util.UploadImage;
import com.dalberix.views.CircleImageView;
import com.dalberix.views.SegmentView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileSetting extends BaseTitleBarActivity implements View.OnClickListener,
        UploadImage.OnUploadProcessListener {
    /**
     * Request codes passed to startActivityForResult, one per picker, so onActivityResult can tell
     * which picker answered; TO_SELECT_PHOTO is also one of them.
     */
    public static final int REQ_CODE_BIRTHDAY = 10;
    public static final int REQ_CODE_FTIN = 11;
    public static final int REQ_CODE_GENDER = 7;
    public static final int REQ_CODE_HEIGHT = 8;
    public static final int REQ_CODE_NAME = 6;
    public static final int REQ_CODE_STLB = 12;
    public static final int REQ_CODE_WEIGHT = 9;
    public static final int TO_SELECT_PHOTO = 3;
    /**
     * Message codes read by handler.handleMessage; TO_UPLOAD_FILE starts the upload and
     * UPLOAD_FILE_DONE carries its result.
     */
    public static final int TO_UPLOAD_FILE = 1;
    public static final int UPLOAD_FILE_DONE = 2;
    /* 上传初始化 */
    public static final int UPLOAD_INIT_PROCESS = 4;
    /* 上传中 */
    public static final int UPLOAD_IN_PROCESS = 5;
    /**
     * Save button built in onCreate and placed in the title bar; onSubmit disables it while the
     * server request runs.
     */
    private ImageView mSave; // 编辑保存按钮
    /**
     * Path of the photo returned by SelectPicActivity; toUploadFile uploads a 100-size thumbnail
     * derived from it.
     */
    private String picPath = null;
    private int height; // 身高
    private int hNums;
    /**
     * Each holds the text sent to the server for that field: a value, a hash and a unit, such as
     * "5#ft7" for 5 ft 7 in. Each stays empty until a picker or a unit-update broadcast fills it,
     * and onSubmit sends the empty string in that case.
     */
    private String mWeight = "";
    private String mHeight = "";
    private String mBirthday = "";
    private SegmentView mSeg_Height, mSeg_Weight, mSeg_Temp, mSeg_gender; // 单位选择
    /**
     * Options behind each segment control; every typeValue equals its position (0, 1, 2), so a
     * checked index maps straight onto the unit code stored in mUser.
     */
    private List<SegmentUnit> mHeightUnits, mWeightUnits, mTempUnits, mGenders; // 单位数据源
    private TextView mTV_Birthday, mTV_Height, mTV_Weight;
    private UserProfile mUser = null;
    private View mView_birthday, mView_height, mView_weight;
    /**
     * Feet and inches last returned by PopFtInActivity; onActivityResult converts them into hNums
     * centimetres.
     */
    private int ftvalue, invalue;
    private BroadcastReceiver mReceiver;
    protected ProgressDialog progress = null;
    private Thread myThread;// 后台线程
    /**
     * share data
     */
    private int hunit, wunit, tunit;
    private String tagName;
    private CircleImageView mUser_avart;
    private EditText mUser_name;// 用户名

    /**
     * The handler is created on the thread that builds the activity, so the upload callbacks can
     * post messages here and have the toast and avatar update run on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TO_UPLOAD_FILE:
                    toUploadFile();
                    break;
                case UPLOAD_FILE_DONE:
                    // arg1 holds the response code given to onUploadDone; only
                    // UploadImage.UPLOAD_SUCCESS_CODE counts as success.
                    boolean success = msg.arg1 == UploadImage.UPLOAD_SUCCESS_CODE;
                    if (success) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.lable_save_sucess), Toast.LENGTH_SHORT)
                                .show();
                        DebugInfo.PrintMessage("TAG", "response=" + msg.obj.toString());
                        JSONObject json;
                        try {
                            // The server text must be JSON whose "result" entry parses again as
                            // JSON with a "user_icon" field. A parse failure is only printed,
                            // which leaves mUser's avatar unchanged even though the success toast
                            // has already been shown.
                            json = new JSONObject(msg.obj.toString());
                            JSONObject json2 = new JSONObject(json.getString("result"));
                            // 获取头像
                            String icon = json2.getString("user_icon");
                            DebugInfo.PrintMessage("TAG", "icon=" + icon);
                            // The new icon URL is stored on mUser and handed to mApp, so later
                            // screens that read the cached user get the new avatar.
                            mUser.setUseravart(icon);
                            mApp.updateCurrentUser(mUser);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.lable_save_failed),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };
    public static final String ACTION_SETTING_UNIT_UPDATE = "com.dalberix.broadcast.action.UNIT_UPDATE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userprofile);
        initTitlebar();
        // mUser is read from the local database and is the object every picker result and save
        // step modifies. The nickname and avatar URL, however, come from mApp's cached user.
        mUser = DiDBFunctions.getUserCurrentProfile(mContext);
        mUser_name = (EditText) findViewById(R.id.nick_edit);
        mUser_name.setText(mApp.getCacheUser().getUsername());
        mSeg_gender = (SegmentView) findViewById(R.id.set_gender);
        mGenders = new ArrayList<SegmentUnit>();
        mGenders.add(new SegmentUnit(getString(R.string.lable_male), 0));
        mGenders.add(new SegmentUnit(getString(R.string.lable_female), 1));
        mSeg_gender.setAdapter(new SegAdapter(mGenders));
        Log.d("chjchj", "onCreate mUser.getGender()=" + mUser.getGender());
        // Only "Male" or "male" selects the first segment; any other stored value, including
        // "female" or an unknown string, selects Female.
        boolean isMale = mUser.getGender().equals("Male") || mUser.getGender().equals("male");
        mSeg_gender.setCheckedIndex(isMale ? 0 : 1);

        mView_height = (View) findViewById(R.id.height_layout);
        mView_height.setOnClickListener(this);
        mTV_Height = (TextView) findViewById(R.id.height);
        // H_unit 1 shows feet and inches, and any other value shows centimetres.
        if (mUser.getH_unit() == 1) { // ft
            mTV_Height.setText(mUser.getHeight_ft() + " ft" + mUser.getHeight_in() + "in");
        } else {
            mTV_Height.setText(mUser.getHeight() + "cm");
        }

        mView_weight = (View) findViewById(R.id.weight_layout);
        mView_weight.setOnClickListener(this);
        mTV_Weight = (TextView) findViewById(R.id.weight);
        // W_unit 2 shows stones and pounds converted from the stored kilograms, and 1 shows whole
        // pounds. Only 0 shows the stored kilograms as they are, and any other code leaves the
        // text empty.
        if (mUser.getW_unit() == 2) {
            int stV = ContextUtils.castKgSt(mUser.getWeight());
            int lbV = ContextUtils.castKgLb(mUser.getWeight());
            mTV_Weight.setText(stV + "st" + lbV + "lb");
        } else if (mUser.getW_unit() == 1) {
            mTV_Weight.setText(ContextUtils.castKgLb2(mUser.getWeight())
                    + UserProfile.getWeightUnitString(mUser.getW_unit()));
        } else if (mUser.getW_unit() == 0) {
            mTV_Weight.setText(mUser.getWeight() + UserProfile.getWeightUnitString(mUser.getW_unit()));
        }

        mView_birthday = (View) findViewById(R.id.birthday_layout);
        mView_birthday.setOnClickListener(this);
        mTV_Birthday = (TextView) findViewById(R.id.birthday);
        // The birthday is stored as epoch milliseconds and shown as yyyy-MM-dd in the device
        // locale.
        mTV_Birthday.setText(new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault()).format(new Date(mUser.getBirthday())));
        mUser_avart = (CircleImageView) findViewById(R.id.user_avart);
        // The later cacheInMemory(false) and cacheOnDisc(false) calls replace the earlier true
        // values, so the avatar is loaded without either cache. The default icon covers loading,
        // empty URLs and failures.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisc(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .showStubImage(R.drawable.usericondefault)
                .showImageForEmptyUri(R.drawable.usericondefault)
                .showImageOnFail(R.drawable.usericondefault)
                .cacheInMemory(false).cacheOnDisc(false).build();
        ImageLoader.getInstance().displayImage(
                mApp.getCacheUser().getUseravart(), mUser_avart, options);

        // setUnit must run after mUser is loaded, because it sets each unit control's checked
        // index from the user's stored codes.
        setUnit();
        // 用户头像更换
        mUser_avart.setOnClickListener(this);

        mSave = new ImageView(mContext);
        mSave.setImageResource(R.drawable.save);
        setRightView(mSave);
        setRightViewClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The nickname must be 2 to 10 characters long; otherwise a tip is shown and
                // nothing is sent to the band.
                if (TextUtils.isEmpty(mUser_name.getText().toString())
                        || mUser_name.getText().toString().length() < 2
                        || mUser_name.getText().toString().length() > 10) {
                    T.showShort(getApplicationContext(), getString(R.string.tip_nickname_error));
                } else {
                    sendSettingCmd();
                }
            }
        });

        // The receiver and filter are created once and registered here, then unregistered in
        // onDestroy. Registration and removal must stay paired across these two methods.
        if (mReceiver == null) {
            mReceiver = new SettingBroadcast();
        }

        if (mActions == null) {
            mActions = new IntentFilter();

            mActions.addAction("com.dalberix.broadcast.action.ACTION_SETTING_SYNC");
            mActions.addAction("com.dalberix.broadcast.action.NOTIFY_CONNECT_FAIL");
            mActions.addAction(ACTION_SETTING_UNIT_UPDATE);
        }
        registerReceiver(mReceiver, mActions);
    }

    private IntentFilter mActions;

    /**
     * Builds the three unit controls. Each list's order fixes the index used by setCheckedIndex
     * and by the typeValue lookups in sendSettingCmd and SettingBroadcast.
     */
    private void setUnit() {
        Log.i("setUnit", "=========");
        /**
         * unit setting
         */
        // 体重单位
        mWeightUnits = new ArrayList<SegmentUnit>();
        mWeightUnits.add(new SegmentUnit(getResources().getString(
                R.string.lable_kg), 0));
        mWeightUnits.add(new SegmentUnit(getResources().getString(
                R.string.lable_lb), 1));
        mWeightUnits.add(new SegmentUnit(getResources().getString(
                R.string.lable_stlb), 2));
        mSeg_Weight = (SegmentView) findViewById(R.id.unit_weight);
        mSeg_Weight.setAdapter(new SegAdapter(mWeightUnits));
        mSeg_Weight.setCheckedIndex(mUser.getW_unit());// 读取用户信息
        // 身高单位
        mSeg_Height = (SegmentView) findViewById(R.id.unit_height);
        mHeightUnits = new ArrayList<SegmentUnit>();
        mHeightUnits.add(new SegmentUnit(getResources().getString(R.string.lable_cm), 0));
        mHeightUnits.add(new SegmentUnit(getResources().getString(R.string.lable_ft), 1));
        mSeg_Height.setAdapter(new SegAdapter(mHeightUnits));
        mSeg_Height.setCheckedIndex(mUser.getH_unit());// 读取用户信息
        // 温度单位设置
        mTempUnits = new ArrayList<SegmentUnit>();
        mTempUnits.add(new SegmentUnit(getResources().getString(
                R.string.lable_tep_c), 0));
        mTempUnits.add(new SegmentUnit(getResources().getString(
                R.string.lable_tep_f), 1));
        mSeg_Temp = (SegmentView) findViewById(R.id.unit_temp);
        mSeg_Temp.setAdapter(new SegAdapter(mTempUnits));
        mSeg_Temp.setCheckedIndex(mUser.getT_unit());// 读取用户信息
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected int getTitleTextId() {
        return R.string.title_usersettiing;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.user_avart:
                intent.setClass(UserProfileSetting.this, SelectPicActivity.class);
                startActivityForResult(intent, TO_SELECT_PHOTO);
                break;
            case R.id.height_layout://身高
                DebugInfo.PrintMessage("TAG", "hunit->"+mUser.getH_unit());
                // The picker depends on the stored height unit and not on the current segment
                // selection: 0 opens the centimetre picker, and any other code opens the
                // feet-and-inches picker.
                if (mUser.getH_unit() == 0) {
                    intent.setClass(mContext, PopHeightActivity.class);
                    intent.putExtra("height", mUser.getHeight());
                    startActivityForResult(intent, REQ_CODE_HEIGHT);
                } else {
                    intent.setClass(mContext, PopFtInActivity.class);
                    // Feet and inches are each passed as one less than the stored value, with 0
                    // kept as 0; for example 5 ft 7 in is passed as 4 and 6.
                    intent.putExtra("ftvalue", mUser.getHeight_ft() == 0 ? 0 : mUser.getHeight_ft() - 1);
                    intent.putExtra("invalue", mUser.getHeight_in() == 0 ? 0 : mUser.getHeight_in() - 1);
                    startActivityForResult(intent, REQ_CODE_FTIN);
                }
                break;
            case R.id.weight_layout:
                if (mUser.getW_unit() == 2) {// st lb
                    intent.setClass(mContext, PopWeightStLbActivity.class);
                    int stvalue = mUser.getStvalue();
                    String lb = new StringBuilder().append(mUser.getLbvalue()).toString();
                    // The stone-pound value is split as text at its first dot. The digits after
                    // the dot become lbfloat and those before it become lbintvalue, so 3.5 gives 3
                    // and 5. Text without a dot cannot be parsed as an integer.
                    int lbfloat = Integer.parseInt(lb.subSequence(lb.indexOf(".") + 1, lb.length()).toString());
                    int lbintvalue = Integer.parseInt(lb.subSequence(0, lb.indexOf(".")).toString());
                    mUser.getW_unit();
                    intent.putExtra("stvalue", stvalue);
                    intent.putExtra("lbintvalue", lbintvalue);
                    intent.putExtra("lbfloat", lbfloat);
                    startActivityForResult(intent, REQ_CODE_STLB);
                } else if (mUser.getW_unit() == 0) {// kg
                    intent.setClass(mContext, PopWeightActivity.class);
                    String weight = new StringBuilder().append(mUser.getWeight()).toString();
                    // The same text split applied to kilograms, so 72.5 opens the picker at 72 and
                    // 5.
                    int float_value = Integer.parseInt(weight.subSequence(weight.indexOf(".") + 1, weight.length()).toString());
                    int int_value = Integer.parseInt(weight.subSequence(0, weight.indexOf(".")).toString());
                    int unit = mUser.getW_unit();
                    intent.putExtra("index", int_value);
                    intent.putExtra("findex", float_value);
                    intent.putExtra("unit", unit);
                    startActivityForResult(intent, REQ_CODE_WEIGHT);
                } else {
                    intent.setClass(mContext, PopWeightActivity.class);
                    new StringBuilder().append(mUser.getWeight()).toString();
                    // For pounds the picker starts at the whole-pound value converted from
                    // kilograms, with a fraction of 0.
                    int int_value = ContextUtils.castKgLb2(mUser.getWeight()); // lb
                    int unit = mUser.getW_unit();
                    intent.putExtra("index", int_value);
                    intent.putExtra("findex", 0);
                    intent.putExtra("unit", unit);
                    startActivityForResult(intent, REQ_CODE_WEIGHT);
                }
                break;
            case R.id.birthday_layout:
                intent.setClass(mContext, PopBirthdayActivity.class);
                intent.putExtra("timestamp", mUser.getBirthday());
                startActivityForResult(intent, REQ_CODE_BIRTHDAY);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled picker, change nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == TO_SELECT_PHOTO) {
                picPath = data.getStringExtra("photo_path");
                Bitmap bm;
                try {
                    // The thumbnail is decoded only for the preview. A decode or logging failure
                    // is caught, so the upload below still runs whenever picPath is set.
                    bm = BitmapFactory.decodeFile(BitmapUtils.getThumbUploadPath(
                            picPath, 100));
                    Log.i("----useravart2", BitmapUtils.getThumbUploadPath(
                            picPath, 100).toString());
                    mUser_avart.setImageBitmap(bm);
                    Log.i("mUser-useravart", mUser.getUseravart().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (picPath != null) {
                    // The upload starts through the handler instead of a direct call, so it runs
                    // in handleMessage.
                    handler.sendEmptyMessage(TO_UPLOAD_FILE);
                } else {
                    DebugInfo.toast(getApplicationContext(), "inner error");
                }
            } else if (requestCode == REQ_CODE_HEIGHT) {
                // mHeight is cleared before the zero check, so a returned height of 0 leaves it
                // empty and onSubmit sends an empty height.
                mHeight = "";
                height = data.getIntExtra("mheight", 0);
                if (height == 0) { return; }
                String unitstr = UserProfile.getHeightUnitString(mUser.getH_unit());
                mTV_Height.setText(height + unitstr);

                mHeight = height + "#" + unitstr;
                // Centimetres are stored, and feet and inches are recomputed from them so both
                // forms in mUser agree.
                mUser.setHeight(height);
                ContextUtils.castCmFtIn2(height);
                int ftNum = ContextUtils.castFt(height);
                int inNum = ContextUtils.castIn(height);
                Log.i("ft+in", "ft+in=" + ftNum + "-" + inNum);
                mUser.setHeight_ft(ftNum);
                mUser.setHeight_in(inNum);
            } else if (requestCode == REQ_CODE_WEIGHT) {
                int item = data.getIntExtra("mweight", 0);
                int mfloat = data.getIntExtra("mfloat", 0);
                // The picker returns a whole part and a tenth, so 70 and 3 give 70.3. A zero total
                // returns early and keeps the previous mWeight.
                double weight = item + mfloat / 10.0;
                DebugInfo.PrintMessage("item=" + item + "float=" + mfloat + "weight=" + weight);
                if (weight == 0.0) { return; }
                mWeight = "";
                String unitstr = UserProfile.getWeightUnitString(mUser.getW_unit());
                mTV_Weight.setText(weight + unitstr);
                mWeight = weight + "#" + unitstr;
                Log.i("unitstr", unitstr + "");
                // In kilograms the value is stored directly and the pound and stone figures are
                // derived from it. In pounds, kilograms and stones are derived from the pound
                // value, which is then stored as the pound figure.
                if (unitstr.equalsIgnoreCase("kg") || unitstr == "kg") {
                    int lbValue = ContextUtils.castKgLb2(weight);
                    mUser.setLbvalue(lbValue);
                    mUser.setWeight(weight);

                    // 设置kg时，重新计算stlb
                    int stValue = ContextUtils.castKgSt(weight);
                    mUser.setStvalue(stValue);
                } else if (unitstr.equalsIgnoreCase("lb") || unitstr == "lb") {
                    int wkg = ContextUtils.castLb2Kg(weight);
                    mUser.setWeight(wkg);
                    mUser.setLbvalue(weight);

                    // 设置lb时，重新计算stlb
                    int stValue = ContextUtils.castKgSt(wkg);
                    mUser.setStvalue(stValue);
                }
            } else if (requestCode == REQ_CODE_BIRTHDAY) {
                // If the picker sends no timestamp, the current birthday is kept, so the text and
                // mBirthday still get filled in.
                long timestamp = data.getLongExtra("timestamp", mUser.getBirthday());
                mBirthday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(timestamp));
                mTV_Birthday.setText("" + mBirthday);
                mUser.setBirthday(timestamp);
            } else if (requestCode == REQ_CODE_FTIN) {
                ftvalue = data.getIntExtra("ftvalue", 0);
                invalue = data.getIntExtra("invalue", 0);
                mUser.setHeight_ft(ftvalue);
                mUser.setHeight_in(invalue);
                mHeight = ftvalue + "#ft" + invalue;
                mTV_Height.setText(ftvalue + " ft " + invalue);
                // Centimetres are derived from the new feet and inches so that sendSettingCmd,
                // which sends mUser.getHeight(), sends the updated height.
                hNums = ContextUtils.castFtIn2Cm(ftvalue, invalue);// 保存用户数据
                mUser.setHeight(hNums);
            } else if (requestCode == REQ_CODE_STLB) {
                int stvalue = data.getIntExtra("stvalue", 0);
                int lbintvalue = data.getIntExtra("lbintvalue", 0);
                int lbfloat = data.getIntExtra("lbfloat", 0);
                Log.i("lb", "stvalue=" + stvalue + "lbintvalue=" + lbintvalue + "lbfloat=" + lbfloat);
                // The pound value is whole pounds plus tenths, so 3 and 5 give 3.5; mWeight then
                // becomes, for example, "10#st3.5#lb".
                double lbvalue = lbintvalue + lbfloat / 10.0;
                mUser.setStvalue(stvalue);
                mUser.setLbvalue(lbvalue);
                mWeight = stvalue + "#st" + lbvalue + "#lb";
                mTV_Weight.setText(stvalue + " st " + lbvalue + " lb");
                // Kilograms come from stones and whole pounds only. The stored pound value is then
                // replaced by the whole-pound figure converted back from those kilograms.
                double kgW = ContextUtils.castStlb2kgDou(stvalue, lbintvalue);
                mUser.setWeight(kgW);

                int lbW = ContextUtils.castKgLb2(kgW);
                mUser.setLbvalue(lbW);
                Log.i("wei", "=============");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uploads the 100-size thumbnail under the "user_icon" form field with the user's id. This
     * activity is registered as the listener, so the progress and done callbacks below receive the
     * upload status.
     */
    private void toUploadFile() {
        String fileKey = "user_icon";
        UploadImage uploadUtil = UploadImage.getInstance();
        uploadUtil.setOnUploadProcessListener(this); // 设置监听器监听上传状态
        String userid = mApp.getCacheUser().getUserid();
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", userid);
        uploadUtil.uploadFile(BitmapUtils.getThumbUploadPath(picPath, 100), fileKey, "https://api.fitband.example/user/updateicon", params);
    }

    @Override
    public void onUploadDone(int responseCode, String message) {
        Message msg = Message.obtain();
        msg.what = UPLOAD_FILE_DONE;
        msg.arg1 = responseCode;
        msg.obj = message;
        handler.sendMessage(msg);
    }

    @Override
    public void onUploadProcess(int uploadSize) {
        Message msg = Message.obtain();
        msg.what = UPLOAD_IN_PROCESS;
        msg.arg1 = uploadSize;
        handler.sendMessage(msg);
    }

    @Override
    public void initUpload(int fileSize) {
        Message msg = Message.obtain();
        msg.what = UPLOAD_INIT_PROCESS;
        msg.arg1 = fileSize;
        handler.sendMessage(msg);
    }

    /**
     * Called from SettingBroadcast after the band confirms the settings. It sets mUser's gender
     * from the control and posts the profile fields and packed units to the server.
     */
    private void onSubmit() {
        String username = mUser_name.getEditableText().toString();
        if (username == null || username.length() == 0) { return; }
        String s;
        if (mSeg_gender.getCheckedIndex() == 0) {
            s = "Male";
        } else {
            s = "Female";
        }
        mUser.setGender(s);
        IHttpRequest httprequest = new UrlConnectionRequest(
                new BaseRequestListener(new AbsResponseHandler() {

                    @Override
                    public void onFailed(int code, String s1) {
                        mSave.setEnabled(true);
                        dismissProgressDialog();
                        T.showShort(mContext, getString(R.string.lable_save_failed));
                    }

                    @Override
                    public void parseResult(String result) {
                        // On success only the cached user's nickname is updated here; the rest of
                        // the profile is written to the database by SettingBroadcast.
                        mSave.setEnabled(true);
                        dismissProgressDialog();
                        mApp.getCacheUser().setUsername(username);
                    }
                }));
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_id", mApp.getCacheUser().getUserid());
        map.put("gender", s);
        map.put("weight", mWeight);// 体重
        map.put("height", mHeight);// 身高
        map.put("birthday", mBirthday);// 生日
        map.put("nick_name", username);

        int h_unit = mUser.getH_unit();
        int w_unit = mUser.getW_unit();
        int t_unit = mUser.getT_unit();
        // Packs the three unit codes into one integer: weight in bits 8 to 15, temperature in bits
        // 4 to 7 and height in the low bits. Weight 2, temperature 1 and height 1 give 0x211,
        // which is 529, sent as "529#". The temperature and height masks are both 0xff, so a
        // height code above 15 would overlap the temperature bits.
        int unit = ((w_unit << 8) & 0xff00)
                | ((t_unit << 4) & 0xff)
                | (h_unit & 0xff);
        Log.d("dalberix-debug", "unit=" + String.valueOf(unit) + " w_unit=" + w_unit + " h_unit= " + h_unit
                + " t_unit=" + t_unit);
        map.put("unit", String.valueOf(String.valueOf(unit)) + "#");

        // Save stays disabled until parseResult or onFailed re-enables it.
        mSave.setEnabled(false); // 防止多次点击
        SyncHttpRequest shr = new SyncHttpRequest(httprequest, "https://api.fitband.example/user/update", map, "POST");
        shr.start();
    }

    /**
     * send setting to device share cmd
     */
    public void sendSettingCmd() {
        // An empty or missing band address means no band has been paired. Nothing is saved in that
        // case, not even to the server, because saving only continues from the band's confirmation
        // broadcast.
        String addr = mApp.getBleManager().getBlueAddr();
        if (addr == null || addr.length() == 0) {
            T.showShort(mContext, getString(R.string.tip_band_noconnect));
            return;
        }

        String name = PreferencesUtils.getString(mContext, "key_device_name");

        if (name != null && (name.equals("AIR") || name.equals("MARIO"))) {
            Toast.makeText(mContext, getResources().getString(R.string.notify_press_air_button), 5000).show();
        }

        // The unit choices are written into mUser before the values are read below, so taptype and
        // temptype reflect the current selection.
        hunit = mHeightUnits.get(mSeg_Height.getCheckedIndex()).typeValue;
        wunit = mWeightUnits.get(mSeg_Weight.getCheckedIndex()).typeValue;
        tunit = mTempUnits.get(mSeg_Temp.getCheckedIndex()).typeValue;
        DebugInfo.PrintMessage("hunit=" + hunit + "wunit=" + wunit + "tunit=" + tunit);
        mUser.setH_unit(hunit);
        mUser.setW_unit(wunit);
        mUser.setT_unit(tunit);
        // Age counts whole years up to today and is raised to at least 20 before being sent. A
        // 14-year difference is therefore sent as 20.
        int age = TimeUtils.getAge(mUser.getBirthday());
        if (age < 20) {
            age = 20;
        }
        int finalage = age;
        int height = mUser.getHeight();
        // Weight is sent as whole kilograms, truncated, so 72.9 becomes 72.
        int weight = (int) mUser.getWeight();
        int temptype = mUser.getT_unit();
        int taptype = mUser.getH_unit();
        // The step goal is the stored point goal times ten, and the sleep goal is divided by 60
        // with integer division, so 450 gives 7.
        int stepgoals = DiDBFunctions.getPointGoals(mContext, mApp.getCacheUser().getUserid()) * 10;
        int sleepgoals = DiDBFunctions.getSleepGoals(mContext, mApp.getCacheUser().getUserid()) / 60;
        ShowProgressDialog(getString(R.string.lable_save), getString(R.string.lable_save));
        // The settings are sent only after the connection callback fires. The progress dialog
        // stays open until SettingBroadcast receives any of its actions.
        mApp.getBleManager().connectBtDevice(addr,
                new BleManager.OnConnectedCallBack() {
                    @Override
                    public void onConnectedCallback() {
                        mApp.getBleManager().sendSetting(finalage, height, weight, taptype, temptype, stepgoals, 8, sleepgoals);
                    }
                });
    }

    /**
     * One dialog is created on first use and then reused, with its title and message replaced on
     * each call.
     */
    protected void ShowProgressDialog(String title, String text) {

        if (progress == null) {
            progress = new ProgressDialog(this);
        }
        progress.setTitle(title);
        progress.setMessage(text);
        progress.show();
    }

    protected void dismissProgressDialog() {

        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * Finishes the save that sendSettingCmd started. Every action it receives first closes the
     * dialog and tells BleManager the command is done, and only then is the action told apart.
     */
    class SettingBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            dismissProgressDialog();
            mApp.getBleManager().onCmdSendComplete();
            // The band accepted the settings, so the profile is sent to the server, which also
            // takes the chosen gender into mUser, and then persisted.
            if (action.equalsIgnoreCase("com.dalberix.broadcast.action.ACTION_SETTING_SYNC")) {
                // The username is copied to mUser before onSubmit and the database update, so the
                // stored profile carries the edited nickname.
                T.showShort(mContext, getString(R.string.lable_save_sucess));
                Log.i("getW", "getW" + mUser.getW_unit());
                Log.i("getH", "getH" + mUser.getH_unit());
                mUser.setUsername(mUser_name.getText().toString());
                onSubmit();
                DiDBFunctions.updateUserProfile(mContext, mUser);
            } else if (action.equalsIgnoreCase("com.dalberix.broadcast.action.NOTIFY_CONNECT_FAIL")) {
                T.showShort(mContext, getString(R.string.tip_band_noconnect));
            } else if (action.equalsIgnoreCase(ACTION_SETTING_UNIT_UPDATE)) {
                // A unit-update broadcast re-reads all three unit controls and the gender control
                // into mUser. It then rebuilds mHeight and mWeight from the stored metric values
                // so the next server save uses the new units.
                hunit = mHeightUnits.get(mSeg_Height.getCheckedIndex()).typeValue;
                wunit = mWeightUnits.get(mSeg_Weight.getCheckedIndex()).typeValue;
                tunit = mTempUnits.get(mSeg_Temp.getCheckedIndex()).typeValue;
                DebugInfo.PrintMessage("hunit=" + hunit + "wunit=" + wunit + "tunit=" + tunit);
                DebugInfo.PrintMessage("heightChecked=" + mSeg_Height.getCheckedIndex() + "mSeg_Weight=" + mSeg_Weight.getCheckedIndex());
                mUser.setH_unit(hunit);
                mUser.setW_unit(wunit);
                mUser.setT_unit(tunit);

                if (mSeg_Height.getCheckedIndex() == 0) {
                    String unitstr = UserProfile.getHeightUnitString(0);
                    // With centimetres selected, mHeight becomes, for example, "175#" followed by
                    // the unit string from UserProfile.
                    mHeight = mUser.getHeight() + "#" + unitstr;
                    mTV_Height.setText(mUser.getHeight() + "cm");
                } else if (mSeg_Height.getCheckedIndex() == 1) {
                    UserProfile.getHeightUnitString(1);
                    // Feet and inches are recomputed from centimetres, and mHeight is built from
                    // the new values.
                    ContextUtils.castCmFtIn2(mUser.getHeight());
                    int ftNum = ContextUtils.castFt(mUser.getHeight());
                    int inNum = ContextUtils.castIn(mUser.getHeight());
                    Log.i("ft+in", "ft+in=" + ftNum + "-" + inNum);
                    mUser.setHeight_ft(ftNum);
                    mUser.setHeight_in(inNum);
                    mHeight = mUser.getHeight_ft() + "#ft" + mUser.getHeight_in();
                    mTV_Height.setText(ftNum + "ft" + inNum + "in");
                }
                if (mSeg_gender.getCheckedIndex() == 0) {
                    mUser.setGender("Male");
                } else if (mSeg_gender.getCheckedIndex() == 1) {
                    mUser.setGender("Female");
                }
                if (mSeg_Weight.getCheckedIndex() == 0) {
                    String unitstr = UserProfile.getWeightUnitString(mUser.getW_unit());
                    mWeight = mUser.getWeight() + "#" + unitstr;
                    mTV_Weight.setText(mUser.getWeight() + "kg");
                } else if (mSeg_Weight.getCheckedIndex() == 1) {
                    // The pound form of mWeight carries whole pounds only. The stone form uses
                    // castKgSt and castKgLb for its two parts, giving text such as "11#st4#lb".
                    mWeight = ContextUtils.castKgLb2(mUser.getWeight()) + "#lb";
                    mTV_Weight.setText(ContextUtils.castKgLb2(mUser.getWeight()) + "lb");
                } else if (mSeg_Weight.getCheckedIndex() == 2) {
                    int stV = ContextUtils.castKgSt(mUser.getWeight());
                    int lbV = ContextUtils.castKgLb(mUser.getWeight());
                    mWeight = stV + "#st" + lbV + "#lb";
                    mTV_Weight.setText(stV + "st" + lbV + "lb");
                }
            } else if (action.equalsIgnoreCase("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED")) {
                T.showShort(mContext, getString(R.string.lable_save_failed));
            }
        }
    }
}
