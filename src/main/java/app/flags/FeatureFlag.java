/*
 * Holds a single on/off flag value, fixed once when constructed.
 */
package app.flags;

public class FeatureFlag {
    public final boolean enabled;

    public FeatureFlag(boolean enabled) {
        this.enabled = enabled;
    }
}
