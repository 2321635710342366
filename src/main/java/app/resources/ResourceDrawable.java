/*
 * One drawable id, assigned at class initialization and read at run time rather than inlined into
 * callers.
 */
package app.resources;

public abstract class ResourceDrawable {

    public static final int baseDrawableId;

    static {
        baseDrawableId = 2130903044;
    }

}
