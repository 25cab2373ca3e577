/*
 * Exposes the AMap location SDK to Cordova JavaScript as the actions "getLocation" and
 * "stopLocation". For "getLocation", execute starts or resumes the shared location client on the
 * UI thread, then polls the volatile result field until the listener fills it, and replies with
 * success or error depending on its status. The listener runs on SDK callbacks and replaces result
 * with a new JSON object on each fix or failure. "stopLocation" and onDestroy stop the client and
 * drop it.
 */
package com.elrarel.plugins;

import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDGeolocation extends CordovaPlugin {

    protected static final String GDGEOLOCATION_TAG = "CDT_GDGeolocation";
    private CallbackContext _callbackContext;
    private MyLocationListenner mylistener = new MyLocationListenner();
    private AMapLocationClient mlocationClient=null;
    /**
     * Volatile because the listener writes it from the SDK callback while execute reads it in its
     * polling loop; null means no callback has reported yet.
     */
    private volatile JSONObject result=null;


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean success=true;
        this._callbackContext = callbackContext;
        if (action.equals("getLocation")) {
            startAMapLocation();
            // 等待监听器返回首个定位结果
            while(result==null){
                try {
                    // Checks every 100 ms, so a first fix arriving after about 2000 ms costs
                    // roughly 20 sleeps.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (result!=null){
                // Status 1 is written only for a successful fix; every other callback writes -1.
                if (result.getInt("status")==1){
                    callbackContext.success(result);
                }else {
                    callbackContext.error(result);
                }
            }
        } else if (action.equals("stopLocation")) {
            if (mlocationClient!=null&&mlocationClient.isStarted()){
                mlocationClient.stopLocation();//停止定位
                // Clearing the reference makes the next "getLocation" build a new client with the
                // listener and options again.
                mlocationClient=null;
            }
            // Replies 1 even if no client was running.
            _callbackContext.success(1);
        } else {
            _callbackContext.error(-1);
            // Returning false tells Cordova the action was not recognised.
            success=false;
        }
        return success;
    }

    private void startAMapLocation(){
        // The Runnable is only queued, so execute goes on to poll before the client may even
        // exist.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An existing client keeps the listener and options set when it was built and is
                // restarted only if stopped.
                if (mlocationClient!=null){
                    if (!mlocationClient.isStarted()){
                        mlocationClient.startLocation();
                    }
                }else {
                    Log.i(GDGEOLOCATION_TAG,"开始初始化定位信息");
                    //初始化定位
                    mlocationClient = new AMapLocationClient(cordova.getActivity());
                    //初始化定位参数
                    AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
                    //设置定位监听
                    mlocationClient.setLocationListener(mylistener);
                    //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
                    mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                    //设置两次定位之间的间隔
                    mLocationOption.setInterval(2000);
                    //设置定位参数
                    mlocationClient.setLocationOption(mLocationOption);
                    Log.i(GDGEOLOCATION_TAG,"定位信息初始化完成");
                    Log.i(GDGEOLOCATION_TAG,"启动定位");
                    //启动定位
                    mlocationClient.startLocation();
                    Log.i(GDGEOLOCATION_TAG,"获取最后一次定位的信息");
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        if (mlocationClient!=null&&mlocationClient.isStarted()){
            mlocationClient.stopLocation();
        }
        mlocationClient=null;
        super.onDestroy();
    }


    /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements AMapLocationListener {

            @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // A null location or any nonzero error code takes the failure branch.
            if (amapLocation != null && amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                Double geoLat = amapLocation.getLatitude();//获取纬度
                Double geoLng = amapLocation.getLongitude();//获取经度
                String address= amapLocation.getAddress();
                String city=amapLocation.getCity();
                long time=amapLocation.getTime();
                try {
                    JSONObject jsonObj=new JSONObject();
                    jsonObj.put("status",1);
                    jsonObj.put("latitude", geoLat);
                    jsonObj.put("longitude", geoLng);
                    jsonObj.put("address", address);
                    jsonObj.put("city", city);
                    jsonObj.put("time", time);
                    // Assigned only after every field is added, so the poller never sees a
                    // half-built object.
                    result=jsonObj;
                } catch (JSONException e) {
                    // On a JSON error result keeps its previous value.
                    Log.i(GDGEOLOCATION_TAG,"定位异常，json解析错误:"+e.getLocalizedMessage());
                }
            }else {
                try {
                    JSONObject jsonObj=new JSONObject();
                    // Failure replies carry only the status, with no coordinates or address.
                    jsonObj.put("status",-1);
                    result=jsonObj;
                } catch (JSONException e) {
                    Log.i(GDGEOLOCATION_TAG,"定位异常，json解析错误:"+e.getLocalizedMessage());
                }
            }
        }
    }
}
