/*
 * Receives log lines, each with its numeric level, that BTJniBridge.log forwards when one is set.
 */
package com.prirobex.syswrapper.ble;

public interface LogProxy {
    void log(int level, String formatted);
}
