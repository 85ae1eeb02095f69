package lanroro.io;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void copy(boolean channel) throws Exception {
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
    }

    @Test
    public void downloadCopiesThroughChannels() throws Exception {
        copy(true);
    }

    @Test
    public void classicIOCopiesThroughStreams() throws Exception {
        copy(false);
    }
}
