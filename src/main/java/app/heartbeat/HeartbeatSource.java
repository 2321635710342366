/*
 * Supplies all stored heartbeats as one encoded string through a Task.
 */
package app.heartbeat;

import com.google.android.gms.tasks.Task;

public interface HeartbeatSource {
    Task getSerializedHeartbeats();
}
