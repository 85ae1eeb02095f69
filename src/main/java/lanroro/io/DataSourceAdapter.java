/*
 * Presents an already open input stream as an activation DataSource with a fixed name and an
 * optional MIME type. Writing through it is refused.
 */
package lanroro.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * DataSource oparty na strumieniu wejściowym; strumień wyjściowy nie jest obsługiwany.
 *
 */
public class DataSourceAdapter implements DataSource {

    private final InputStream in;
    private final String name;

    private String type=null;

    public DataSourceAdapter(InputStream in, String name) {
        this.in = in;
        this.name = name;
    }

    public DataSourceAdapter(InputStream in, String name, String type) {
        this(in, name);
        this.type = type;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Returns the same stream object on every call, so later callers get a stream that has
        // already been partly or fully read.
        return this.in;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        throw new UnsupportedOperationException("Not supported ever.");
    }

    public static final String DEFAULT_TYPE="text/plain"; // mime

    @Override
    public String getContentType() {
        // A null type, left by the two-argument constructor or passed in explicitly, falls back to
        // text/plain.
        return type==null?DEFAULT_TYPE:type; // mime
    }

    @Override
    public String getName() {
        return this.name;
    }
    
}
