package org.robolectric.shadows.gms;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

/**
 * Replaces shadows-playservices 4.11.1's ShadowProvider (same class name, found first on the test
 * classpath), whose reset() lacks the reset(ClassTracker) that Robolectric 4.18 calls after each test.
 */
public class Shadows implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowGoogleAuthUtil.reset();
        ShadowGooglePlayServicesUtil.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        // Only the shadowed classes: instrumenting all of com.google.android.gms.common breaks
        // play-services-basement's ProGuarded Logger.<init> (VerifyError).
        return new String[] {"com.google.android.gms.auth.GoogleAuthUtil",
                "com.google.android.gms.common.GooglePlayServicesUtil",
                "com.google.android.gms.common.GoogleApiAvailability"};
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Arrays.asList(
                new SimpleImmutableEntry<>("com.google.android.gms.auth.GoogleAuthUtil", ShadowGoogleAuthUtil.class.getName()),
                new SimpleImmutableEntry<>("com.google.android.gms.common.GooglePlayServicesUtil", ShadowGooglePlayServicesUtil.class.getName()),
                new SimpleImmutableEntry<>("com.google.android.gms.common.GoogleApiAvailability",
                        org.robolectric.shadows.gms.common.ShadowGoogleApiAvailability.class.getName()));
    }
}
