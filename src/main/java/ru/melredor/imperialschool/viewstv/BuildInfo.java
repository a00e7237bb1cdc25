/*
 * Holds the app's version name and numeric version code as constants.
 */
package ru.melredor.imperialschool.viewstv;

public final class BuildInfo {

    public static final String VERSION = "0.9.2";
    public static final int CODE = 26;
}
