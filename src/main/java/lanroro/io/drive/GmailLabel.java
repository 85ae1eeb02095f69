/*
 * Maps each Gmail system label to the folder path string given to Store.getFolder; toString yields
 * that same path, so a constant can stand in directly for a folder name.
 */
package lanroro.io.drive;

public enum GmailLabel {

    INBOX("INBOX"), ALL_MAIL("[Gmail]/Wszystkie"), TRASH("[Gmail]/Kosz"),
    SENT_MAIL("[Gmail]/Wysłane"), STARRED("[Gmail]/Oznaczone gwiazdką"), DRAFTS("[Gmail]/Wersje robocze"),
    SPAM("[Gmail]/Spam");

    private final String name;

    private GmailLabel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return this.name;
    }

}
