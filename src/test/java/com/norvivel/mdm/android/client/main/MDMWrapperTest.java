package com.norvivel.mdm.android.client.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norvivel.mdm.android.client.AppStartTest;
import com.norvivel.mdm.android.client.FreshInstall;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.filecommands.FileTools;
import com.norvivel.mdm.android.client.helpers.FlagHelper;
import com.norvivel.mdm.android.client.helpers.SMSHelper;
import com.norvivel.mdm.android.client.ui.DefaultActivity;
import com.norvivel.mdm.android.client.ui.SimChanged;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The state rules the jobs rest on: file flags, stored strings, state kept across a restart, and the start's routing. */
@RunWith(RobolectricTestRunner.class)
public class MDMWrapperTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() throws Exception {
        FreshInstall.reset();
    }

    @Test
    public void flagsAreSetAbsentOrNever() {
        MDMWrapper w = MDMWrapper.getInstance();
        long before = System.currentTimeMillis();
        w.setFlag(Constants.Flags.KME_Setup.toString());
        assertTrue(w.getFlag(Constants.Flags.KME_Setup.toString()) >= before);
        assertTrue(w.pickFlag(Constants.Flags.KME_Setup));
        assertFalse("a picked flag is consumed", w.pickFlag(Constants.Flags.KME_Setup));
        assertEquals(-1, w.getFlag(Constants.Flags.KME_Setup.toString()));
        assertFalse(FlagHelper.has(Constants.Flags.KME_Setup));

        // a flag file holding no time: present, but never set
        FileTools.saveString(Constants.Flags.KME_Setup.toString(), "never");
        assertEquals(0, w.getFlag(Constants.Flags.KME_Setup.toString()));
        assertTrue(FlagHelper.has(Constants.Flags.KME_Setup));
        assertFalse(MDMWrapper.hasFlag(ctx, Constants.Flags.KME_Setup.toString()));
        assertFalse(w.pickFlag(Constants.Flags.KME_Setup));
    }

    @Test
    public void storedStringsRoundTripAndGo() {
        MDMWrapper.storeString(ctx, "activation_code", " QR:1234,x \n");
        assertEquals("QR:1234,x", MDMWrapper.loadString(ctx, "activation_code"));
        assertEquals("QR:1234,x", FileTools.loadString("activation_code"));
        assertTrue(SMSHelper.isEnrolled());
        assertTrue(MDMWrapper.removeStoredString("activation_code"));
        assertNull(MDMWrapper.loadString(ctx, "activation_code"));
        assertTrue("removing what is absent", MDMWrapper.removeStoredString("activation_code"));
        assertFalse(SMSHelper.isEnrolled());
    }

    @Test
    public void stateFlagsAndDatabaseOutliveTheInstance() throws Exception {
        assertEquals(MDMWrapper.HiddenState.FIRST_RUN, MDMWrapper.getInstance().loadState());
        MDMWrapper.getInstance().storeState(MDMWrapper.HiddenState.OFFLINE);
        MDMWrapper.getInstance().setFlag("CONNECTED_SUCCESFULLY_FLAG");
        MDMWrapper.getInstance().getDB().setString("k", "v");

        FreshInstall.reset();
        MDMWrapper w = MDMWrapper.getInstance();
        assertEquals(MDMWrapper.HiddenState.OFFLINE, w.loadState());
        assertTrue(w.getFlag("CONNECTED_SUCCESFULLY_FLAG") > 0);
        assertEquals("v", w.getDB().getString("k", null));
    }

    @Test
    public void startGoesByStateAndSimChange() throws Exception {
        MDMWrapper.getInstance().storeState(MDMWrapper.HiddenState.WAIT_FOR_NEXT_CONNECTION);
        assertEquals(DefaultActivity.class, AppStartTest.start().getClass());

        MDMWrapper.getInstance().prepareSimChangeWipe();
        assertEquals(SimChanged.class, AppStartTest.start().getClass());
    }
}
