package smoke;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void resources() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("https://localhost:18443/api/", c.getString(garvovia.vixtechnology.com.vixmticketingsdk.R.string.base_url));
        assertEquals("Exit", c.getString(net.velberio.mobilityventis.R.string.exit));
    }
}
