/*
 * Process helpers: exitValue throws IllegalThreadStateException while a process runs, which tells
 * running from finished; destroyProcess skips null.
 */
package com.lormeno.slowmotionvideomaker.libffmpeg;

public class ProcessUtils {

    public static boolean isProcessCompleted(Process process) {
        try {
            process.exitValue();
            return true;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }

    public static void destroyProcess(Process process) {
        if (process != null) {
            process.destroy();
        }
    }
}
