/*
 * Holds four layout identifier constants, set once in a static initializer when the class loads.
 */
package app.resources2;

@SuppressWarnings("unused")
public abstract class LayoutIds {

    /**
     * Not a compile-time constant, so callers read it rather than inlining it.
     */
    public static final int layoutPrimary;

    public static final int layoutSecondary;

    public static final int layoutTertiary;

    public static final int layoutQuaternary;

    static {
        layoutPrimary = 2131558500;
        layoutSecondary = 2131558657;
        layoutTertiary = 2131558658;
        layoutQuaternary = 2131558659;
    }

}
