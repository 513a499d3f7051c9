/*
 * Checked exception holding only a message; it adds no state.
 */
package com.lormeno.slowmotionvideomaker.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {

    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
