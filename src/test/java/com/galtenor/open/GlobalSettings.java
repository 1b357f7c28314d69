package com.galtenor.open;

/**
 * The game's settings class, as GlobalSettingsHelper reads it by reflection.
 */
public class GlobalSettings {
    public static int SELECTED_AREA = 0;
}
