/*
 * Checks that Download and ClassicIO each copy a 300000-byte file unchanged, that Download ends at
 * progress 100, and that a source whose read throws makes the Download fail.
 */
package lanroro.io;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Seed 7 gives the same bytes on every run; get blocks until the copy ends and rethrows its
     * failure, so the target file is complete when it is compared.
     */
    private Transfer<Void, Void> copy(boolean channel) throws Exception {
        byte[] data = new byte[300000];
        new Random(7).nextBytes(data);
        File a = tmp.newFile(), b = tmp.newFile();
        Files.write(a.toPath(), data);
        Transfer<Void, Void> t = channel
                ? new Download(new FileInputStream(a), new FileOutputStream(b))
                : new ClassicIO(new FileInputStream(a), new FileOutputStream(b));
        t.execute();
        t.get();
        assertArrayEquals(data, Files.readAllBytes(b.toPath()));
        return t;
    }

    @Test
    public void downloadCopiesThroughChannels() throws Exception {
        assertEquals(100, copy(true).getProgress());

        // This stream throws on its first read, so get must throw ExecutionException; a normal
        // return reaches fail.
        Download failed = new Download(new InputStream() {
            public int read() throws IOException {
                throw new IOException("read error");
            }
        }, new ByteArrayOutputStream());
        failed.execute();
        try {
            failed.get();
            fail("a failed read fails the copy");
        } catch (ExecutionException expected) {
        }
    }

    @Test
    public void classicIOCopiesThroughStreams() throws Exception {
        copy(false);
    }
}
