package lanroro.gdrive;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

import lanroro.io.Transfer;

/**
 * <i>MultipartDownload</i> to klasa która pobiera zawatość wiadomości(załącznika ) 
 * z serwerów gmail. Rozszerza ona klasę <i>Transfer</i>, dzięki czemu istnieje 
 * możliwość monitorowania  postępu.
 * @see Transfer
 * @see Transfer#setProgress(int)
 * 
 */
public class MultipartDownload extends Transfer {

    private boolean log=true;
    private final Message[] msgs;
    private final FileOutputStream output;
    private BufferedOutputStream bout;

    public MultipartDownload(Message [] msgs, FileOutputStream output) {
        this.msgs = msgs;
        this.output = output;
    }

    @Override
    protected  Void doInBackground() throws Exception {
    	BufferedInputStream bin = null;
        setProgress(0);
        Multipart mp=null;
        long size=0;
        Object content;
        		// First pass only sums the first body part size of each message that is a
        		// Multipart, to get a total for progress.
        		for(int i=0;i<msgs.length;i++){
        
        if ((content=msgs[i].getContent()) instanceof Multipart){
        	mp  =(Multipart)content;
        	Part part = mp.getBodyPart(0);
        	size+=part.getSize();
        }}

        // Assumes at least one message; an empty array throws here.
        if(log)System.out.println("pobieranaie pliku: " + msgs[0].getSubject());
        if(log)System.out.println("wielkość: " +size+ "bajtów");
        
        // Locks on the output stream so two transfers sharing it never interleave their writes.
        synchronized (output) {
        int allBytes=0;
        for(int i=0;i<msgs.length;i++){
            try {
                mp = (Multipart) msgs[i].getContent();
                Part part = mp.getBodyPart(0);
                bin = new BufferedInputStream(part.getInputStream());
                // Each part wraps the same output in a new buffer; only flushing keeps the shared
                // stream open for the next part.
                bout = new BufferedOutputStream(output);

                byte[] buffer = new byte[10240];
                int p, bytesRead;
                while ((bytesRead = bin.read(buffer)) != -1) {
                    allBytes += bytesRead;
                    // Progress is relative to the summed size of every part, so allBytes counts
                    // the bytes of all messages so far; a size of zero throws ArithmeticException.
                    p = (int) ((long) allBytes * 100 / size);
                    bout.write(buffer, 0, bytesRead);
                    
                    setProgress(p);
                }

                if(log)System.out.println("    pobrano część "+i+"|suma: "+allBytes);


                // only flush here: closing would close the shared output before the next part
                bout.flush();bin.close();
            } catch (IOException ex) {
                Logger.getLogger(MultipartDownload.class.getName()).log(
                        Level.SEVERE, null, ex);
                // Any failure ends the whole download early: the output is closed, partly
                // written, and the error reaches get().
                output.close();
                throw ex;
            } catch (MessagingException ex) {
                Logger.getLogger(MultipartDownload.class.getName()).log(
                        Level.SEVERE, null, ex);
                output.close();
                throw ex;
            }
            finally{
                try{ 
                    // If getContent or getBodyPart failed before bin was set on the first message,
                    // bin is still null.
                    if(bin!=null)bin.close();
                }catch(IOException ioe){}
            }

        }
        setProgress(100);
                     try{
            bout.close();
        }catch(Exception e){}
        if(log)System.out.println("zakończono pobieranie");
        return null;
        }
    }
}
