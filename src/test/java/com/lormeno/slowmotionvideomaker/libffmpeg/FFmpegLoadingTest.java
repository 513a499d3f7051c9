/*
 * Checks under Robolectric how the ffmpeg loader picks a binary. For each Build.CPU_ABI the helper
 * must give the expected CpuArch. A loader task given an ABI with no binary must report only
 * failure and leave nothing executable at the ffmpeg path.
 */
package com.lormeno.slowmotionvideomaker.libffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FFmpegLoadingTest {

    @Test
    public void eachAbiPicksItsBinary() {
        // Both 64-bit ABIs fall back to a 32-bit binary (x86_64 to x86, arm64-v8a to ARMv7), and
        // mips has none.
        String[][] cases = {{"x86", "x86"}, {"x86_64", "x86"}, {"armeabi-v7a", "ARMv7"}, {"arm64-v8a", "ARMv7"}, {"mips", "NONE"}};
        for (String[] abi : cases) {
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi[0]);
            assertEquals(abi[0], CpuArch.valueOf(abi[1]), CpuArchHelper.getCpuArch());
        }
    }

    @Test
    public void loaderFailsWithoutBinaryForCpu() throws Exception {
        List<String> answers = new ArrayList<>();
        LoadLibraryAsyncTask task = new LoadLibraryAsyncTask(RuntimeEnvironment.getApplication(), "mips", new LoadBinaryResponseHandler() {
            @Override
            public void onSuccess() {
                answers.add("success");
            }

            @Override
            public void onFailure() {
                answers.add("failure");
            }
        });
        task.execute().get();
        // get() only waits for the background work, so the main looper is idled to run whatever
        // the task posted there, such as the handler's callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("failure"), answers);
        assertFalse(new File(FileUtils.getFFmpegPath(RuntimeEnvironment.getApplication())).canExecute());
    }
}
