// Stand-in for the OAID SDK's id supplier (the SDK is not served here); see MdidSdkHelper.
package com.bun.miitmdid.interfaces;

/**
 * The real supplier also offers getVAID and getAAID. This stub has only these two methods.
 */
public interface IdSupplier {

    boolean isSupported();

    String getOAID();
}
