/*
 * Drives the file operations of Drive and AbstractFile against a logged-in session: listing and
 * lookup, directory creation, upload and read-back, deleting files and whole trees, and count and
 * connection events. Setup waits until the drive reports connected and removes any leftover /jobs
 * before making it. Teardown logs out only if a test hasn't already left the drive disconnected.
 */
package lanroro.io.drive;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import lanroro.event.CountListener;
import lanroro.io.AbstractFile;
import lanroro.io.drive.event.ConnectionListener;

/**
 * The drive's jobs through Drive and AbstractFile, against the stand-in IMAP server. Each test
 * works in a directory /jobs made afresh.
 */
public class DriveTest {

    private Drive d;
    private AbstractFile jobs;

    @Before
    public void login() throws Exception {
        d = new Drive();
        assertTrue(d.login("drive.user@mail.example", "PASSWORD"));
        // A true result from login is not taken to mean connected; connected() is polled first.
        await("connected", d::connected);
        // getFile gives null for a missing path, so delete is called only on one that exists.
        if (d.getFile("/jobs") != null) {
            d.delete("/jobs");
        }
        jobs = d.add("/", "jobs");
    }

    @After
    public void logout() {
        if (d.connected()) {
            d.logout();
        }
    }

    private static String names(AbstractFile[] files) {
        List<String> names = new ArrayList<String>();
        for (AbstractFile f : files) {
            names.add(f.getName());
        }
        return names.toString();
    }

