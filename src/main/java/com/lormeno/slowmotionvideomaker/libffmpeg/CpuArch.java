package com.lormeno.slowmotionvideomaker.libffmpeg;

/**
 * The CPU kinds that an ffmpeg binary is shipped for, and NONE for the rest.
 */
public enum CpuArch {
    x86, ARMv7, NONE
}
