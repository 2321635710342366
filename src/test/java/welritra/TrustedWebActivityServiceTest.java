/*
 * Checks that calls made through the interface TrustedWebActivityService.Stub.asInterface builds
 * around a local stub reach that stub and return its answers. The recording subclass keeps the
 * callback and payment event it receives and echoes invokeCustomCommand's name and "n" argument.
 * The one test compares both with what it passed in, and expects asInterface to give null for a
 * null binder.
 */
package welritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrustedWebActivityServiceTest {
    /** The service side: answers from what the proxy sent. */
    private static class Service extends TrustedWebActivityService.Stub {
        /**
         * Starts as a non-null Bundle, so the assertNull after sendPaymentEvent(null) proves that
         * call got through and overwrote it.
         */
        Bundle paymentEvent = new Bundle();
        IBinder callback;

        @Override
        public Bundle invokeCustomCommand(String commandName, Bundle args, IBinder callback) {
            this.callback = callback;
            Bundle result = new Bundle();
            // With the test's "cmd" and n = 3 this yields "cmd:3"; Bundle.getInt gives 0 for a
            // missing key.
            result.putString("echo", commandName + ":" + args.getInt("n"));
            return result;
        }

        @Override
        public Bundle getPlatformInfo() {
            return null;
        }

        @Override
        public Bundle getCurrentState() {
            return null;
        }

        @Override
        public int getApiVersion() {
            // A fixed 7 lets the test tell the stub's answer from a default 0.
            return 7;
        }

        @Override
        public Bundle sendNotification(Bundle params) {
            return null;
        }

        @Override
        public Bundle checkPermission(Bundle permissionWrapper) {
            return null;
        }

        @Override
        public void sendPaymentEvent(Bundle eventWrapper) {
            paymentEvent = eventWrapper;
        }
    }

    @Test
    public void proxyCallsReachTheStubAndReturnItsAnswers() throws Exception {
        Service service = new Service();
        TrustedWebActivityService proxy = TrustedWebActivityService.Stub.asInterface(service);
        Binder callback = new Binder();
        Bundle args = new Bundle();
        args.putInt("n", 3);

        Bundle answer = proxy.invokeCustomCommand("cmd", args, callback);

        assertEquals("cmd:3", answer.getString("echo"));
        // assertSame demands the very Binder object handed to the proxy, not an equal one.
        assertSame(callback, service.callback);
        assertEquals(7, proxy.getApiVersion());
        proxy.sendPaymentEvent(null);
        assertNull(service.paymentEvent);
        assertNull(TrustedWebActivityService.Stub.asInterface(null));
    }
}
