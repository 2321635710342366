package dd;

import ae.c1_2;

import java.util.Set;

public abstract class p_2 {
    private static final Set a;
    private static final xf.a_2 b;

    static {
        jd.t_2.a_2 companion = jd.t_2.b;
        // Built from the two values the jd.t_2 companion supplies and fixed for the life of the
        // class.
        a = c1_2.j(new jd.t_2[]{companion.a(), companion.b()});
        b = pd.a_2.a("io.ktor.client.plugins.HttpRedirect");
    }

    public static final Set a() {
        return a;
    }

    public static final xf.a_2 b() {
        return b;
    }

    public static final boolean c(jd.v_2 status) {
        return d(status);
    }

    private static final boolean d(jd.v_2 status) {
        int value = status.f0();
        jd.v_2.a_2 companion = jd.v_2.d;
        // True only when the integer code equals one of five companion codes; only the numeric
        // value is compared.
        return value == companion.s().f0() || value == companion.k().f0() || value == companion.S().f0() || value == companion.F().f0() || value == companion.O().f0();
    }
}
