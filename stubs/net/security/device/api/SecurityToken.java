// Stand-in for the device-risk SDK's token (the SDK is not served here); see SecurityDevice.
package net.security.device.api;

public class SecurityToken {
    public int code;
    public String token;

    public SecurityToken(int code, String token) {
        this.code = code;
        this.token = token;
    }
}
