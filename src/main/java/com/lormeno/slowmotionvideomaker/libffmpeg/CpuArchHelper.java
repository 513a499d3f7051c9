package com.lormeno.slowmotionvideomaker.libffmpeg;

import android.os.Build;

public class CpuArchHelper {

    /**
     * x86 and x86_64 run the x86 binary; armeabi-v7a and arm64-v8a run the ARMv7 one.
     */
    public static CpuArch getCpuArch() {
        String abi = Build.CPU_ABI;
        if ("x86".equals(abi) || "x86_64".equals(abi)) {
            return CpuArch.x86;
        }
        if ("armeabi-v7a".equals(abi) || "arm64-v8a".equals(abi)) {
            return CpuArch.ARMv7;
        }
        return CpuArch.NONE;
    }
}
