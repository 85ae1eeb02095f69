/*
 * Presents an IMAP mailbox as a file tree. One top-level folder, MAIN_DIR_LABEL, stands for the
 * root "/", its subfolders are directories, and each message is a file whose subject is its name
 * and whose first body part holds its bytes. The outer class logs in, turns slash paths into
 * folder names through buildPath and getFolder, and hands out folder and message wrappers inside
 * ProxiedFile. Each ProxiedFile registers itself in fileCache and keeps childrenCache current on
 * list, add and delete. Deletes go through a trash folder. When the store closes, SessionListener
 * clears the credentials and every cache, so login must succeed before any path lookup. Trace
 * lines go to a Swing text area.
 */
package lanroro.io.drive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderClosedException;
import javax.mail.FolderNotFoundException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.FolderEvent;
import javax.mail.event.FolderListener;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JFrame;
import javax.swing.JTextArea;

import lanroro.event.CountListener;
import lanroro.event.CountSupport;
import lanroro.io.AbstractDrive;
import lanroro.io.AbstractFile;
import lanroro.io.DataSourceAdapter;
import lanroro.io.drive.event.CLProxy;
import lanroro.io.drive.event.ConnectionListener;

/**
 * Drive that keeps its directories as IMAP folders and its files as messages.
 */
public class Drive implements AbstractDrive<AbstractFile> {

    /**
     * Maps a drive path such as "/" or "/docs" to the sorted child array last listed for it.
     * ProxiedFile.list fills it, ProxiedFile.add and delete patch it, and the store's close or
     * disconnect events clear it.
     */
    protected final HashMap<String, AbstractFile[]> childrenCache;
    /**
     * Maps a drive path to the ProxiedFile registered for it. Every ProxiedFile constructor writes
     * here, and getFile checks it before going to the server.
     */
    protected final HashMap<String, AbstractFile> fileCache;
    /**
     * Keyed by full IMAP name as produced by buildPath, such as "GDRIVE/docs". It only ever holds
     * folders that existed when looked up or created, and an entry is dropped when the store
     * reports that folder deleted.
     */
    protected final HashMap<String, Folder> folderCache;

    private String username, password;
    /**
     * Volatile because the store's connection events set it on JavaMail's event thread, while
     * logout and the listener methods read it on the caller's thread.
     */
    private volatile boolean loggedIn = false;
    protected Session session;
    protected Store store;
    /**
     * Obtained in login but not opened there. The delete paths open it READ_WRITE when they need
     * it, and the close handler sets it back to null.
     */
    public Folder trash;
    /**
     * Names the IMAP folder that holds the whole tree, so drive path "/" maps to it. It is also
     * used as the sender address text of uploaded messages.
     */
    private static final String MAIN_DIR_LABEL = "GDRIVE";

    /**
     * Listeners held across a login: login registers each one on the new store through CLProxy.
     * The close and disconnect handlers empty this set.
     */
    public final HashSet<ConnectionListener> connectionListeners;

    /**
     * Shown in the frame built by the constructor. Lookups, uploads and store events append trace
     * lines to it.
     */
    public final JTextArea log;

    public final boolean debug = true;

    /**
     * Holds "parentPath/name" keys reserved by validateNewFileName while an add is in flight, so
     * two concurrent adds of the same name cannot both pass the check. The add methods release the
     * key in their finally blocks.
     */
    private final HashSet<String> currentNamespaces;
    /**
     * Fires added and removed events when ProxiedFile.add or delete succeeds.
     */
    private final CountSupport<AbstractFile> countSupport;

    /**
     * Sets up empty caches and listener sets and opens a 480 by 320 log window. Credentials stay
     * null here, so connect on an instance built this way passes nulls to login.
     */
    public Drive() {

        childrenCache = new HashMap<String, AbstractFile[]>();
        fileCache = new HashMap<String, AbstractFile>();
        folderCache = new HashMap<String, Folder>();
        connectionListeners = new HashSet<ConnectionListener>();
        currentNamespaces = new HashSet<String>();
        countSupport = new CountSupport<AbstractFile>();

        // Registers a listener whose callbacks do nothing, so countSupport holds one listener from
        // the start.
        countSupport.addCountListener(new CountListener<AbstractFile>() {

            @Override
            public void removed(AbstractFile element) {
            }

            @Override
            public void added(AbstractFile element) {
            }
        });

        log = new JTextArea();
        log.setEditable(false);
        log.setVisible(true);
        log.setFocusable(false);
        JFrame f = new JFrame();
        f.setSize(480, 320);
        f.getContentPane().add(log);
        // Closing this window ends the whole JVM, not only the window.
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setVisible(true);

    }

    /**
     * Only stores the credentials for connect and reconnect. Nothing touches the network until one
     * of them is called.
     */
    public Drive(String username, String passwd) {
        this();
        this.username = username;
        this.password = passwd;
    }

    /**
     * Reuses the stored credentials. logout and the close handler set them to null, so after
     * either of them only reconnect or login with explicit values can work.
     */
    public boolean connect() throws AuthenticationException, IOException {
        return login(username, password);
    }

    /**
     * Credentials are cleared by logout, so they are read before it and logged in with again.
     */
    public boolean reconnect() throws AuthenticationException, IOException {
        String username = this.username, password = this.password;
        logout();
        return login(username, password);
    }

    /**
     * Same as logout, including the wait for the close event and the clearing of credentials.
     */
    public boolean close() {
        return logout();
    }

