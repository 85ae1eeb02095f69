/*
 * Setup rebuilds /tools after removing any old copy; upload adds files whose content is their name
 * and opens their folder read-write for direct message access. The delete tests read the Trash
 * folder's message count to tell whether the second argument true also clears the deleted messages
 * out of Trash.
 */
package lanroro.io.drive;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lanroro.gdrive.MultipartDownload;

/**
 * GmailTools, MultipartDownload and Drive.FolderObserver on the messages and folders of the
 * drive's account, in a directory /tools made afresh.
 */
public class ToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Drive d;

    @Before
    public void login() throws Exception {
        d = new Drive();
        d.login("drive.user@mail.example", "PASSWORD");
        if (d.getFile("/tools") != null) {
            d.delete("/tools");
        }
        d.add("/", "tools");
    }

    @After
    public void logout() {
        d.logout();
    }

    private Message[] upload(String... names) throws Exception {
        for (String name : names) {
            d.add("/tools", name, new ByteArrayInputStream(name.getBytes("UTF-8")));
        }
        // The folder path mirrors the drive path under GDRIVE, and it is left open for the
        // caller's message operations.
        Folder folder = d.store.getFolder("GDRIVE/tools");
        folder.open(Folder.READ_WRITE);
        return folder.getMessages();
    }

    private int trashCount() throws MessagingException {
        return d.store.getFolder(GmailLabel.TRASH.getName()).getMessageCount();
    }

    @Test
    public void deleteMessagesAndFolderTree() throws Exception {
        Message[] m = upload("a.txt", "b.txt", "c.txt");
        try {
            // An empty array is an error rather than a no-op.
            GmailTools.delete(new Message[0], true);
            fail("an empty array is refused");
        } catch (IllegalArgumentException expected) {
        }

        Message[] two = { m[1], m[2] };
        assertTrue(GmailTools.delete(m[0], false));
        // The array form returns the very array it was given here.
        assertSame(two, GmailTools.delete(two, false));
        // With false all three messages end in Trash.
        assertEquals(3, trashCount());
        // More calls than the stand-in's ten connections a user: each call closes its Trash again.
        for (int i = 0; i < 10; i++) {
            // With true each call still succeeds on the same messages and leaves Trash at 0.
            assertTrue(GmailTools.delete(m[0], true));
            assertEquals(0, trashCount());
            assertEquals(2, GmailTools.delete(two, true).length);
        }
        assertEquals(0, trashCount());

        d.add("/tools", "sub").add("s.txt", new ByteArrayInputStream(new byte[] { 1 }));
        // A fresh session: the stand-in drops connections whose selected folder is deleted.
        d.logout();
        d = new Drive();
        d.login("drive.user@mail.example", "PASSWORD");
        // Deleting with true removes the sub folder along with its parent and leaves nothing in
        // Trash.
        assertTrue(GmailTools.delete(d.store.getFolder("GDRIVE/tools"), true));
        assertFalse(d.store.getFolder("GDRIVE/tools/sub").exists());
        assertFalse(d.store.getFolder("GDRIVE/tools").exists());
        assertEquals(0, trashCount());
    }

    @Test
    public void multipartDownloadJoinsAttachments() throws Exception {
        File out = tmp.newFile();
        // Messages are joined in array order, so the file reads a.txt then b.txt.
        MultipartDownload download = new MultipartDownload(upload("a.txt", "b.txt"), new FileOutputStream(out));
        download.execute();
        download.get();
        assertEquals("a.txtb.txt", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
        assertEquals(100, download.getProgress());

        // A message built without a session whose single part throws on read; the download must
        // fail through get.
        MimeMessage broken = new MimeMessage((Session) null);
        broken.setContent(new MimeMultipart(new MimeBodyPart() {
            public InputStream getInputStream() {
                return new InputStream() {
                    public int read() throws IOException {
                        throw new IOException("connection lost");
                    }
                };
            }
        }));
        download = new MultipartDownload(new Message[] { broken }, new FileOutputStream(tmp.newFile()));
        download.execute();
        try {
            download.get();
            fail("a part that can't be read fails the download");
        } catch (ExecutionException expected) {
        }
    }

    @Test
    public void folderObserverLogsAddedFile() throws Exception {
        final Folder folder = d.store.getFolder("GDRIVE/tools");
        folder.open(Folder.READ_WRITE);
        // FolderObserver is an inner class, so it is created on this drive with d.new.
        folder.addMessageCountListener(d.new FolderObserver());
        d.add("/tools", "o.txt", new ByteArrayInputStream(new byte[] { 1 }));
        // Both the new message count and the log line are awaited, as each may lag the add.
        DriveTest.await("observed", () -> folder.getMessageCount() > 0
                && d.log.getText().contains("dodano plik do:GDRIVE/tools : o.txt\n"));
    }
}
