/*
 * Reports which heartbeat scope is due for an agent; each Scope carries a fixed integer code from
 * 0 to 3.
 */
package app.heartbeat;

public interface ScopeProvider {
    Scope checkScope(String str);

    public enum Scope {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        private final int value;

        private Scope(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
