/*
 * Holds the app's custom push-message permission name as a string constant.
 */
package cn.quavobex.tourist;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="cn.quavobex.tourist.permission.JPUSH_MESSAGE";
    }
}
