/*
 * Expects p_2.c to be true for each of 301, 302, 303, 307 and 308 and false for 200 and 304, and
 * p_2.a to return exactly GET and HEAD.
 */
package dd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.ktor.http.HttpMethod;
import io.ktor.http.HttpStatusCode;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedirectRulesTest {
    @Test
    public void redirectsOnTheFiveRedirectCodesForGetAndHeadOnly() {
        HttpStatusCode.Companion codes = HttpStatusCode.Companion;
        for (int code : new int[]{301, 302, 303, 307, 308}) {
            assertTrue(p_2.c(codes.fromValue(code)));
        }
        assertFalse(p_2.c(codes.getOK()));
        // 304 Not Modified is in the 3xx range but is expected not to count as a redirect.
        assertFalse(p_2.c(codes.getNotModified()));
        assertEquals(Set.of(HttpMethod.Companion.getGet(), HttpMethod.Companion.getHead()), p_2.a());
    }
}
