package ads.core;

import com.google.android.gms.ads.VersionInfo;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

/**
 * Converts a dotted-decimal version string (e.g. "21.0.0") into a
 * {@link VersionInfo} object.
 */
public final class VersionParser {

    public static VersionInfo parseVersion(String raw) {
        // Split on dots
        String[] parts = StringsKt.split(raw, new String[]{"."}, false, 0)
                .toArray(new String[0]);

        // Coerce each part to int; non-numeric → 0
        List<Integer> ints = new ArrayList<>(parts.length);
        for (String part : parts) {
            int n = 0;
            try {
                // A non-numeric part such as "1a" counts as 0 and does not stop the parse.
                n = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                n = 0;
            }
            ints.add(n);
        }

        if (ints.size() >= 3) {
            return new VersionInfo(ints.get(0), ints.get(1), ints.get(2));
        }
        return new VersionInfo(0, 0, 0);
    }
}
