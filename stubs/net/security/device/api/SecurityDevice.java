// Stand-in for the device-risk SDK (not served here): every token is code 10000 with a fresh
// random token.
package net.security.device.api;

import java.util.UUID;

public class SecurityDevice {
    private static final SecurityDevice instance = new SecurityDevice();

    public static SecurityDevice getInstance() {
        return instance;
    }

    public SecurityToken getDeviceToken() {
        return new SecurityToken(10000, UUID.randomUUID().toString().replace("-", ""));
    }
}
