/*
 * Copies one stream into another as a background task, through one buffer of bufferSize bytes
 * refilled until read returns -1. The finally block closes output then input even after a failure;
 * a close error is only logged, so an exception from the copy still propagates.
 */
package lanroro.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Kopiowanie zawartosci strumienia zwyklym java.io, przez bufor bufferSize bajtow
 */
public class ClassicIO extends Transfer<Void,Void> {

    protected final InputStream in;
    protected final OutputStream out;

    public ClassicIO(InputStream in,OutputStream out){
      this.in=in;
      this.out=out;
    }

    @Override
    protected Void doInBackground() throws Exception {
        byte[] buff=new byte[bufferSize];
        int read;
        try{
        while ( (read = in.read(buff))!=-1 ){
            // Writes just the count read returned, since a short final chunk leaves old bytes in
            // the buffer tail.
            out.write(buff,0,read);
        }
        }
        finally{
        try {
            out.close();
        } catch (IOException ex) {
            Logger.getLogger(ClassicIO.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            in.close();
        } catch (IOException ex) {
            Logger.getLogger(ClassicIO.class.getName()).log(Level.SEVERE, null, ex);
        }
        }
        return null;
    }

}
