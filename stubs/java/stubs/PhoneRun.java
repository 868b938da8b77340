// The start command's run under Robolectric, in its NATIVE graphics mode so the screen can be saved.
package stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneRun {
    @Test public void run() throws Exception {
        Phone.run(System.getProperty("phone.steps", "").split("\u0000"));
    }
}
