package com.talranor.gifoji;

import com.facebook.AccessToken;
import com.facebook.FacebookStandIn;
import com.parse.ParseTestReset;
import com.talranor.gifoji.dbhandler.DatabaseConnection;
import com.talranor.gifoji.util.GifojiUtils;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

/** Every test runs the app's GifojiApplication; this undoes its static state afterwards. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @After
    public void resetStaticState() throws Exception {
        ParseTestReset.reset();
        FacebookStandIn.account = null;
        AccessToken.setCurrentAccessToken(null);
        GifojiUtils.deleteDirectory(new File(GifojiUtils.PATH)); // the GIF cache outlives the test
        GifojiUtils.isFirstInstalled = GifojiUtils.isSkipPressed = GifojiUtils.isTestingChanged = false;
        Field database = DatabaseConnection.class.getDeclaredField("mInstance"); // bound to this test's context
        database.setAccessible(true);
        database.set(null, null);
    }
}
