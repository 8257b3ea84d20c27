package de.tomgrill.gdxfacebook.core;

/**
 * Stand-in for the sign-in service's entry point.
 */
public final class GDXFacebookSystem {

    private GDXFacebookSystem() {
    }

    public static GDXFacebook install(final GDXFacebookConfig config) {
        return new GDXFacebook(config);
    }
}
