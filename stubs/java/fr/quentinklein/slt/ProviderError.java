// Stand-in for simple-location-tracker's ProviderError: a location provider that is turned off.
package fr.quentinklein.slt;

public class ProviderError extends Exception {
    public ProviderError(String provider) {
        super("Provider " + provider + " is not enabled");
    }
}
