// Stand-in for androidx.core's internal activity recreator (InstallPermissionTask's default branch); nothing in this app creates it.
package compat;

import android.os.Handler;
import android.os.Looper;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class HiddenApiState {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static Method relaunchMethod;
    public static Method primaryStopMethod;
    public static Method secondaryStopMethod;
    public static Field tokenField;
    public static Field clientRecordField;
}
