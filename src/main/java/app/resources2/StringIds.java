/*
 * Holds three string identifier constants, assigned in a static initializer when the class loads.
 */
package app.resources2;

@SuppressWarnings("unused")
public abstract class StringIds {

    public static final int stringFirst;

    public static final int stringSecond;

    public static final int stringThird;

    static {
        stringFirst = 2131951672;
        stringSecond = 2131951750;
        stringThird = 2131952040;
    }

}
