package de.tomgrill.gdxfacebook.core;

/**
 * Stand-in for the sign-in service's settings.
 */
public class GDXFacebookConfig {

    public String APP_ID;
}
