/*
 * Gives a DSBridge web page access to native features. Each @JavascriptInterface method takes a
 * message from the page and replies through a CompletionHandler, mostly with a JSON object whose
 * flag is 1 on success and 0 on failure. Location works in two stages. startLocationService keeps
 * the latest AMap fix in mAMapLocation and pushes changeLocation to the page once the device moves
 * and activity.isReady is set. getLocation and doNavigation only read that cached fix. onReady
 * sets isReady and toView clears it. doUpdateFiles checks the target directory, downloads a zip
 * with xUtils, and extracts it before replying.
 */
package com.galravio.bycl;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.galravio.bycl.activity.GPSNaviActivity;
import com.galravio.bycl.activity.MainActivity;
import com.galravio.bycl.application.BSJApplication;
import com.galravio.bycl.comm.IContants;
import com.galravio.bycl.entity.Email;
import com.galravio.bycl.entity.Loaction;
import com.galravio.bycl.entity.Navigation;
import com.galravio.bycl.entity.Version;
import com.galravio.bycl.utils.TipHelper;
import com.galravio.bycl.utils.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;

public class JsApi {

    /**
     * Every UI action goes through this activity, which also holds the isReady flag that gates
     * location pushes.
     */
    private MainActivity activity;
    private ImageView imageView;
    /**
     * openNotification creates this; closeNotification calls TipHelper.destroy only once it is
     * non-null.
     */
    private TipHelper tipHelper;
    private DWebView mDWebView;

    public JsApi(MainActivity mactivity) {
        activity = mactivity;
    }

    @JavascriptInterface
    public String testSyn(Object msg) {
        // String concatenation turns a null message into the text "null" before the suffix is
        // added.
        return msg + "［syn call］";
    }

    @JavascriptInterface
    public void testAsyn(Object msg, CompletionHandler<Object> handler) {
        // Ignores msg and always replies with flag 0 and the update-failed message.
        Map map = new HashMap<>();
        map.put("flag", 0);
        map.put("msg", "更新失败");
        JSONObject jsonObject = new JSONObject(map);
        handler.complete(jsonObject);
    }

    @JavascriptInterface
    public void testNoArgAsyn(Object msg, CompletionHandler<String> handler) {
        handler.complete("testNoArgAsyn   called [ asyn call]");
    }

    public String testNever(Object msg) throws JSONException {
        return ((JSONObject) msg).getString("msg") + "[ never call]";

    }

    @JavascriptInterface
    public void callProgress(Object msg, final CompletionHandler<Integer> handler) {
        // Ten-second timer that ticks every second. Each tick sends the current count as progress
        // data and then decrements it, so the page sees 10, 9, 8 and so on. complete(0) then ends
        // the call.
        CountDownTimer mCountDownTimer = new CountDownTimer(10000, 1000) {
            int i = 10;

            @Override
            public void onTick(long l) {

                handler.setProgressData(i--);
            }

            @Override
            public void onFinish() {
                handler.complete(0);
            }
        };

        mCountDownTimer.start();
    }

    /**
     * web端 保证web加载完成，并被初始化
     */
    @JavascriptInterface
    public void onReady(Object msg, CompletionHandler<String> handler) {
        Log.i("TAG", "JsApi.onReady");
        // Marks the page as initialised; startLocationService pushes changeLocation only while
        // this flag is true. No reply is sent to the handler.
        activity.isReady = true;
    }

    @JavascriptInterface
    public void doHideStartView(Object msg, CompletionHandler<String> handler) {
        Log.i("TAG", "JsApi.doHideStartView");
        activity.doHideStartView();
    }

    /**
     * 开启通知
     */
    @JavascriptInterface
    public void openNotification(Object msg, CompletionHandler<String> handler) {
        Log.i("TAG", "JsApi.openNotification");
        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String, Boolean>>() {
        }.getType();
        // msg must be a JSON object of booleans. isShake and isRing must both be present, because
        // a missing key unboxes to null and throws.
        Map map = gson.fromJson(msg.toString(), type);
        // Kept in the field so that closeNotification can tell a notification was started.
        tipHelper = new TipHelper(activity);

        Boolean isShake = (Boolean) map.get("isShake");
        if (isShake) {
            TipHelper.Vibrate(new long[]{1000, 1000, 2000, 50}, true);  //震动
        }

        Boolean isRing = (Boolean) map.get("isRing");
        if (isRing) {
            TipHelper.playVoice(0);
        }

    }

