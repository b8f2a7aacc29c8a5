/*
 * Sends JSON payloads to a remote interstitial message service over asynchronous HTTP and passes
 * parsed replies to callbacks the caller supplies. Each call puts its arguments into a JSONObject
 * and sends that JSON text as a single request parameter named payload. The delete and mark-read
 * calls go through makeAsyncHttpCall as PUT requests whose replies are only logged. The
 * inbox-state and single-message calls send GET requests and report through
 * OLInterstitialReturnList or OLInterstitialReturnMessage. Every method is static, shares only the
 * endpoint strings, and returns before the server answers.
 */
package com.pribelix.android.interstitial;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pribelix.android.library.OlAndroidLibrary;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *This class makes asynchronous http calls to an Interstitial API to grab notification messages
 *
 * 
 */
public class OLAndroidInterstitialLibrary  {
  /** Logging tag */
    private static final String TAG = "OLAL-Lib";

    /**
     * Each endpoint below is built by appending a path to this base when the class is initialized.
     */
    private static final String urlbase = "https://interstitial.vendor.example/rich-mail-center-api";
    private static String getInboxState = urlbase + "/check-state";
    private static String getMessage =  urlbase + "/get-notification";
    private static String deleteMessage =  urlbase + "/mark-deleted";
    private static String updateMessage =  urlbase + "/mark-read";
    

    //******************************************************
    // Interstitial API Calls
    //******************************************************
    public static void deleteMessageOnServer(int notification_id, String tracking_id, String app_key) {
        //Set up a JSON object with notification_id, tracking_id, and appkey
        JSONObject json = new JSONObject();
        // If a put throws, no request is sent; the error is only logged and the caller is never
        // told.
        try {
            //Fill and serialize the JSON Object
            json.put("notification_id", notification_id);
            json.put("appkey", app_key);
            json.put("tracking_id", tracking_id);
            // The call is asynchronous, so this method returns before the server replies, and the
            // outcome is only written to the log.
            makeAsyncHttpCall(json.toString(),deleteMessage );
        } catch (JSONException ex) {
            Log.e(TAG,"OLInterstitial: JSON Error in DeleteMessage: " + ex);
        }
        
    }     
    
    
    /**
     * Builds the same payload shape as deleteMessageOnServer but sends it to the mark-read
     * endpoint.
     */
    public static void updateMessageReadStatusOnServer(int notification_id, String tracking_id, String app_key){

        JSONObject json = new JSONObject();
        try {
            json.put("notification_id", notification_id);
            json.put("appkey", app_key);
            json.put("tracking_id", tracking_id);
            makeAsyncHttpCall(json.toString(), updateMessage);
        } catch (JSONException ex) {
            Log.e(TAG,"OLInterstitial: JSON Error in UpdateMessageRead: " + ex);
        }        
    }    
    
    
    /**
     * responseHandler gets onSuccess with the notification list or onFailure; if building the
     * payload throws, neither callback runs.
     */
    public static void getInterstitialInboxStateFromServer(String tracking_id, String app_key, String state_hash, final OLInterstitialReturnList responseHandler){    
        try{
            JSONObject json = new JSONObject();
            json.put("tracking_id", tracking_id);
            json.put("appkey", app_key);
            json.put("state_hash", state_hash);
            
            RequestParams params = new RequestParams();
            // The whole JSON text goes in one parameter named payload rather than as separate
            // fields.
            params.put("payload", json.toString());
            Log.i(TAG,"OLInterstitial: GetState JSON toString: "+ params.toString());

             // A new AsyncHttpClient is created on each call, so no client settings carry over
             // between requests.
             AsyncHttpClient client = new AsyncHttpClient();
             client.get(getInboxState, params, new JsonHttpResponseHandler() {
                 @Override
                 public void onSuccess(JSONObject response) {
                    Log.i(TAG,"OLInterstitial: GetState Success: " + response.toString());
                    
                    try {
                        ArrayList<JSONObject> notifications = new ArrayList<JSONObject>();
                        // If the reply has no "notification" array, the error is logged and
                        // responseHandler receives onFailure.
                        Log.i(TAG,"OLInterstitial: Response String: "+ response.getJSONArray("notification"));

                        JSONArray array_response = response.getJSONArray("notification");
                        Log.i(TAG,"OLInterstitial: Array Length: "+ array_response.length());

                        // Elements are copied in server order, and an empty array yields an empty
                        // list passed to onSuccess. An element that is not an object throws here,
                        // so the caller gets onFailure instead of a partial list.
                        for (int i = 0; i < array_response.length(); i++) {
                            JSONObject row = array_response.getJSONObject(i);
                            notifications.add(row);
                        }                        
                        responseHandler.onSuccess(notifications);
                        
                    } catch (JSONException ex) {
                        Log.i(TAG,"OLInterstitial: GetState Success JSON Error: "+ex );
                        responseHandler.onFailure();
                    }

                 }
                 
                 // Each failure overload, whatever body type the library parsed, logs the error
                 // and forwards it to onFailure.
                 @Override
                 public void onFailure(Throwable e, JSONObject response){
                    Log.e(TAG, "OLInterstitial: GetState Error " + e + ": " + response);
                    responseHandler.onFailure();
                 }
                 
                 @Override
                 public void onFailure(Throwable e, JSONArray response){
                    Log.e(TAG, "OLInterstitial: GetState Error Array " + e + ": " + response);
                    responseHandler.onFailure();
                 }
                 
                 @Override
                 public void onFailure(Throwable e, String response){
                    Log.e(TAG, "OLInterstitial: GetState Error Array " + e + ": " + response);
                    responseHandler.onFailure();
                 }
              });                                         
        } catch (JSONException ex) {
            Log.e(TAG,"OLInterstitial: JSON Error in GetState: " + ex);
        }        
    }
    
