/*
 * Declares one custom permission name as a compile-time string constant.
 */
package cn.ixdevik.android.client;

public final class Manifest {

    public static final class permission {
        public static final java.lang.String WRITE_BOX=
                "cn.ixdevik.android.client.permission.WRITE_BOX";
    }
}