    /**
     * 关闭通知
     */
    @JavascriptInterface
    public void closeNotification(Object msg, CompletionHandler<String> handler) {
        Log.i("TAG", "JsApi.closeNotification");
        if (tipHelper != null) {
            TipHelper.destroy();
        }
    }

    /**
     * 拨打电话
     */
    @JavascriptInterface
    public void phoneCall(Object msg, CompletionHandler<String> handler) {
        Log.i("TAG", "JsApi.phoneCall");
        // The message text is passed on as the phone number, without parsing.
        activity.phoneCall(msg.toString());
    }

    /**
     * 发送邮件
     */
    @JavascriptInterface
    public void sendEmail(Object msg, CompletionHandler<String> handler) {
        Log.i("TAG", "JsApi.sendEmail");
        // A malformed email JSON or a failure inside sendMail is printed and swallowed, and the
        // page gets no reply.
        try {
            Gson gson = new Gson();
            Email email = gson.fromJson(msg.toString(), Email.class);
            activity.sendMail(email);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 页面跳转
     */
    @JavascriptInterface
    public void toView(Object msg, CompletionHandler<String> handler) {
        Log.i("TAG", "JsApi.toView" + msg);
        // Cleared before navigating, so location pushes stop until the new page calls onReady.
        activity.isReady = false;
        Gson gson = new Gson();
        Version version = gson.fromJson(msg.toString(), Version.class);
        activity.toView(version);
    }

    /**
     * 关闭应用
     */
    @JavascriptInterface
    public void doCloseApp(Object msg, CompletionHandler<String> handler) {
        Log.i("TAG", "JsApi.doCloseApp" + msg);
        // Closes the hosting activity, which ends the web page along with it.
        activity.finish();
    }

    /**
     * Last successful fix. The listener in startLocationService writes it and getLocation reads
     * it; it stays null until the first fix arrives.
     */
    private AMapLocation mAMapLocation;
    private AMapLocationClient mAMapLocationClient;

    /**
     * 获取位置
     */
    @JavascriptInterface
    public void getLocation(Object msg, final CompletionHandler<Object> handler) {

        Log.i("TAG", "JsApi.getLocation" + msg);
        //定位
        Map map = new HashMap<>();
        // Answers from the cached fix without requesting a new one. Before the first fix, the
        // reply is flag 0 with error code 99999.
        if (mAMapLocation != null) {
            map.put("flag", 1);
            map.put("msg", "获取定位信息成功");
            Map pos = new HashMap<>();
            pos.put("lat", mAMapLocation.getLatitude());
            pos.put("lon", mAMapLocation.getLongitude());
            map.put("data", pos);
        } else {
            map.put("flag", 0);
            map.put("msg", "位置获取失败！");
            map.put("errrorCode", 99999);
        }
        JSONObject jsonObject = new JSONObject(map);
        LogUtil.i("获取位置:" + jsonObject.toString());
        // The reply is completed synchronously inside this call, including when doNavigation
        // passes its own handler.
        handler.complete(jsonObject);

    }


    /**
     * 启动导航
     */
    @JavascriptInterface
    public void doNavigation(Object msg, final CompletionHandler<Object> handler) {
        Log.i("TAG", "JsApi.doNavigation" + msg);
        Gson gson = new Gson();
        // Parsed first so that the anonymous handler below can read toPosition from a final local.
        final Navigation navigation = gson.fromJson(msg.toString(), Navigation.class);
        // Reuses getLocation with a local handler. Its JSON reply is parsed back into a Loaction,
        // and flag 0 stops with a toast. The page's own handler is never completed.
        getLocation(null, new CompletionHandler() {
            @Override
            public void complete(Object retValue) {
                Log.i("TAG", "complete:" + retValue);
                Gson gson = new Gson();
                Loaction loaction = gson.fromJson(retValue.toString(), Loaction.class);
                if (loaction.flag == 0) {
                    ToastUtil.showLong("获取位置失败，无法导航！");
                    return;
                }
                LatLng peoLatLng = new LatLng(loaction.data.lat, loaction.data.lon);
                // The destination comes from the page; the start point is the cached device fix.
                LatLng vehLatLng = new LatLng(navigation.toPosition.lat, navigation.toPosition.lon);

                Intent intent = new Intent(activity, GPSNaviActivity.class);
                // SINGLE_TOP reuses GPSNaviActivity when it is already on top, instead of stacking
                // a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("peoLatLng", peoLatLng);
                intent.putExtra("vehLatlng", vehLatLng);
                activity.startActivity(intent);
            }

            @Override
            public void complete() {

            }

            @Override
            public void setProgressData(Object value) {

            }
        });
    }


    /**
     * Each call builds a new client, and the client polls every 3000 ms in high-accuracy mode.
     * This must run before stopLocationService, which destroys the client created here.
     */
    public void startLocationService() {
        //初始化client
        mAMapLocationClient = new AMapLocationClient(BSJApplication.application);
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        //设置定位监听
        mAMapLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                Map map = new HashMap<>();
                // A null or failed fix is ignored, so mAMapLocation keeps the last good position.
                if (amapLocation != null && amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    map.put("flag", 1);
                    map.put("msg", "位置改变");
                    Map pos = new HashMap<>();
                    pos.put("lat", amapLocation.getLatitude());
                    pos.put("lon", amapLocation.getLongitude());
                    map.put("data", pos);

                    // The first fix is only stored. A later fix is pushed only when the page is
                    // ready and the move exceeds 0.00011 degrees of latitude or 0.000085 of
                    // longitude. For example, latitude going from 30.00000 to 30.00015 differs by
                    // 0.00015 and is pushed; 30.00005 is not.
                    if (mAMapLocation != null && activity.isReady) {
                        if (
                                Math.abs(amapLocation.getLatitude() - mAMapLocation.getLatitude()) > 0.00011
                                        || Math.abs(amapLocation.getLongitude() - mAMapLocation.getLongitude()) > 0.000085
                                ) {
                            activity.callHandler("changeLocation", new Object[]{new JSONObject(map)}, null);
                        }
                    }
                    // Stored even when nothing was pushed, so each comparison is against the
                    // previous fix, not the last pushed one.
                    mAMapLocation = amapLocation;
                }
            }
        });
        //设置定位模式
        //为：高精度模式，低功耗模式，仅设备模式。
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置时间间隔
        locationOption.setInterval(3000);
        //给定位客户端对象设置定位参数
        mAMapLocationClient.setLocationOption(locationOption);
        //启动定位
        mAMapLocationClient.startLocation();
    }

    public void stopLocationService() {
        // Needs a prior startLocationService call; otherwise the client field is null.
        mAMapLocationClient.onDestroy();
    }

    /**
     * 获取设备信息
     */
    @JavascriptInterface
    public void getIMEI(Object msg, CompletionHandler<Object> handler) {
        Log.i("TAG", "JsApi.getIMEI");

        Context mContext = BSJApplication.application;
        String mobileImei = null;
        Map map = new HashMap<>();
        // getDeviceId throws SecurityException, a RuntimeException, when READ_PHONE_STATE is not
        // granted. The catch then leaves APP_UUID empty.
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                map.put("APP_UUID", "");
            }
            mobileImei = tm.getDeviceId();
            // 设备标识为空时用Android_id代替
            if (mobileImei == null) {
                mobileImei = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            map.put("APP_UUID", mobileImei);
        } catch (RuntimeException e) {
            e.printStackTrace();
            map.put("APP_UUID", "");
        } finally {
            // The finally block adds the three fixed push entries on both the success path and the
            // failure path.
            map.put("PushKey", "YOUR_PUSH_KEY");
            map.put("PushSecret", "YOUR_PUSH_SECRET");
            map.put("userID", "YOUR_USER_ID");
        }
        JSONObject jsonObject = new JSONObject(map);
        handler.complete(jsonObject);

    }

    /**
     * 下载并解压文件
     */
    @JavascriptInterface
    public void doUpdateFiles(Object msg, final CompletionHandler<Object> handler) {
        Log.i("TAG", "JsApi.doUpdateFiles" + msg);
        Gson gson = new Gson();
        final Version version = gson.fromJson(msg.toString(), Version.class);

        // Rejects an unzipPath that resolves outside FILE_PATH, such as one climbing out with ../.
        // The check runs before anything is downloaded.
        if (!isInsideDir(new File(IContants.FILE_PATH), new File(IContants.FILE_PATH + version.unzipPath))) {
            Map map = new HashMap<>();
            map.put("flag", 0);
            map.put("msg", "更新失败");
            JSONObject jsonObject = new JSONObject(map);
            handler.complete(jsonObject);
            return;
        }

        File file = new File(IContants.FILE_PATH + "/download/");
        // mkdirs also creates any missing parent directories of the download folder.
        if (!file.exists()) {
            file.mkdirs();
        }
        RequestParams rp = new RequestParams(version.downloadPath);
        // Every update uses this same fixed save path.
        rp.setSaveFilePath(IContants.FILE_PATH + "/download/update");
        x.http().get(rp, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                // Extraction starts only after the download succeeds. ZipExtractorTask's CallBack
                // onSuccess becomes a flag 1 reply and onError becomes a flag 0 reply.
                ZipExtractorTask task = new ZipExtractorTask(result.getPath(),
                        IContants.FILE_PATH + version.unzipPath, BSJApplication.application, true, new CallBack() {
                    @Override
                    public void onSuccess() {
                        Map map = new HashMap<>();
                        map.put("flag", 1);
                        map.put("msg", "更新成功");
                        JSONObject jsonObject = new JSONObject(map);
                        handler.complete(jsonObject);
                        System.out.println("更新成功");
                    }

                    @Override
                    public void onError() {
                        Map map = new HashMap<>();
                        map.put("flag", 0);
                        map.put("msg", "更新失败");
                        JSONObject jsonObject = new JSONObject(map);
                        handler.complete(jsonObject);
                        System.out.println("解压失败");
                    }
                }
                );
                task.execute();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                // A failed download shows a toast, then replies with flag 0 like a failed
                // extraction does.
                Toast.makeText(BSJApplication.application, "下载失败，请检查网络和SD卡", Toast.LENGTH_SHORT).show();
                System.out.println("下载失败");
                Map map = new HashMap<>();
                map.put("flag", 0);
                map.put("msg", "更新失败");
                JSONObject jsonObject = new JSONObject(map);
                handler.complete(jsonObject);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
            }
        });
    }

    /**
     * Canonical paths resolve .. segments and symlinks before comparing. The separator is appended
     * so that a sibling whose name starts the same way does not match: with base /data/files, the
     * target /data/files2/x starts with "/data/files" but not with "/data/files/". An IOException
     * while resolving counts as outside.
     */
    private static boolean isInsideDir(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @JavascriptInterface
    public void doGet(Object msg, final CompletionHandler<Object> handler) {
        Log.i("TAG", "JsApi.doGet" + msg);

        // msg is used directly as the request URL.
        RequestParams rp = new RequestParams(msg.toString());

        // Shared by the callbacks, each of which fills flag and data: 1 with the response body, 0
        // with the error message, -1 when cancelled.
        final Map map = new HashMap<>();
        x.http().get(rp, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                map.put("flag", 1);
                map.put("data", result);
                JSONObject jsonObject = new JSONObject(map);
                handler.complete(jsonObject);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                map.put("flag", 0);
                map.put("data", ex.getMessage());
                JSONObject jsonObject = new JSONObject(map);
                handler.complete(jsonObject);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                map.put("flag", -1);
                map.put("data", "cancelled");
                JSONObject jsonObject = new JSONObject(map);
                handler.complete(jsonObject);
            }

            @Override
            public void onFinished() {

            }
        });
    }


    // JS调用
    @JavascriptInterface
    public String testNoArgSyn(Object msg) throws JSONException {
        // Ignores msg and returns a fixed string.
        return "testNoArgSyn" + " called [ syn call]";

    }


}
