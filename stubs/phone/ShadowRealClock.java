// The stand-in phone's clock, used by the launcher alone: real time, where Robolectric's paused clock
// would run the command's 10 s, 20 s and 3 s waits in no time at all.
package phone;

import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class ShadowRealClock extends ShadowPausedSystemClock {
    @Implementation
    protected static long uptimeMillis() {
        return System.nanoTime() / 1_000_000;
    }

    @Implementation
    protected static long elapsedRealtime() {
        return System.nanoTime() / 1_000_000;
    }

    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
