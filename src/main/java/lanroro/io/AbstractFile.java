/*
 * Node contract navigated from the node itself: children are listed and created under it, its
 * parent can be reached, and content is read as a stream. Nodes are comparable, so they can be
 * sorted.
 */
package lanroro.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Abstrakcyjny plik
 */
public interface AbstractFile extends Comparable<AbstractFile> {
    AbstractFile delete() throws IOException;

    AbstractFile add(String name, InputStream content) throws IOException;

    AbstractFile add(String name) throws IOException;

    AbstractFile[] list() throws IOException;

    String getName();
    String getPath();
    long getSize() throws IOException;
    
    AbstractFile getParent() throws IOException;

    boolean isFile();

    boolean exists() throws IOException;

    InputStream getInputStream() throws IOException;
}
