package com.obvetor.erp;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Compose ui-test runs the screens' coroutines on an unconfined test dispatcher, so code after a
 * network call resumes on the IO thread, where the app (on the main thread in a real run) makes its
 * Toasts. This lets a Toast be made there, recorded as ShadowToast records it.
 */
@Implements(Toast.class)
public class AnyThreadToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        return ShadowToast.makeText(context, text, duration);
    }
}
