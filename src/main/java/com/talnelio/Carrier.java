/*
 * Cordova plugin that answers the getCarrierInfo action with one JSON object, built from the SIM's
 * operator name, ISO country code and operator code. The operator code is split into its first
 * three characters (mcc) and the rest (mnc).
 */
package com.talnelio;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Carrier extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = false;
        if (action.equals("getCarrierInfo")) {

            TelephonyManager manager = (TelephonyManager) cordova.getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String carrierName = manager.getSimOperatorName();
            String simOperator = manager.getSimOperator();
            // Math.min keeps both substrings in bounds when the operator code is shorter than
            // three characters. For example, "310260" gives mcc "310" and mnc "260", and "31"
            // gives mcc "31" and an empty mnc.
            String mcc = simOperator.substring(0, Math.min(simOperator.length(), 3));
            String countryCode = manager.getSimCountryIso();
            String mnc = simOperator.substring(Math.min(simOperator.length(), 3));

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("carrierName", carrierName);
            jsonObject.put("countryCode", countryCode);
            jsonObject.put("mcc", mcc);
            jsonObject.put("mnc", mnc);

            callbackContext.success(jsonObject);
            result = true;
        }
        // Any other action returns false, which Cordova treats as an unhandled action.
        return result;
    }
}
