// Stand-in for the OAID SDK, which asks the phone's OAID service (neither is served here).
// It calls the listener before it returns: a device with an ANDROID_ID is supported and its OAID
// is a name-based UUID of that id; a device without one is unsupported.
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MdidSdkHelper {
    private static final int SUPPORTED = 0;
    private static final int UNSUPPORTED_DEVICE = 1008612;

    /**
     * isLogOn is ignored in this stub, whereas the real SDK uses it to switch its own logging on
     * or off.
     */
    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        boolean supported = androidId != null && !androidId.isEmpty();
        String oaid = supported ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString() : "";
        listener.OnSupport(supported, new IdSupplier() {
            @Override
            public boolean isSupported() {
                return supported;
            }

            @Override
            public String getOAID() {
                return oaid;
            }
        });
        return supported ? SUPPORTED : UNSUPPORTED_DEVICE;
    }
}