    /**
     * notification_id is a String here, while the delete and mark-read calls take an int.
     */
    public static void getInterstitialMessageFromServer(String notification_id, String tracking_id, String app_key, final OLInterstitialReturnMessage responseHandler){                       
        try{            
            JSONObject json = new JSONObject();
            json.put("tracking_id", tracking_id);
            json.put("appkey", app_key);            
            json.put("notification_id", notification_id);

            Log.i(TAG,"OLInterstitial: GetOne PayLoad: "+ json.toString());

            RequestParams params = new RequestParams();
            params.put("payload", json.toString());
            
             AsyncHttpClient client = new AsyncHttpClient();
             client.get(getMessage, params, new JsonHttpResponseHandler() {
                 @Override
                 public void onSuccess(JSONObject response) {
                    Log.i(TAG,"OLInterstitial: GetOne Success: " + response.toString());   
                    try {                        
                         // Parses the response text again into a new JSONObject, which is then
                         // handed to the Interstitial constructor.
                         JSONObject obj = new JSONObject(response.toString());

                        // A JSONException from that parse or from the Interstitial constructor is
                        // logged at SEVERE and reported through onFailure.
                        responseHandler.onSuccess(new Interstitial(obj));
                         
                    } 
                    catch (JSONException ex) {
                        //JSON Object Failure                                    
                        Logger.getLogger(OlAndroidLibrary.class.getName()).log(Level.SEVERE, null, ex);
                        responseHandler.onFailure();
                    }
                     
                 }
                 
                 // A reply whose top level is an array is only logged, so neither callback runs
                 // for it.
                 @Override
                 public void onSuccess(JSONArray response) {
                    Log.e(TAG,"OLInterstitial: GetOne Success Array: " + response.toString());                    
                 }
                 
                 @Override
                 public void onFailure(Throwable e, JSONObject response){
                    Log.e(TAG, "OLInterstitial: GetOne Error JSONObject " + e + ": " + response);
                    responseHandler.onFailure();
                 }
                 
                  @Override
                 public void onFailure(Throwable e, JSONArray response){
                    Log.e(TAG, "OLInterstitial: GetOne Error JSONArray " + e + ": " + response);
                    responseHandler.onFailure();
                 }
                 @Override
                 public void onFailure(Throwable e, String response){
                    
                    Log.e(TAG, "OLInterstitial: GetOne Error" + e + ": " + response);
                    responseHandler.onFailure();
                 }                 
              });


        } catch (JSONException ex) {
          // If the payload cannot be built, the error is logged and neither callback runs.
          Log.i(TAG,"OLInterstitial: JSON Error in Get One: " + ex);
        }        
    }
    
    /**
      *  Helper function to keep posting calls DRY
     */
    private static void makeAsyncHttpCall(String data, String strUrl){
        // The log text says Post, but the request below is sent with client.put as an HTTP PUT.
        Log.i(TAG, "OLInterstitial: Making Async Http Post Call");      
        Log.i(TAG, "OLInterstitial: URL:"+ strUrl + " - Data:" + data);
        //params  - keeping the DRY flow
        RequestParams params = new RequestParams();
        // data must already be serialized JSON text, because it is wrapped under payload just like
        // the GET calls.
        params.put("payload", data);

        //fire off the call
        try {

            AsyncHttpClient client = new AsyncHttpClient();
            // Replies are only logged, so the delete and mark-read callers never learn whether the
            // server accepted the change.
            client.put(strUrl, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {                  
                    Log.i(TAG,"OLInterstitial: Async Http Post Call Response: "+ response);                    
                }
                
                @Override
                public void onFailure(Throwable e, String response){ 
                    Log.i(TAG,"OLInterstitial: Async Http Post Call Error: "+ e +" : Content :" + response);
                }
            });
        } catch (Exception ex) {
            // This catches only exceptions thrown while the request is created or started; later
            // network errors arrive through onFailure above.
            Log.e(TAG,"OLInterstitial: Exception Occurred During Async HTTP Call - ",ex);

        }                 
        
    }  
        

    
}
