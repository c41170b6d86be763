package com.talnelio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.welvanix.AppHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarrierTest {

    @Test
    public void getCarrierInfoReadsSim() throws Exception {
        AppHarness app = new AppHarness();
        TelephonyManager manager = (TelephonyManager) app.activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(manager).setSimOperatorName("Vodafone UK");
        shadowOf(manager).setSimOperator("23415");
        shadowOf(manager).setSimCountryIso("gb");

        JSONObject info = new JSONObject(app.exec("Carrier", "getCarrierInfo", "[]").result().getMessage());
        assertEquals("Vodafone UK", info.getString("carrierName"));
        assertEquals("gb", info.getString("countryCode"));
        assertEquals("234", info.getString("mcc"));
        assertEquals("15", info.getString("mnc"));

        shadowOf(manager).setSimOperator("310410");
        info = new JSONObject(app.exec("Carrier", "getCarrierInfo", "[]").result().getMessage());
        assertEquals("310", info.getString("mcc"));
        assertEquals("410", info.getString("mnc"));
    }
}
