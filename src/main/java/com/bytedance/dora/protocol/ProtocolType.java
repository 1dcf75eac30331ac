/*
 * Two protocol kinds, each paired with a fixed integer: DORA 1, EXTERNAL 2.
 */
package com.bytedance.dora.protocol;

public enum ProtocolType {
    DORA(1),
    EXTERNAL(2);

    public final int value;

    ProtocolType(int v) {
        this.value = v;
    }
}
