/*
 * Records when each app user agent was active and hands the collected records out as one
 * compressed string. flushHeartbeats stores a heartbeat with the current time and user agent.
 * getSerializedHeartbeats reads and deletes all stored heartbeats, builds JSON, gzips it and
 * Base64-encodes it. checkScope reports whether a global heartbeat is due. All three hold this
 * object's monitor while touching storage, and the two task methods do their work on the injected
 * background executor.
 */
package app.heartbeat;

import android.content.Context;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Qualified;
import com.google.firebase.inject.Provider;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import useragent.UserAgentSource;

public class HeartbeatController implements HeartbeatSource, ScopeProvider {
    private final Context context;
    private final Executor executor;
    /**
     * Built by the private constructor as a lambda, so each get creates a new HeartbeatStorage for
     * the app's persistence key.
     */
    private final Provider store;
    /**
     * Registered HeartbeatConsumer instances; only their count is used, to skip flushing when
     * there are none.
     */
    private final Set agents;
    private final Provider userAgentProvider;

    @Override
    public synchronized ScopeProvider.Scope checkScope(String agent) {
        long now = System.currentTimeMillis();
        HeartbeatStorage dbStore = (HeartbeatStorage) this.store.get();
        if (dbStore.shouldSendGlobalHeartbeat(now)) {
            dbStore.updateGlobalHeartbeat();
            return ScopeProvider.Scope.GLOBAL;
        }
        return ScopeProvider.Scope.NONE;
    }

    public static Component createComponent() {
        Qualified executorDep = Qualified.qualified(Background.class, Executor.class);
        // Registers one instance under both HeartbeatSource and ScopeProvider, and the
        // FirebaseApp's persistence key keeps each app's heartbeat storage separate.
        return Component.builder(HeartbeatController.class, new Class[]{HeartbeatSource.class, ScopeProvider.class})
                .add(Dependency.required(Context.class))
                .add(Dependency.required(FirebaseApp.class))
                .add(Dependency.setOf(HeartbeatConsumer.class))
                .add(Dependency.requiredProvider(UserAgentSource.class))
                .add(Dependency.required(executorDep))
                .factory(ctx -> new HeartbeatController(
                        (Context) ctx.get(Context.class),
                        ((FirebaseApp) ctx.get(FirebaseApp.class)).getPersistenceKey(),
                        ctx.setOf(HeartbeatConsumer.class),
                        ctx.getProvider(UserAgentSource.class),
                        (Executor) ctx.get(executorDep)))
                .build();
    }

    @Override
    public Task getSerializedHeartbeats() {
        // While the device user is locked, no storage is read and the result is an empty string.
        return !UserManagerCompat.isUserUnlocked(this.context) ? Tasks.forResult("")
                : Tasks.call(this.executor, () -> {
                    synchronized (HeartbeatController.this) {
                        HeartbeatStorage dbStore = (HeartbeatStorage) HeartbeatController.this.store.get();
                        List list = dbStore.getAllHeartbeats();
                        // Stored heartbeats are deleted as soon as they are read, before encoding,
                        // so each one is handed out once.
                        dbStore.deleteAllHeartbeats();
                        JSONArray arr = new JSONArray();
                        for (int i = 0; i < list.size(); ++i) {
                            HeartbeatResult hb = (HeartbeatResult) list.get(i);
                            JSONObject obj = new JSONObject();
                            obj.put("agent", hb.getUserAgent());
                            obj.put("dates", new JSONArray(hb.getUsedDates()));
                            arr.put(obj);
                        }
                        JSONObject result = new JSONObject();
                        result.put("heartbeats", arr);
                        // The output has the shape {heartbeats: [{agent, dates}], version: 2} and
                        // is gzipped and then Base64-encoded.
                        result.put("version", "2");
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // URL-safe Base64 without padding or line wrapping
                        Base64OutputStream b64 = new Base64OutputStream(baos, 11);
                        // The nested try blocks close gzip before b64 on every path and add any
                        // close failure as a suppressed exception; gzip must close first so its
                        // trailer is written through the Base64 stream.
                        try {
                            GZIPOutputStream gzip = new GZIPOutputStream(b64);
                            try {
                                gzip.write(result.toString().getBytes("UTF-8"));
                            } catch (Throwable t) {
                                try {
                                    gzip.close();
                                } catch (Throwable t2) {
                                    t.addSuppressed(t2);
                                }
                                throw t;
                            }
                            gzip.close();
                        } catch (Throwable t) {
                            try {
                                b64.close();
                            } catch (Throwable t2) {
                                t.addSuppressed(t2);
                            }
                            throw t;
                        }
                        // Closing b64 flushes its last bytes into baos, so baos is read only after
                        // this.
                        b64.close();
                        return baos.toString("UTF-8");
                    }
                });
    }

    public Task flushHeartbeats() {
        // With no consumers or a locked user, nothing is stored and the task completes with null.
        return this.agents.size() <= 0 ? Tasks.forResult(null)
                : !UserManagerCompat.isUserUnlocked(this.context) ? Tasks.forResult(null)
                : Tasks.call(this.executor, () -> {
                    synchronized (HeartbeatController.this) {
                        HeartbeatStorage dbStore = (HeartbeatStorage) HeartbeatController.this.store.get();
                        long now = System.currentTimeMillis();
                        String ua = ((UserAgentSource) HeartbeatController.this.userAgentProvider.get()).getUserAgent();
                        // Stores the current time with the current user agent, which is read fresh
                        // from the provider on each flush.
                        dbStore.storeHeartbeat(now, ua);
                        return null;
                    }
                });
    }

    private HeartbeatController(Context context, String persistenceKey, Set agents, Provider userAgentProvider, Executor executor) {
        this(() -> new HeartbeatStorage(context, persistenceKey), agents, executor, userAgentProvider, context);
    }

    /**
     * Takes a storage provider directly, so a different store can be supplied in place of the
     * per-call HeartbeatStorage.
     */
    HeartbeatController(Provider store, Set agents, Executor executor, Provider userAgentProvider, Context context) {
        this.store = store;
        this.agents = agents;
        this.executor = executor;
        this.userAgentProvider = userAgentProvider;
        this.context = context;
    }
}
