// Stand-in for the OAID SDK's listener (the SDK is not served here); see MdidSdkHelper.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {

    void OnSupport(boolean isSupport, IdSupplier supplier);
}
