/*
 * Builds a Firebase ComponentRuntime with a direct executor, a fixed user agent and the heartbeat
 * component. It checks that the daily scope is granted once and that the payload holds today's
 * heartbeat for that agent. It also checks that stored heartbeats are handed out only once.
 */
package app.heartbeat;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Base64;

import com.google.firebase.FirebaseApp;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.Qualified;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import useragent.UserAgentSource;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatControllerTest {
    private static JSONObject decode(Object payload) throws Exception {
        // Undoes the payload layer by layer: URL-safe Base64, then gunzip, then UTF-8 text parsed
        // as JSON.
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode((String) payload, Base64.URL_SAFE)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return new JSONObject(out.toString("UTF-8"));
    }

    @Test
    public void sendsOneGlobalHeartbeatADayAndServesStoredHeartbeatsOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Runs each task on the calling thread, so background work is done before the next
        // statement and getResult below reads a completed task.
        Executor direct = Runnable::run;
        ComponentRuntime runtime = ComponentRuntime.builder(direct)
                .addComponent(Component.of(context, Context.class))
                .addComponent(Component.of(FirebaseApp.initializeApp(context), FirebaseApp.class))
                .addComponent(Component.intoSet(new HeartbeatConsumer() {}, HeartbeatConsumer.class))
                .addComponent(Component.of((UserAgentSource) () -> "game-1.0", UserAgentSource.class))
                .addComponent(Component.of(direct, Qualified.qualified(Background.class, Executor.class)))
                .addComponent(HeartbeatController.createComponent())
                .build();

        ScopeProvider scopes = runtime.get(ScopeProvider.class);
        // The first check of the day for an agent gets GLOBAL; a second check the same day gets
        // NONE.
        assertEquals(ScopeProvider.Scope.GLOBAL, scopes.checkScope("game"));
        assertEquals(ScopeProvider.Scope.NONE, scopes.checkScope("game"));

        HeartbeatController controller = (HeartbeatController) runtime.get(HeartbeatSource.class);
        // The flush stores today's heartbeat, so the serialized result below has one entry.
        controller.flushHeartbeats();
        JSONObject sent = decode(controller.getSerializedHeartbeats().getResult());
        // The expected date is today's in UTC as yyyy-MM-dd.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("{\"heartbeats\":[{\"agent\":\"game-1.0\",\"dates\":[\"" + day.format(new Date())
                + "\"]}],\"version\":\"2\"}", sent.toString());
        // A second read finds no heartbeats, because the first read took the stored ones.
        assertEquals(0, decode(controller.getSerializedHeartbeats().getResult()).getJSONArray("heartbeats").length());
    }
}
