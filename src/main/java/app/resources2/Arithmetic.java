/*
 * Adds two ints and scales the sum by a third.
 */
package app.resources2;

@SuppressWarnings("unused")
public abstract class Arithmetic {

    public static int sumTimes(final int a, final int b, final int c) {
        // For example, (2 + 3) * 4 gives 20.
        return (a + b)*c;
    }

}