    /**
     * Connects over IMAPS and makes sure the root folder exists. It throws IOException when
     * loggedIn is already set, maps failed authentication to AuthenticationException and other
     * connect failures to IOException, and returns false when no store can be obtained. Otherwise
     * it returns the store's connected state. The SessionListener registered here flips loggedIn
     * once the store reports it is open.
     */
    public boolean login(String username, String password) throws AuthenticationException, IOException {

        if (loggedIn) {
            throw new IOException("already connected");
        }

        this.username = username;
        this.password = password;

        boolean result = false;
        Properties props = new Properties();
        // A TLS socket factory with no fallback to a plain socket, and imaps as the store
        // protocol, so session.getStore() below gives an IMAPS store.
        props.setProperty("mail.imaps.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        props.setProperty("mail.imaps.socketFactory.fallback",
                "false");
        props.setProperty("mail.store.protocol",
                "imaps");

        // Host and port come from the same-named system properties when set, so running with
        // -Dmail.imaps.port=1993 makes that value reach the store. Otherwise the built-in defaults
        // apply.
        props.setProperty("mail.imaps.host", System.getProperty("mail.imaps.host", "imap.gmail.com"));
        props.setProperty("mail.imaps.port", System.getProperty("mail.imaps.port", "993"));

        // Five-second connect and read timeouts, so an unreachable server fails the login in about
        // that long instead of blocking.
        props.setProperty("mail.imaps.connectiontimeout", "5000");
        props.setProperty("mail.imaps.timeout", "5000");
        props.put("mail.smtp.auth", "true");

        // getDefaultInstance creates the JVM-wide session on its first call and returns that one
        // afterwards. The authenticator answers with this call's parameters.
        session = Session.getDefaultInstance(props, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password);
            }
        });

        try {
            store = session.getStore();

            // Added first, so loggedIn and the cache clearing follow the store's real open and
            // close state.
            store.addConnectionListener(new SessionListener());

            // Listeners collected before login are attached to this new store. Ones added while
            // logged in are attached by addConnectionListener instead.
            for (ConnectionListener cl : connectionListeners) {
                store.addConnectionListener(CLProxy.get(cl));
            }

            // Store-level folder events are only logged, except deletion, which also evicts the
            // folder so getFolder cannot return a deleted folder from cache.
            store.addFolderListener(new FolderListener() {

                @Override
                public void folderCreated(FolderEvent e) {
                    log.append("javamail: folder created: " + e.getFolder().getFullName() + "\n");
                }

                @Override
                public void folderDeleted(FolderEvent e) {
                    log.append("javamail: folder deleted: " + e.getFolder().getFullName() + "\n");

                    // folderCache is keyed by the full IMAP name, such as "GDRIVE/docs".
                    String name = e.getFolder().getFullName();

                    Folder result = folderCache.remove(name);
                    if (result == null) {
                        log.append("javamail: folder " + name + " not removed from cache\n");
                    }
                }

                @Override
                public void folderRenamed(FolderEvent e) {
                    log.append("javamail: folder renamed: " + e.getFolder().getFullName() + "\n");
                }
            });
        } catch (NoSuchProviderException ex) {
            // With no imaps provider, store is not set by this call, and the null check below ends
            // the login with false.
            result = false;
        }

        if (store == null) {
            return false;
        }

        //connect to account
        try {
            // Connects with the fields just assigned from the parameters.
            // AuthenticationFailedException is caught before its superclass MessagingException so
            // bad credentials get their own exception type.
            store.connect(this.username, this.password);
        } catch (AuthenticationFailedException ex) {
            throw new AuthenticationException(ex);
        } catch (MessagingException ex) {
            result = false;
            log.append("couldn't connect  #182\n");
            throw new IOException(ex);
        }

        //if we have logged in
        if (store.isConnected()) {
            try {
                // Only a handle: the trash folder is neither opened nor checked here.
                trash = store.getFolder(GmailLabel.TRASH.getName());

                Folder folder = store.getFolder(MAIN_DIR_LABEL);
                // The root folder is created on first use. It must hold messages because files
                // under "/" are appended straight into it. A failed create ends login with
                // IOException while the store stays connected.
                if (!folder.exists()) {
                    boolean exists = folder.create(Folder.HOLDS_MESSAGES);
                    if (!exists) {
                        throw new IOException("cannot initialize ROOT folder");
                    }
                }
            } catch (MessagingException ex) {
                throw new IOException(ex);
            }

            result = true;
        } else {
            result = false;
        }

        return store.isConnected();
    }

    @Override
    public AbstractFile getRoot() throws IOException {
        // "/" maps through buildPath to MAIN_DIR_LABEL itself, and getFile wraps that folder as
        // GmailRoot.
        return getFile("/");
    }

    @Override
    public AbstractFile getFile(String absolutePath) throws IOException {

        if (absolutePath == null || absolutePath.length() < 1) {
            return null;
        }

        // A trailing slash names the same file: "/docs/" is "/docs".
        if (absolutePath.length() > 1 && absolutePath.endsWith("/")) {
            absolutePath = absolutePath.substring(0, absolutePath.length() - 1);
        }

        // 1. if file has been already found
        AbstractFile file = fileCache.get(absolutePath);

        if (file != null) {
            return file;
        }

        String parentPath = null;
        AbstractFile parent = null;

        try {

            if (absolutePath.equals("/")) {
                Folder folder = getFolder(absolutePath);
                if (folder != null) {
                    file = new ProxiedFile(new GmailRoot(this, folder));
                }
            }

            // 3. if not found yet, look it up through its parent
            if (file == null) {

                // parentPath keeps the trailing slash: "/docs" gives "/" and "/docs/a.txt" gives
                // "/docs/".
                parentPath = parentPath(absolutePath);
                parent = fileCache.get(parentPath);
                if (parent == null) {

                    // 4. still not found so going look for it in GMail
                    Folder parentFolder = getFolder(parentPath);
                    if (parentFolder == null) {
                        throw new FileNotFoundException(absolutePath);
                    }

                    // 5. parent found
                    if (!parentPath.equals("/")) {
                        // Built without a parent reference, so its own parent is looked up later
                        // through getParent when asked for.
                        parent = new ProxiedFile(new GmailFolder(this, null, parentFolder));
                    } else {
                        parent = new ProxiedFile(new GmailRoot(this, parentFolder));
                    }
                }

                // looking for the file I'm looking for
                String name = absolutePath.equals("/") ? "" : name(absolutePath);

                // Goes through the parent's ProxiedFile.list, so the first lookup in a directory
                // wraps and registers all of its children in fileCache. Sibling lookups after that
                // are cache hits.
                for (AbstractFile child : parent.list()) {
                    if (child.getName().equals(name)) {
                        file = child;
                        break;
                    }
                }
            }
        } catch (FolderNotFoundException ex) {
            file = null;
        } catch (MessagingException ex) {
            throw new IOException(ex);
        }
        log.append("result of getFile(" + absolutePath + ") == " + (file != null ? file.getPath() : file) + "\n");
        return file;
    }

    @Override
    public AbstractFile[] list(String absolutePath) throws IOException, FileNotFoundException {
        AbstractFile file = getFile(parentPath(absolutePath));
        if (file == null) {
            throw new FileNotFoundException(absolutePath);
        }
        return file.list();
    }

    @Override
    public AbstractFile add(String path, String name, InputStream input) throws IOException {
        if (path == null || name == null || input == null) {
            throw new IllegalArgumentException("null arument");
        }

        AbstractFile parent = getFile(path);

        if (parent == null) {
            throw new FileNotFoundException(path);
        }

        return parent.add(name, input);
    }

    /**
     * Turns a drive path into a full IMAP folder name under MAIN_DIR_LABEL. Runs of backslashes
     * become one slash, runs of slashes collapse, and trailing slashes are dropped. Examples: "/"
     * becomes "" and then "GDRIVE", "docs/" gives "GDRIVE/docs", and "\\docs\\\\a" gives
     * "GDRIVE/docs/a".
     */
    private static String buildPath(String path) {

        String newPath = path.replaceAll("\\\\+", "/");
        newPath = newPath.replaceAll("/+", "/");

        while (newPath.endsWith("/")) {
            newPath = newPath.substring(0, newPath.length() - 1);
        }

        // A separator is added only when the remaining path is non-empty and does not already
        // start with a slash.
        String slash = newPath.equals("") ? "" : newPath.startsWith("/") ? "" : "/";
        StringBuilder result = new StringBuilder();

        result.append(MAIN_DIR_LABEL);
        result.append(slash);
        result.append(newPath);
        return result.toString();
    }

    /**
     * Prints each file's name, path and size to standard output. getSize on a directory sums its
     * whole subtree.
     */
    public static void listOut(AbstractFile[] files) throws IOException {
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        for (AbstractFile ef : files) {
            System.out.println("  nazwa: " + ef.getName());
            System.out.println("  ścieżka: " + ef.getPath());
            System.out.println("  rozmiar: " + ef.getSize());
            System.out.println();
        }
    }

    @Override
    public AbstractFile add(String path, String name) throws IOException {
        AbstractFile file = getFile(path);
        if (file == null) {
            throw new FileNotFoundException(path);
        }
        return file.add(name);
    }

    /**
     * Returns the existing folder for a drive path, or null. Folders that do not exist are not
     * cached, so one created later is found on the next call. It needs a connected store, because
     * store is null before login and after close.
     */
    private Folder getFolder(String absolutePath) throws MessagingException {
        String buildedPath = buildPath(absolutePath);
        Folder folder = folderCache.get(buildedPath);
        if (folder != null) {
            return folder;
        }

        folder = store.getFolder(buildedPath);

        if (!folder.exists()) {
            folder = null;
        }
        if (folder != null) {
            folderCache.put(buildedPath, folder);
        }

        if (folder != null) {
            log.append("result of getFolder(" + absolutePath + ") == " + folder.getFullName() + "\n");
        }

        return folder;
    }

    /**
     * Reads all messages of a folder, opening it on demand. An IllegalStateException (folder not
     * open) first closes it quietly, and then both handlers reopen it READ_WRITE and retry through
     * recursion.
     */
    private Message[] listMessages(Folder folder) throws MessagingException {
        // Any exception from the read or the retry path reaches the caller.
        Message[] result = null;
        try {
            result = folder.getMessages();
        } catch (IllegalStateException ex) {
            try {
                folder.close(false);
            } catch (Exception e) {
            }
            // READ_WRITE, so the same open folder can also take appends and copies afterwards.
            folder.open(Folder.READ_WRITE);
            result = listMessages(folder);
        } catch (FolderClosedException ex) {
            folder.open(Folder.READ_WRITE);
            result = listMessages(folder);
        }
        return result;
    }

    private Folder[] listFolders(Folder parent) throws MessagingException {
        // Same pattern as listMessages. A closed parent is reopened read-only before retrying.
        Folder[] result = null;
        try {
            result = parent.list();
        } catch (FolderClosedException ex) {
            parent.open(Folder.READ_ONLY);
            result = listFolders(parent);
        }
        return result;
    }

    /**
     * Checks that name is free in parent and, if so, reserves "parentPath/name". It returns false
     * for a null or empty name, a null parent, an existing child with that exact name, or a key
     * that another add has already reserved. A true result leaves the key reserved, and the caller
     * must remove it. Example: parent "/docs" and name "a.txt" reserve "/docs/a.txt", while parent
     * "/" reserves "//a.txt".
     */
    public boolean validateNewFileName(AbstractFile parent, String name) throws IOException {
        if (name == null || parent == null || name.length() < 1) {
            return false;
        }

        // Goes through the parent's list, which for a ProxiedFile may come from childrenCache
        // rather than the server.
        AbstractFile[] children = parent.list();

        if (children == null) {
            throw new IOException("unexpected NullPointerException while AbstractFile.list()");
        } else {
            for (AbstractFile child : children) {
                if (child.getName().equals(name)) {
                    return false;
                }
            }
        }

        synchronized (currentNamespaces) {
            if (currentNamespaces.contains(parent.getPath() + "/" + name)) {
                return false;
            } else {
                currentNamespaces.add(parent.getPath() + "/" + name);
                return true;
            }
        }
    }

    /**
     * Closes the trash folder, with expunge, and the store, waits for the close event, and then
     * clears the credentials. It returns the remaining loggedIn value: false once the close
     * handler has run, true if it had not run within the wait.
     */
    public boolean logout() {

        try {
            // Exceptions here are ignored, including trash still being null before any login, so
            // the store below is closed regardless.
            trash.close(true);
        } catch (Exception ex) {
        }
        try {
            if (store != null) {
                store.close();
            }
        } catch (MessagingException ex) {
        }
        // The closed handler runs on JavaMail's event thread; wait for it, at most five seconds.
        for (int i = 0; loggedIn && i < 500; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                break;
            }
        }

        username = null;
        password = null;

        return loggedIn;
    }

    /**
     * True only while the open event has been seen, a store object exists and it still reports
     * itself connected.
     */
    public boolean connected() {
        if (loggedIn && store != null && store.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Prints all three caches through their map toString forms.
     */
    private void printCache() {
        System.out.println("children: ");
        System.out.println(childrenCache);
        System.out.println("file: ");
        System.out.println(fileCache);
        System.out.println("folder: ");
        System.out.println(folderCache);
    }

    /**
     * Keeps everything up to and including the last slash: "/docs/a.txt" gives "/docs/", "/docs"
     * gives "/", and a path with no slash gives "".
     */
    private static String parentPath(final String path) {
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    private static String name(String absolutePath) {
        // The text after the last slash but a trailing one. "/docs/a.txt" gives "a.txt", and
        // "/docs/" gives "docs".
        return absolutePath.substring(absolutePath.lastIndexOf('/', absolutePath.length() - 2) + 1, absolutePath.endsWith("/") ? absolutePath.length() - 1 : absolutePath.length());
    }

    /**
     * Inverse of buildPath for folder names: MAIN_DIR_LABEL gives "" and "GDRIVE/docs/x" gives
     * "/docs/x", cutting at the first slash. The root maps to "", which is why GmailRoot overrides
     * getPath to return "/".
     */
    private static String folderPathToPath(String path) {
        return path.equals(MAIN_DIR_LABEL) ? "" : path.substring(path.indexOf('/'));
    }

    private boolean delete(Folder folder, boolean recursive) {
        Folder[] children;

        try {
            if (!folder.exists()) {
                return true;
            }
            if (folder.getMessageCount() > 0) {
                try {
                    trash.open(Folder.READ_WRITE);
                } catch (Exception ex) {
                }
                try {
                    folder.open(Folder.READ_WRITE);
                } catch (Exception ex) {
                }

                folder.copyMessages(folder.getMessages(), trash);

            }

            children = folder.list();

            for (Folder child : children) {
                delete(child, false);
            }

            try {
                folder.close(true);
            } catch (Exception ex) {
            }

            if (!recursive) {
                return true;
            } else {
                return folder.delete(true);
            }
        } catch (Exception e) {
        }
        return false;
    }

    private boolean delete(Message message, Folder parent) {
        try {
            if (!parent.exists()) {
                return false;
            }

            try {
                parent.open(Folder.READ_WRITE);
            } catch (Exception ex) {
            }
            try {
                trash.open(Folder.READ_WRITE);
            } catch (Exception ex) {
            }

            parent.copyMessages(new Message[]{message}, trash);

            return true;
        } catch (Exception ex) {
        }

        return false;
    }

    private boolean delete(Message[] messages, Folder parent) {
        try {
            if (!parent.exists()) {
                return false;
            }

            try {
                parent.open(Folder.READ_WRITE);
            } catch (Exception ex) {
            }
            try {
                trash.open(Folder.READ_WRITE);
            } catch (Exception ex) {
            }

            parent.copyMessages(messages, trash);

            return true;
        } catch (Exception ex) {
        }

        return false;
    }

    @Override
    public AbstractFile delete(String absolutePath) throws IOException {

        AbstractFile file = getFile(absolutePath);
        if (file == null) {
            throw new FileNotFoundException(absolutePath);
        }
        return file.delete();
    }

    /**
     * Message-count listener that writes each added or removed message's folder name and subject
     * into the log. Each line rewrites the whole text through setText, and a failure to read a
     * message writes the exception text instead.
     */
    public class FolderObserver implements MessageCountListener { //klasa typu observer

        @Override
        public void messagesAdded(MessageCountEvent mce) {

            for (Message msg : mce.getMessages()) {
                try {

                    log.setText(log.getText() + "dodano plik do:" + msg.getFolder().getFullName() + " : " + msg.getSubject() + "\n");
                } catch (MessagingException ex) {
                    log.setText(log.getText() + ex.getMessage() + "\n");

                }
            }
        }

        @Override
        public void messagesRemoved(MessageCountEvent mce) {

            for (Message msg : mce.getMessages()) {

                try {

                    log.setText(log.getText() + "usunięto plik z:" + msg.getFolder().getFullName() + " : " + msg.getSubject() + "\n");
                } catch (MessagingException ex) {

                    log.setText(log.getText() + ex.getMessage() + "\n");
                }

            }
        }
    }

    /**
     * Keeps loggedIn in step with the store's connection events. Both the disconnect and close
     * events reset all session state, clear every cache and drop the registered connection
     * listeners. Because of that, a later login starts with fresh lookups and no earlier
     * listeners.
     */
    private class SessionListener implements javax.mail.event.ConnectionListener {

        public void opened(ConnectionEvent ce) {

            // This is the event logout's wait loop does not depend on. Login checks loggedIn to
            // refuse a second connect.
            loggedIn = true;

            log.append("connected\n");
        }

        public void disconnected(ConnectionEvent ce) {

            loggedIn = false;
            username = password = null;
            trash = null;
            store = null;
            session = null;

            childrenCache.clear();
            fileCache.clear();
            folderCache.clear();
            // Clearing here means listeners have to be added again after the next login.
            connectionListeners.clear();

            log.setText(log.getText() + "disconnected" + "\n");
        }

        public void closed(ConnectionEvent ce) {

            loggedIn = false;
            username = password = null;
            trash = null;
            store = null;
            session = null;

            childrenCache.clear();
            fileCache.clear();
            folderCache.clear();
            connectionListeners.clear();

            log.setText(log.getText() + "closed" + "\n");
        }
    }

    /**
     * Shared base for the wrappers around folders and messages. It keeps a lazily found parent,
     * the proxied back-reference set by ProxiedFile, and an expunged flag that the subclasses set
     * once a delete has succeeded or the item was found gone.
     */
    private abstract class DefaultFile implements AbstractFile {

        protected final AbstractDrive<AbstractFile> drive;
        private AbstractFile parent = null; // field for fast access to parent
        /**
         * Set by the ProxiedFile constructor, so the subclasses can route list and add through the
         * proxy and its caches.
         */
        protected AbstractFile proxied = null;
        protected boolean expunged = false;

        DefaultFile(AbstractDrive drive, AbstractFile parent) {
            this.drive = drive;
            this.parent = parent;
        }

        DefaultFile(AbstractDrive drive) {
            this(drive, null);
        }

        @Override
        public AbstractFile getParent() throws IOException {

            if (parent != null) {
                return parent;
            } else {
                AbstractFile file = Drive.this.getFile(Drive.parentPath(getPath()));
                if (file == null) {
                    throw new FileNotFoundException("parent of " + getPath() + "not found");
                } else {
                    parent = file;
                    return parent;
                }
            }
        }

        @Override
        public String toString() {
            return getName();
        }

        @Override
        public int compareTo(AbstractFile t) {
            return this.getName().compareToIgnoreCase(t.getName());
        }

        @Override
        public boolean equals(final Object o) {
            if (o == null || !(o instanceof AbstractFile)) {
                return false;
            }

            AbstractFile other = (AbstractFile) o;

            if (this.getPath().equals(other.getPath())) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return getName().length() * getPath().length() * (this.isFile() ? 1 : -1);
        }

        @Override
        public AbstractFile add(String name, InputStream input) throws IOException {
            throw new UnsupportedOperationException(this.getPath() + " is not a directory");
        }

        @Override
        public AbstractFile add(String name) throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * A directory backed by an IMAP folder. Its drive path is derived once from the folder's full
     * name, so "GDRIVE/docs" becomes "/docs".
     */
    private class GmailFolder extends DefaultFile implements AbstractFile {

        private final Folder folder;
        private final String path;

        public GmailFolder(final AbstractDrive drive, AbstractFile parent, final Folder folder) {
            super(drive, parent);
            this.folder = folder;
            this.path = folderPathToPath(folder.getFullName());

        }

        @Override
        public String getName() {
            return folder.getName();
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public long getSize() throws IOException {

            long size = 0;

            AbstractFile file = proxied != null ? proxied : this;

            for (AbstractFile child : file.list()) {
                size += child.getSize();
            }

            return size;
        }

        @Override
        public boolean isFile() {
            return false;
        }

        @Override
        public InputStream getInputStream() {
            throw new UnsupportedOperationException("Cannot get an InputStream from a Directory: " + getPath());
        }

        @Override
        public boolean exists() throws IOException {
            try {
                if (expunged || !folder.exists()) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override
        synchronized public AbstractFile delete() throws IOException { //use javamail

            if (!exists()) {
                expunged = true;
                throw new FileNotFoundException(getPath());
            }
            // Children are taken through the proxy, so each child's ProxiedFile.delete updates the
            // caches and fires its own removed event.
            AbstractFile[] children = proxied != null ? proxied.list() : list();

            if (children != null) {
                for (AbstractFile child : children) {
                    child.delete();
                }
            }

            try {
                try {
                    if (folder.delete(true)) {
                        expunged = true;
                    } else {
                        return null;
                    }
                    return this;
                } catch (IllegalStateException exx) {
                    folder.close(false);
                    if (folder.delete(true)) {
                        expunged = true;
                        return this;
                    } else {
                        return null;
                    }
                }
            } catch (FolderNotFoundException ex) {
                throw new FileNotFoundException(getPath());
            } catch (MessagingException ex) {
                throw new IOException(ex);
            }
        }

        @Override
        public AbstractFile add(String name, InputStream input) throws IOException {

            // Works on the proxy when there is one, so the name check and the parent path use the
            // cached view of this directory.
            AbstractFile parent = proxied != null ? proxied : this;

            if (parent == null || name == null || input == null) {
                throw new IllegalArgumentException("null arument");
            }

            if (parent.isFile()) {
                throw new IOException(parent.getPath() + " is not a directory");
            }

            // Checked before the try, so a name refused here leaves the reservation of the upload
            // that holds it.
            if (!validateNewFileName(parent, name)) {
                throw new IOException(parent.getPath() + "/" + name + " already exists");
            }

            try {
                if (folder == null || parent == null) {
                    throw new FileNotFoundException();
                }


                String parentPath = parent.getPath().equals("/") ? "" : parent.getPath();

                log.append("javamail: adding file " + parentPath + "/" + name + " ...\n");

                // Uses the session from login, so this only works while logged in.
                Message message = new MimeMessage(session);

                // Create the message part
                BodyPart messageBodyPart = new MimeBodyPart();
                // Fill the message
                DataSource source = new DataSourceAdapter(input, name);
                messageBodyPart.setDataHandler(new DataHandler(source));
                // Set, so JavaMail does not read the one-shot stream to choose an encoding.
                messageBodyPart.setHeader("Content-Transfer-Encoding", "base64");
                messageBodyPart.setFileName(source.getName());

                Multipart multipart = new MimeMultipart();
                multipart.addBodyPart(messageBodyPart);

                message.setFileName("unparted");
                message.setContent(multipart);
                message.setSubject(source.getName());
                Message[] messages = null;

                try {
                    message.setFrom(new InternetAddress(MAIN_DIR_LABEL));
                    messages = new Message[]{message};
                    // An append that throws IllegalStateException is retried after the folder is
                    // reopened READ_WRITE.
                    folder.appendMessages(messages);
                } catch (IllegalStateException e) {
                    try {
                        folder.close(false);
                    } catch (Exception ex) {
                    }
                    folder.open(Folder.READ_WRITE);

                    folder.appendMessages(messages);
                }

                log.append("javamail: upload " + parentPath + '/' + name + " done\n");

                AbstractFile result = null;
                // The first message whose subject equals name is returned. validateNewFileName has
                // just checked that no other child has that name.
                Message[] files = folder.getMessages();

                for (Message file : files) {
                    if (file.getSubject().equals(name)) {
                        // The new file's parent is this folder's proxy, so its getParent returns
                        // the cached wrapper.
                        return new ProxiedFile(new GmailFile(drive, proxied, file));
                    }
                }

                if (result == null) {
                    // Reached when no message with that subject is seen after the append.
                    throw new RuntimeException("after add " + getPath() + "/" + name + " unexpected NULL result");
                }

                return result;

            } catch (FolderNotFoundException ex) {
                throw new FileNotFoundException(ex.toString());
            } catch (MessagingException ex) {
                throw new IOException(ex);
            } finally {

                // Runs whether the upload succeeded or threw, so a failed upload does not keep the
                // name reserved.
                synchronized (currentNamespaces) {
                    currentNamespaces.remove(getPath() + "/" + name);
                }
            }

        }

        @Override
        public AbstractFile add(String name) throws IOException {

            AbstractFile parent = proxied != null ? proxied : this;

            if (name == null) {
                throw new IllegalArgumentException();
            }

            AbstractFile file = null;
            boolean result = false;

            if (!validateNewFileName(parent, name)) {
                throw new IOException(parent.getPath() + "/" + name + " already exists");
            }

            System.out.println("javamail: creating dir: " + (getPath().equals("/") ? "" : getPath()) + "/" + name);

            try {
                Folder newDir = folder.getFolder(name);

                if (newDir.exists()) {
                    return null;
                }

                result = newDir.create(Folder.HOLDS_MESSAGES);

                if (result) {
                    // Cached under the full IMAP name, such as "GDRIVE/docs/new", the same key
                    // getFolder builds from "/docs/new".
                    folderCache.put(newDir.getFullName(), newDir);
                    // The new wrapper registers itself in fileCache as "/docs/new", so getFile
                    // finds it without a server round trip.
                    file = new ProxiedFile(new GmailFolder(Drive.this, parent, newDir));
                } else {
                    log.append("javamail: adding " + newDir + " failed\n");
                }
            } catch (MessagingException ex) {
                ex.printStackTrace();

                throw new IOException(ex);
            } finally {

                synchronized (currentNamespaces) {
                    currentNamespaces.remove(getPath() + "/" + name);
                }
            }

            return file;
        }

        @Override
        synchronized public AbstractFile[] list() throws IOException {

            AbstractFile[] result = null;

            try {
                Collection<AbstractFile> c = new TreeSet<AbstractFile>();

                Message[] msgs = listMessages(folder);
                Folder[] fds = listFolders(folder);

                if (fds != null) {
                    for (Folder f : fds) {
                        // Resolving this folder's own path usually hits fileCache, so children get
                        // the proxy of this folder as their parent.
                        c.add(new ProxiedFile(new GmailFolder(drive, Drive.this.getFile(getPath()), f)));
                    }
                }

                if (msgs != null) {
                    for (Message m : msgs) {
                        c.add(new ProxiedFile(new GmailFile(drive, Drive.this.getFile(getPath()), m)));
                    }
                }

                result = c.toArray(new AbstractFile[c.size()]);

            } catch (IllegalStateException ex) {
                try {
                    folder.close(false);
                } catch (Exception illegalState) {
                }
                try {
                    folder.open(Folder.READ_ONLY);
                } catch (FolderNotFoundException ex1) {
                    result = null;
                } catch (MessagingException ex1) {
                    throw new IOException(ex);
                }

                log.append("reopening folder - IllegalStateExceptionn\n");
                return list();
            } catch (FolderNotFoundException ex) {
                throw new FileNotFoundException(this.getPath());
            } catch (MessagingException ex) {
                throw new IOException(ex);
            }

            log.append("result of list(" + this.getPath() + ") == " + Arrays.toString(result) + "\n");

            if (result == null) {
                throw new FileNotFoundException(this.getPath());
            }

            return result;
        }
    }

    /**
     * The MAIN_DIR_LABEL folder seen as "/". Its empty name and fixed path match the "/" key that
     * getFile uses for the root. It cannot be deleted and has no parent.
     */
    private class GmailRoot extends GmailFolder implements AbstractFile {

        public GmailRoot(AbstractDrive drive, Folder folder) {
            super(drive, null, folder);
        }

        @Override
        public String getName() {
            return "";
        }

        public String getPath() {
            return "/";
        }

        @Override
        public AbstractFile delete() {
            throw new UnsupportedOperationException("Cannot delete ROOT directory.");
        }

        @Override
        public AbstractFile getParent() throws IOException {
            return null;
        }
    }

    /**
     * A file backed by one message: the subject gives the name, and the first body part gives the
     * size and content.
     */
    private class GmailFile extends DefaultFile implements AbstractFile {

        final Message message;
        final Folder folder;
        private String path;
        private String name;
        private long size;

        /**
         * Reads the subject and the first body part when constructed. A message whose content is
         * not a Multipart with at least one part makes this throw RuntimeException, which a
         * directory listing then passes on.
         */
        GmailFile(final AbstractDrive drive, final AbstractFile parent, final Message msg) {

            super(drive, parent);

            this.folder = msg.getFolder();

            try {
                this.name = msg.getSubject();
                Multipart mp = (Multipart) msg.getContent();
                Part part = mp.getBodyPart(0);

                // Part.getSize may report the encoded size of the part, or -1 when it cannot be
                // determined.
                this.size = part.getSize();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }

            // The folder's drive path plus the subject: subject "a.txt" in "GDRIVE/docs" gives
            // "/docs/a.txt", and in the root folder it gives "/a.txt".
            this.path = folderPathToPath(folder.getFullName()) + "/" + name;
            this.message = msg;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public long getSize() {
            return size;
        }

        @Override
        public boolean isFile() {
            return true;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            try {

                Multipart mp = (Multipart) message.getContent();
                Part part = mp.getBodyPart(0);

                return part.getInputStream();

            } catch (MessagingException ex) {
                throw new IOException(ex);
            }
        }

        @Override
        public boolean exists() {
            if (expunged || message == null || message.isExpunged()) {
                return false;
            }
            return true;
        }

        @Override
        public AbstractFile delete() throws IOException {
            if (!exists()) {
                expunged = true;
                throw new FileNotFoundException(getPath() + " doesn't exists");
            }
            try {
                folder.copyMessages(new Message[]{message}, trash);
                Message[] result;
                try {
                    result = trash.getMessages();
                } catch (IllegalStateException ex) {
                    trash.open(Folder.READ_WRITE);
                    result = trash.getMessages();
                }
                // Applies to every message currently in trash, not only the copy just made.
                trash.setFlags(result, new Flags(Flags.Flag.DELETED), true);
                result = trash.expunge();
                // Closed, so the next delete opens it afresh and sees its own copy.
                trash.close(false);

                if (result == null || result.length < 1) {
                    log.append("no messages deleted so deleting failed: " + getPath() + "\n");
                    return null;
                } else {

                    expunged = true;
                    return proxied;
                }
            } catch (FolderNotFoundException ex) {
                throw new FileNotFoundException(getPath());
            } catch (MessagingException ex) {
                throw new IOException(ex);
            }
        }

        @Override
        public AbstractFile[] list() {
            throw new UnsupportedOperationException("Cannot list a file, only directories can be listed " + getPath());
        }
    }

    private class GmailBigFile extends DefaultFile implements AbstractFile {

        private final Message[] msgs;
        private final String path;
        private final String name;

        GmailBigFile(final AbstractDrive drive, final AbstractFile parent, final Message[] msgs) throws IOException {
            super(drive, parent);

            this.msgs = msgs;

            try {
                this.name = msgs[0].getSubject().substring(0, msgs[0].getSubject().indexOf('$'));
                this.path = folderPathToPath(msgs[0].getFolder().getFullName());
            } catch (MessagingException ex) {
                throw new IOException(ex);
            } catch (Exception ex) {
                throw new IOException(ex);
            }
        }

        @Override
        public String getName() {
            return name;
        }

        public String getPath() {
            return path + '/' + name;
        }

        @Override
        public long getSize() throws IOException {
            try {
                long size = 0;
                for (Message part : msgs) {
                    size += part.getSize();
                }
                return size;
            } catch (MessagingException ex) {
                throw new IOException(ex);
            }
        }

        @Override
        public boolean isFile() {
            return true;
        }

        @Override
        public InputStream getInputStream() throws IOException {

            if (!exists()) {
                return null;
            } else {

                return new InputStream() {

                    private int currentPart = 0;
                    private int byteRead;
                    private Multipart mp;
                    private Part p;
                    InputStream in;

                    {
                        try {
                            mp = (Multipart) msgs[currentPart].getContent();
                            p = mp.getBodyPart(0);
                            in = p.getInputStream();
                        } catch (MessagingException ex) {
                            Logger.getLogger(GmailBigFile.class.getName()).log(Level.SEVERE, null, ex);
                            throw new IOException(ex.getMessage());
                        } catch (IOException ex) {
                            Logger.getLogger(GmailBigFile.class.getName()).log(Level.SEVERE, null, ex);
                            throw ex;
                        }
                    }

                    @Override
                    public int read() throws IOException {

                        byteRead = in.read();

                        if (byteRead != -1) {
                            return byteRead;
                        }

                        // if end of current stream
                        if (++currentPart < msgs.length) {

                            try {
                                mp = (Multipart) msgs[currentPart].getContent();
                                p = mp.getBodyPart(0);
                                in = p.getInputStream();

                                return read();
                            } catch (MessagingException ex) {
                                throw new IOException("error while reading stream");
                            }
                        } else {

                            return -1;
                        }
                    }
                };
            }
        }

        @Override
        public boolean exists() {
            if (expunged || msgs == null || msgs.length < 1) {
                return false;
            }

            for (Message m : msgs) {
                if (m.isExpunged()) {
                    return false;
                }
            }

            return true;
        }

        @Override
        synchronized public AbstractFile delete() throws IOException {

            if (!exists()) {
                expunged = true;
                throw new FileNotFoundException(getPath());
            }

            Message[] deleted = null;

            try {
                deleted = GmailTools.delete(msgs, true);
            } catch (FolderNotFoundException ex) {
                throw new FileNotFoundException(getPath());
            } catch (MessagingException ex) {
                throw new IOException(ex);
            }

            if (deleted != null && deleted.length == msgs.length) {
                expunged = true;
                return this;
            }

            if (deleted != null && deleted.length < msgs.length) {
                expunged = true;
            }


            throw new IOException("DELETING ERROR " + getPath() + ", some garbage may be left on email account");
        }

        @Override
        public AbstractFile[] list() {
            throw new UnsupportedOperationException("Cannot list a file, only directories can be listed: " + getPath());
        }
    }

    private class ProxiedFile implements AbstractFile {

        private final AbstractFile file;

        public ProxiedFile(AbstractFile file) {
            this.file = file;

            // The back-reference lets the wrapped file route list and add through this proxy.
            if (file instanceof DefaultFile) {
                ((DefaultFile) file).proxied = this;
            }

            // Every new wrapper replaces the fileCache entry for its path, so a fresh listing
            // refreshes the cached instances.
            fileCache.put(this.getPath(), this);
        }

        @Override
        synchronized public AbstractFile delete() throws IOException {

            AbstractFile result = this.file.delete();

            if (result != null) {

                synchronized (childrenCache) {

                    fileCache.remove(file.getPath());

                    if (!file.isFile()) {
                        childrenCache.remove(file.getPath());
                    }

                    fileCache.remove(file.getParent().getPath());
                    AbstractFile[] siblings = this.getParent().list();

                    if (siblings != null) {

                        LinkedList<AbstractFile> decreased = new LinkedList<AbstractFile>();
                        Collections.addAll(decreased, siblings);

                        // Matching is by path, because list elements compare equal to the wrapped
                        // file through DefaultFile.equals.
                        if (decreased.remove(this.file)) {
                            siblings = decreased.toArray(new AbstractFile[decreased.size()]);
                            childrenCache.put(this.getParent().getPath(), siblings);
                        } else {
                            childrenCache.remove(this.getParent().getPath());
                            log.append("PF: while removing child of" + this.getParent().getPath() + " FAILURE\n");
                        }

                    } else {
                        log.append("PF: while updating childrenCache of" + this.getParent().getPath() + "his children is NULL\n");
                    }
                }

                countSupport.fireRemoved(result);
            }
            return result;
        }

        @Override
        synchronized public AbstractFile[] list() throws IOException {
            AbstractFile[] result = childrenCache.get(this.getPath());
            if (result != null) {
                return result;
            }
            result = this.file.list();
            if (result != null) {
                childrenCache.put(this.getPath(), result);
            }
            return result;
        }

        @Override
        public String getName() {
            return this.file.getName();
        }

        @Override
        public final String getPath() {

            return this.file.getPath();

        }

        @Override
        public long getSize() throws IOException {
            return this.file.getSize();
        }

        @Override
        public AbstractFile getParent() throws IOException {
            return this.file.getParent();
        }

        @Override
        public boolean isFile() {

            return this.file.isFile();


        }

        @Override
        public boolean exists() throws IOException {
            return this.file.exists();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return this.file.getInputStream();

        }

        @Override
        public int compareTo(AbstractFile o) {
            return this.file.compareTo(o);
        }

        @Override
        public boolean equals(Object o) {
            return this.file.equals(o);
        }

        @Override
        public int hashCode() {
            return this.file.hashCode();
        }

        @Override
        public AbstractFile add(String name, InputStream input) throws IOException {

            AbstractFile result = this.file.add(name, input);

            if (result != null) {

                synchronized (childrenCache) {

                    AbstractFile[] children = list();
                    TreeSet<AbstractFile> enlarged = new TreeSet<AbstractFile>();

                    Collections.addAll(enlarged, children);
                    enlarged.add(result);
                    children = enlarged.toArray(new AbstractFile[enlarged.size()]);

                    childrenCache.put(this.getPath(), children);
                }

                countSupport.fireAdded(result);
            }
            return result;
        }

        @Override
        public AbstractFile add(String name) throws IOException {

            AbstractFile result = this.file.add(name);

            if (result != null) {

                synchronized (childrenCache) {

                    AbstractFile[] children = list();
                    TreeSet<AbstractFile> enlarged = new TreeSet<AbstractFile>();

                    Collections.addAll(enlarged, children);
                    enlarged.add(result);
                    children = enlarged.toArray(new AbstractFile[enlarged.size()]);

                    childrenCache.put(this.getPath(), children);
                }

                countSupport.fireAdded(result);
            }
            return result;
        }

        @Override
        public String toString() {
            return this.file.toString();
        }
    }

    public boolean removeCountListener(CountListener<AbstractFile> cl) {
        // Delegates to countSupport. The boolean comes from it unchanged.
        return countSupport.removeCountListener(cl);
    }

    public boolean addCountListener(CountListener<AbstractFile> cl) {
        return countSupport.addCountListener(cl);
    }

    public void addConnectionListener(ConnectionListener cl) {

        if (connectionListeners.add(cl)) {
            if (loggedIn) {
                store.addConnectionListener(CLProxy.get(cl));
            }
        }
    }

    public void removeConnectionListener(ConnectionListener cl) {

        if (connectionListeners.remove(cl)) {
            if (loggedIn) {
                store.removeConnectionListener(CLProxy.get(cl));
            }
        }
    }


    /**
     * Demo run: logs in, prints the root path and listing, prints the caches, creates a directory
     * "haha" under the root and deletes it, prints the caches again and logs out.
     */
    public static void main(String[] args) throws IOException {
        try {

            Drive d = new Drive();
            d.login("drive.user@mail.example", "PASSWORD");

            if (d.getRoot() == null) {
                System.out.println("root == null");
            }

            System.out.println(d.getRoot().getPath());
            listOut(d.getRoot().list());
            d.printCache();
            d.getRoot().add("haha").delete();
            d.printCache();
            d.logout();

        } catch (AuthenticationException ex) {
            System.err.println(ex);
        }
    }
}
