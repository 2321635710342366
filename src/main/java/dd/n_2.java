package dd;

public abstract class n_2 {
    /**
     * Built once at class load from the Ktor HttpPlainText plugin name and shared by all callers.
     */
    private static final xf.a_2 a = pd.a_2.a("io.ktor.client.plugins.HttpPlainText");

    public static final xf.a_2 a() {
        return a;
    }
}
