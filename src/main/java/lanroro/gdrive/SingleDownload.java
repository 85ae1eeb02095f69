/*
 * Background task that copies the first body part of one mail message into a file stream and
 * reports progress from 0 to 100 against an estimate of the part's decoded size. The subject
 * decides the estimate: a subject ending in .txt keeps the part size as is, and any other subject
 * scales it down. The copy holds the output stream's lock, so tasks sharing that stream take
 * turns. The stream is closed through the buffer once that buffer exists, and errors are logged
 * and rethrown so they reach get().
 */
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

class SingleDownload extends Transfer { 
    
    private boolean log=true;
    private final FileOutputStream output;
    private final Message msg;
    private BufferedOutputStream bout;

    public SingleDownload(Message msg, FileOutputStream output) { 
        this.msg = msg;
        this.output = output;
    }

    @Override
    protected  Void doInBackground() throws Exception {
    	BufferedInputStream bin = null;
        setProgress(0);
        
        // False only when the subject ends with .txt. A null subject throws inside the check and
        // counts as true.
        boolean USELESS_HEADER;
        try{
        if(msg.getSubject().endsWith(".txt"))USELESS_HEADER=false;
        else USELESS_HEADER=true;}
        catch(Exception exc){USELESS_HEADER=true;}
        	
        if(log)System.out.println("pobieranie pliku: " + msg.getSubject());
        
        synchronized (output) {
            try {
                Multipart mp = (Multipart) msg.getContent();
                Part part = mp.getBodyPart(0);
                bin = new BufferedInputStream(part.getInputStream());
                bout = new BufferedOutputStream(output);
                int size = part.getSize();
                // attachment size includes encoding overhead; estimate the decoded size
                if (USELESS_HEADER) {
                    // Example: a 1000-byte encoded attachment is estimated at 731 bytes; reads
                    // past the estimate keep progress at 100.
                    size = (int) (size * 0.731);
                }

                if(log)System.out.println("wielkość: " +size+ "bajtów");

                byte[] buffer = new byte[10240];
                int p,allBytes=0,bytesRead;
                while ((bytesRead = bin.read(buffer)) != -1) {
                    allBytes+=bytesRead;
                    // The long cast keeps allBytes * 100 from overflowing int for parts over about
                    // 21 MB. A size of zero throws ArithmeticException.
                    p = (int) Math.min(100, (long) allBytes * 100 / size);
                    bout.write(buffer, 0, bytesRead);
                    setProgress(p);
                }


                // Set explicitly because the estimate can exceed the bytes actually read, which
                // would leave the last computed value below 100.
                setProgress(100);    
                if(log)System.out.println("zakończono pobieranie: " + msg.getSubject());

            } catch (IOException ex) {
                Logger.getLogger(SingleDownload.class.getName()).log(
                        Level.SEVERE, null, ex);
                // Rethrown after logging so get() reports the failure. The finally block still
                // closes whatever streams were opened.
                throw ex;
            } catch (MessagingException ex) {
                Logger.getLogger(SingleDownload.class.getName()).log(
                        Level.SEVERE, null, ex);
                throw ex;
            }
            finally{
                // If the stream setup failed, bout or bin is still null and is not closed.
                try{ 
                    if(bout!=null)bout.close(); 
                }catch(IOException ioe){}
                try{ 
                    if(bin!=null)bin.close();
                }catch(IOException ioe){}
            }
        }
        return null;

    }

    /**
     * Adds nothing to the inherited completion hook.
     */
    @Override
    protected void done() {
        super.done();
    }
}
