/*
 * Copies an input stream to an output stream through NIO channels on a SwingWorker thread, in
 * chunks of 1,024,000 bytes, and reports percent progress against a total size. A FileOutputStream
 * target is written through its own file channel. When the input channel is a FileChannel, the
 * total is that file's length. Both channels are closed when the copy ends or fails. A main method
 * times this copy against a ClassicIO copy of the same file.
 */
package lanroro.io;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import lanroro.util.PTimer;

/**
 * Klasa ma na celu pobieranie zawartosci pliku poprzez zmienny bufor i daje efekt prawie plynnego postepu
 */

public class Download extends Transfer<Void,Void> {

    protected final ReadableByteChannel in;
    protected final WritableByteChannel out;
    protected ByteBuffer buff;
    /**
     * Byte total used as the progress divisor. setSize replaces it, and doInBackground replaces it
     * again for a file source.
     */
    private long size=352556491;

    public Download(InputStream in,OutputStream out){
      this.in=Channels.newChannel(in);
      this.out=Channels.newChannel(out);
    }

    public Download(InputStream in,FileOutputStream out){
      this.in=Channels.newChannel(in);
      this.out=out.getChannel();
    }

    @Override
    protected Void doInBackground() throws Exception {
        try{
        // The size is the length of a source file; any other source keeps the size given to
        // setSize, by default 352556491 bytes, and its progress stops at 100.
        if (in instanceof FileChannel) {
            setSize(((FileChannel) in).size());
        }
        // Overrides any buffer size set before execute, so every chunk is 1,024,000 bytes.
        setBuffer(1024000);
        buff=ByteBuffer.allocate(bufferSize);
        setProgress(0);
        long progress=0;
        int read = -1;

        // Ends at end of stream (-1) and also on a read that returns 0.
        while ( (read = in.read(buff))>0 ){
            // flip limits the buffer to the bytes just read so write sends only those. clear
            // afterwards reopens the whole buffer for the next read.
            buff.flip();
            // Kept as bytes times 100 so one division gives a percent. For example, 512,000 of
            // 1,024,000 bytes gives 51,200,000 / 1,024,000 = 50.
            progress+=read*100;
            setProgress(  (int)Math.min(100, progress/size) );
            
            out.write(buff);
            buff.clear();
        }

        }
        catch(Exception ex){ex.printStackTrace();throw ex;}
        finally{
        try {
            // Each close is tried separately and only logged. A failing close of out still lets in
            // close, and it never replaces an exception from the copy.
            out.close();
        } catch (IOException ex) {
            Logger.getLogger(Download.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            in.close();
        } catch (IOException ex) {
            Logger.getLogger(Download.class.getName()).log(Level.SEVERE, null, ex);
        }
        }
        return null;
    }

    /**
     * Starts two named PTimer objects. Each one's action() executes one copy and waits on get(),
     * first ClassicIO and then this class.
     */
    public static void main(String [] args) throws FileNotFoundException{

        final Download d=new Download(new FileInputStream("/home/user/Pulpit/a.txt"),new FileOutputStream("/home/user/Pulpit/b.txt"));
        final ClassicIO c=new ClassicIO(new FileInputStream("/home/user/Pulpit/a.txt"),new FileOutputStream("/home/user/Pulpit/b.txt"));

        new PTimer("manual io copy"){

            @Override
            public void action() {
                c.execute();
                try {
                    c.get();
                } catch (InterruptedException ex) {
                    Logger.getLogger(Download.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    Logger.getLogger(Download.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.start();

        new PTimer("manual nio copy"){
            @Override
            public void action() {
                d.execute();
                try {
                    d.get();
                } catch (InterruptedException ex) {
                    Logger.getLogger(Download.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    Logger.getLogger(Download.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

        }.start();
        
    }

    /**
     * Takes effect for input that is not a file. A size of zero makes the progress division throw
     * ArithmeticException.
     */
    public void setSize(long size) {
        this.size=size;
    }

    /**
     * Prints after the inherited hook, which SwingWorker runs on the event dispatch thread.
     */
    @Override
    protected void done() {
        super.done();
        System.out.println("done");
    }

    }
