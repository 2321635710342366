package app.heartbeat;

/**
 * Marks a component that reads heartbeats; HeartbeatController stores heartbeats only while the
 * component runtime holds at least one.
 */
public interface HeartbeatConsumer {
}
