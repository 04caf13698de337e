/*
 * Replaces Robolectric's shadow of WindowManagerImpl so that adding a window goes through the same
 * token check as on a device, before falling back to ShadowWindowManagerImpl. The class is named
 * by string because it is hidden from the SDK.
 */
package app.zenrilin.mtorch;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host part that Robolectric leaves out: Android refuses an application window that has neither a
 * token nor a parent window, such as a dialog shown from a service, with BadTokenException.
 */
@Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
public class ShadowTokenCheckingWindowManager extends ShadowWindowManagerImpl {
    @RealObject
    private Object windowManager;

    @Implementation
    @Override
    public void addView(View view, ViewGroup.LayoutParams params) {
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) params;
        // Only application window types are checked; system types such as overlays pass as before.
        // A token, or a manager made for a parent window as an activity's is, lets the window
        // through. Example: a dialog from a service has type TYPE_APPLICATION, no token and no
        // parent, so it throws.
        if (p.type >= WindowManager.LayoutParams.FIRST_APPLICATION_WINDOW
                && p.type <= WindowManager.LayoutParams.LAST_APPLICATION_WINDOW
                && p.token == null
                && ReflectionHelpers.getField(windowManager, "mParentWindow") == null)
            throw new WindowManager.BadTokenException("Unable to add window -- token null is not for an application");
        super.addView(view, params);
    }
}
