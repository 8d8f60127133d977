package uk.fennora.tipugpu;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnPairing() {
        var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.screen(activity).toString(), Host.shows(activity, "Pair with your PC"));
    }
}
