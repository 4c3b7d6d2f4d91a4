package com.norvivel.mdm.android.client.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.norvivel.mdm.android.client.FreshInstall;
import com.norvivel.mdm.android.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone number the server asks to confirm starts with the calling code of the SIM's country. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberPrefixTest {

    @Test
    public void phoneNumberStartsWithTheSimCountryCode() throws Exception {
        FreshInstall.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("es");
        PhoneNumberConfirmationActivity screen = Robolectric.buildActivity(PhoneNumberConfirmationActivity.class,
                new Intent(app, PhoneNumberConfirmationActivity.class)).setup().get();
        assertEquals("+34", ((TextView) screen.findViewById(R.id.edit_phone)).getText().toString());
    }
}
