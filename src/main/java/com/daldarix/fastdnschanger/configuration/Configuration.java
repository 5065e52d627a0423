/*
 * Font asset file names shared as constants; the medium and title fonts point to the same bold
 * file.
 */
package com.daldarix.fastdnschanger.configuration;

public class Configuration {

    public static final String APP_FONT_REGULAR = "Lato-Regular.ttf";
    public static final String APP_FONT_MEDIUM = "Lato-Bold.ttf";
    public static final String APP_TITLE_FONT = "Lato-Bold.ttf";
}
