// Stand-in for the MSA OAID SDK, which comes with the device makers' systems: it answers with an
// OAID that it generates.
package com.bun.miitmdid.core;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.supplier.IGetterCallBack;

import java.util.UUID;

public class MdidSdkHelper {

    public static void InitSdk(Context context, IGetterCallBack callBack) {
        String oaid = UUID.randomUUID().toString();
        Log.i("MdidSdkHelper", "InitSdk OAID " + oaid);
        callBack.onSupplierSupport(() -> oaid);
    }
}
