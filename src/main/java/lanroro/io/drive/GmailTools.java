/*
 * Static helpers that move mail into the Gmail Trash folder by copying it there, and can then
 * empty Trash by flagging every message in it DELETED and expunging. All three overloads find
 * Trash through the source folder's Store, open that source read-write before copying, and only
 * then open Trash. The folder overload builds on the array overload and recurses into subfolders,
 * emptying Trash once at the end.
 */
package lanroro.io.drive;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderNotFoundException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;

public class GmailTools {

    /**
     * Returns false for a null message, missing folder or store, or any exception; otherwise true
     * if no deep clean is asked for, or true only if expunging Trash removed at least one message.
     */
    public static boolean delete(Message msg, boolean deepClean) {
        if (msg == null) {
            return false;
        }

        Folder parent = msg.getFolder();
        if (parent == null) {
            return false;
        }

        Store store = parent.getStore();
        if (store == null) {
            return false;
        }

        Folder trash = null;
        try {
            trash = store.getFolder(GmailLabel.TRASH.getName());
        } catch (MessagingException e) {
            return false;
        }

        if (trash == null) {
            return false;
        }

        try {
            if (!parent.exists()) {
                return false;
            }
            try {
                // Opening an already open folder throws, so failure here is ignored and the copy
                // proceeds on whatever state the folder is in.
                parent.open(Folder.READ_WRITE);
            } catch (Exception ex) {
            }

            parent.copyMessages(new Message[] { msg }, trash);

            // Opened after the copy, so the deep clean sees it.
            try {
                trash.open(Folder.READ_WRITE);
            } catch (Exception ex) {
            }

            if (!deepClean) {
                return true;
            }

            // Marks every message in Trash, not only the one just copied, so a deep clean empties
            // the whole Trash.
            trash.setFlags(trash.getMessages(), new Flags(Flags.Flag.DELETED), true);
            Message[] result = trash.expunge();
            if (result != null && result.length >= 1) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        } finally {
            // Each call gets its own Trash folder object; closed here so no connection is left open.
            try {
                trash.close(false);
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Every message is assumed to share the first one's folder, which serves as the copy source; a
     * null or empty array throws IllegalArgumentException, while a missing folder or store returns
     * null.
     */
    public static Message[] delete(Message[] msgs, boolean deepClean) throws MessagingException,
            FolderNotFoundException {
        if (msgs == null || msgs.length < 1) {
            throw new IllegalArgumentException("msgs==null || msgs.length<1");
        }

        Folder parent = msgs[0].getFolder();
        if (parent == null) {
            return null;
        }

        Store store = parent.getStore();
        if (store == null) {
            return null;
        }

        Folder trash = store.getFolder(GmailLabel.TRASH.getName());
        if (trash == null) {
            throw new FolderNotFoundException(trash);
        }

        if (!parent.exists()) {
            throw new FolderNotFoundException(parent);
        }

        // all emails are copied into gmail Trash
        try {
            parent.open(Folder.READ_WRITE);
        } catch (Exception ex) {
        }

        parent.copyMessages(msgs, trash);

        try {
            trash.open(Folder.READ_WRITE);
        } catch (Exception ex) {
        }

        try {
            if (deepClean) {
                trash.setFlags(trash.getMessages(), new Flags(Flags.Flag.DELETED), true);
                // With deep clean the result is the set of messages removed from Trash; without
                // it, the input array is returned.
                return trash.expunge();
            }

            return msgs;
        } finally {
            try {
                trash.close(false);
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Closing then reopening in the finally block leaves the folder open read-write whether or not
     * it was open before; the open runs even if close throws.
     */
    public static boolean delete(Folder folder, boolean deepClean) throws MessagingException, FolderNotFoundException {
        Folder[] subDirs = null;
        Message[] msgs = null;
        try {
            folder.close(false);
        } catch (Exception ex) {
        } finally {
            folder.open(Folder.READ_WRITE);
        }

        subDirs = folder.list();
        for (Folder subDir : subDirs) {
            // Subfolders are processed with deep clean off so that Trash is emptied only once,
            // after this whole tree is gone.
            delete(subDir, false);
        }

        msgs = folder.getMessages();
        if (msgs != null && msgs.length > 0) {
            delete(msgs, false);
        }

        boolean result;
        try {
            result = folder.delete(true);
        } catch (IllegalStateException ex) {
            // A folder still open cannot be deleted, so it is closed with expunge and the delete
            // retried once.
            folder.close(true);
            result = folder.delete(true);
        }
        if (deepClean) {
            Folder trash = null;
            try {
                trash = folder.getStore().getFolder(GmailLabel.TRASH.getName());
                trash.open(Folder.READ_WRITE);
                trash.setFlags(trash.getMessages(), new Flags(Flags.Flag.DELETED), true);
                trash.expunge();
                trash.close(false);
            } catch (MessagingException ex) {
                throw ex;
            }
        }

        return result;

    }
}
