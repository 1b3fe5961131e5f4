/*
 * Tests that PackageRegistry turns a class name in dotted, slash or descriptor form into its SDK
 * package. It gives an empty string for the app's own package, platform, Kotlin, org.json and
 * Apache classes, and top-level names, and also when the boolean flag is true.
 */
package belnodor.partials;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PackageRegistryTest {

    @Test
    public void findsThePackageOfAClassInAnyNameForm() {
        PackageRegistry.reset();
        PackageRegistry registry = PackageRegistry.getInstance();
        registry.setAppPackage("com.example.app", null);
        assertEquals("", registry.findPackageName("com.example.app.ui.Main", false));
        assertEquals("", registry.findPackageName("Landroid/app/Activity;", false));
        assertEquals("", registry.findPackageName("kotlin/Unit", false));
        assertEquals("", registry.findPackageName("Lorg/json/JSONObject;", false));
        assertEquals("", registry.findPackageName("org.apache.http.client.HttpClient", false));
        assertEquals("", registry.findPackageName("TopLevel", false));
        // Descriptor form with a nested class and an anonymous suffix still resolves, and the
        // result stops at com.sdka.ads rather than the class's own package com.sdka.ads.banner.
        assertEquals("com.sdka.ads", registry.findPackageName("Lcom/sdka/ads/banner/AdView$1;", false));
        assertEquals("io.ad", registry.findPackageName("io.ad.Sdk", false));
        // The same name that gave io.ad just above now gives an empty string only because the flag
        // is true.
        assertEquals("", registry.findPackageName("io.ad.Sdk", true));
    }
}