    /**
     * Polls up to 50 times, 100 ms apart, about five seconds, then checks once more so a timeout
     * fails with the message what; an exception from the condition fails the test at once.
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 50 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, condition.call());
    }

    @Test
    public void browse() throws Exception {
        AbstractFile root = d.getRoot();
        assertEquals("/", root.getPath());
        assertNull(root.getParent());
        jobs.add("a.txt", new ByteArrayInputStream("hello".getBytes("UTF-8")));
        jobs.add("sub");

        assertEquals("[a.txt, sub]", names(d.list("/jobs/")));
        // A file's path lists its directory's contents, here the same two names as /jobs/.
        assertEquals("[a.txt, sub]", names(d.list("/jobs/a.txt")));
        AbstractFile a = d.getFile("/jobs/a.txt");
        assertTrue(a.isFile() && a.exists());
        assertFalse(d.getFile("/jobs/sub").isFile());
        assertTrue(d.getFile("/jobs/sub/").exists());
        assertEquals("/jobs", a.getParent().getPath());
        assertTrue(a.getSize() > 0);
        // The directory's size equals its single file's, so the empty sub adds nothing.
        assertEquals(a.getSize(), d.getFile("/jobs").getSize());
        // A missing name inside an existing directory gives null rather than an exception.
        assertNull(d.getFile("/jobs/none"));
    }

    @Test
    public void makeDirectories() throws Exception {
        AbstractFile docs = d.add("/jobs/", "docs");
        assertEquals("/jobs/docs", docs.getPath());
        // The log line is polled because it may appear after add returns.
        await("logged", () -> d.log.getText().contains("\njavamail: folder created: GDRIVE/jobs/docs\n"));
        assertEquals("/jobs/docs/sub", docs.add("sub").getPath());
        assertEquals("[sub]", names(d.list("/jobs/docs/")));
        assertEquals("/jobs/docs", d.getFile("/jobs/docs").getPath());
        d.getRoot().add("m").delete();
        AbstractFile n = d.getRoot().add("n");
        n.delete();
        // The path remains readable on a deleted file object.
        assertEquals("/n", n.getPath());
        try {
            // A name already taken by a directory makes add throw IOException.
            jobs.add("docs");
            fail("a taken name is refused");
        } catch (IOException expected) {
        }
    }

    @Test
    public void uploadAndDownload() throws Exception {
        d.add("/jobs", "a.txt", new ByteArrayInputStream("hello world\n".getBytes("UTF-8")));
        byte[] binary = new byte[3000];
        new Random(3).nextBytes(binary);
        jobs.add("b.bin", new ByteArrayInputStream(binary));

        assertEquals("hello world\n", new String(d.getFile("/jobs/a.txt").getInputStream().readAllBytes(), "UTF-8"));
        assertArrayEquals(binary, d.getFile("/jobs/b.bin").getInputStream().readAllBytes());
        try {
            // Re-adding a.txt throws even with different content; add doesn't replace an existing
            // file.
            jobs.add("a.txt", new ByteArrayInputStream(new byte[1]));
            fail("a taken name is refused");
        } catch (IOException expected) {
        }
    }

    @Test
    public void deleteFilesAndDirectoryTree() throws Exception {
        AbstractFile many = jobs.add("many");
        for (String name : new String[] { "a.txt", "b.txt", "c.txt" }) {
            many.add(name, new ByteArrayInputStream(name.getBytes("UTF-8")));
        }
        // The listing is kept before deleting so the old file objects can be checked afterwards.
        AbstractFile[] files = many.list();
        assertNotNull(d.delete("/jobs/many/a.txt"));
        assertNotNull(d.delete("/jobs/many/b.txt"));
        assertNotNull(d.delete("/jobs/many/c.txt"));
        // An empty Trash shows these deletes leave no copy there.
        assertEquals(0, d.store.getFolder(GmailLabel.TRASH.getName()).getMessageCount());
        for (AbstractFile file : files) {
            assertFalse(file.getName(), file.exists());
            assertNull(file.getName(), d.getFile(file.getPath()));
        }
        assertEquals("[]", names(d.list("/jobs/many/")));

        AbstractFile tree = jobs.add("tree");
        tree.add("z").add("y.txt", new ByteArrayInputStream(new byte[] { 1 }));
        tree.add("x.txt", new ByteArrayInputStream(new byte[] { 2 }));
        assertNotNull(tree.delete());
        assertFalse(tree.exists());
        // The cache entry for the removed folder may outlive delete briefly, so its removal is
        // awaited.
        await("uncached", () -> !d.folderCache.containsKey("GDRIVE/jobs/tree"));
        try {
            // Below a deleted directory getFile throws FileNotFoundException, while the directory
            // itself gives null.
            d.getFile("/jobs/tree/z");
            fail("the deleted directory is gone");
        } catch (FileNotFoundException expected) {
        }
        assertNull(d.getFile("/jobs/tree"));
        assertEquals("[many]", names(jobs.list()));
    }

    @Test
    public void events() throws Exception {
        final List<String> seen = new ArrayList<String>();
        CountListener<AbstractFile> counts = new CountListener<AbstractFile>() {
            public void added(AbstractFile f) {
                seen.add("added " + f.getPath());
            }

            public void removed(AbstractFile f) {
                seen.add("removed " + f.getPath());
            }
        };
        assertTrue(d.addCountListener(counts));
        jobs.add("e").delete();
        assertTrue(d.removeCountListener(counts));
        // Added after the listener was removed, so f must not appear in seen.
        jobs.add("f");
        assertEquals("[added /jobs/e, removed /jobs/e]", seen.toString());

        final List<String> connection = new ArrayList<String>();
        ConnectionListener cl = new ConnectionListener() {
            public void opened() {
                connection.add("opened");
            }

            public void closed() {
                connection.add("closed");
            }

            public void disconnected() {
                connection.add("disconnected");
            }
        };
        // The log is awaited to end with closed so the listener added next can't catch this
        // session's close.
        d.logout();
        await("logged out", () -> d.log.getText().endsWith("closed\n"));
        d.addConnectionListener(cl);
        assertTrue(d.login("drive.user@mail.example", "PASSWORD"));
        d.logout();
        await("closed", () -> connection.contains("closed"));
        // A plain logout yields opened and closed only, no disconnected.
        assertEquals("[opened, closed]", connection.toString());
    }
}
