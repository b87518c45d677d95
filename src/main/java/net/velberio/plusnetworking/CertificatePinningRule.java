/*
 * Holds one host pattern and the pins given for it; the varargs constructor stores the pin array
 * as passed.
 */
package net.velberio.plusnetworking;

import android.support.annotation.Keep;

public class CertificatePinningRule {

    final String hostPattern;
    final String[] pins;

    @Keep
    public CertificatePinningRule(String hostPattern,
                                  String... pins) {
        this.hostPattern = hostPattern;
        this.pins = pins;
    }
}
