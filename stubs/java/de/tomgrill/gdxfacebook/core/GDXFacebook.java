package de.tomgrill.gdxfacebook.core;

/**
 * Stand-in for the sign-in service: the game installs it and calls nothing on it.
 */
public class GDXFacebook {

    private final GDXFacebookConfig config;

    GDXFacebook(final GDXFacebookConfig config) {
        this.config = config;
    }
}
