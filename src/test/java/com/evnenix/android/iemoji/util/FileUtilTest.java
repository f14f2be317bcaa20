/*
 * Checks that FileUtil's asynchronous copy reports success only once the whole file has been
 * written.
 */
package com.evnenix.android.iemoji.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

public class FileUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theCopyIsWholeWhenItsSuccessArrives() throws Exception {
        File in = tmp.newFile("in.bin");
        // The 10000 bytes span more than one buffer.
        Files.write(in.toPath(), new byte[10000]); // more than one 8 KiB buffer segment
        File out = new File(tmp.getRoot(), "copy/out.bin");
        // The target's directory does not exist beforehand. blockingGet waits for the success,
        // whose File must by then have its full length.
        assertEquals(Long.valueOf(10000), FileUtil.INSTANCE.copyFileAsync(in, out).map(File::length).blockingGet());
    }
}
