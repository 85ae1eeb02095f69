/*
 * Transfer that keeps neither stream it is given. Running it fails with
 * UnsupportedOperationException, which get() reports.
 */
package lanroro.gdrive;

import java.io.InputStream;
import java.io.OutputStream;

import lanroro.io.Transfer;

class StreamDownload extends Transfer{

	public StreamDownload(InputStream in,OutputStream out){
	}

	@Override
	protected Void doInBackground() throws Exception {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
}
