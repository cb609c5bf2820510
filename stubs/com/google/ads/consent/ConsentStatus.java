// Stand-in for the Consent SDK, which is not served here: the consent status.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN
}
