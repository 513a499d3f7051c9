package com.lormeno.slowmotionvideomaker.Utils;

/**
 * Values shared between screens.
 */
public class Globals {
    /** The video last saved, as handed to the player screen. */
    public static String videoPath;
    public static String outputFolder;
}
