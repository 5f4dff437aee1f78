// Stand-in for the MSA OAID SDK, which comes with the device makers' systems.
package com.bun.miitmdid.supplier;

public interface IdSupplier {
    String getOAID();
}
