package dd;

public abstract class e0_2 {
    /**
     * Built once at class load from the Ktor UserAgent plugin name and shared by all callers.
     */
    private static final xf.a_2 a = pd.a_2.a("io.ktor.client.plugins.UserAgent");

    public static final xf.a_2 a() {
        return a;
    }
}
