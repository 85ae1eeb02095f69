/*
 * Drive contract that addresses entries by path string and returns the entry type E when reading,
 * listing, deleting or creating, optionally with content.
 */
package lanroro.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Abstrakcyjny dysk twardy
 */
public interface AbstractDrive<E> {

    E getRoot() throws IOException;

    E[] list(String path) throws IOException;
    
    E getFile(String path) throws IOException;

    E delete(String path) throws IOException;

    E add(String path, String name) throws IOException;
    
    E add(String path, String name, InputStream content) throws IOException;
}
