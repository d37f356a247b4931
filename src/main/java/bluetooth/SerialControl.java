/*
 * Holds one outgoing Bluetooth serial stream and sends its two-byte txstr buffer on putstr, so
 * callers fill txstr first.
 */
package bluetooth;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class SerialControl {

    private StreamConnection sc;
    private OutputStream os;
    public byte[] txstr = new byte[2];
    
    public SerialControl(String url) throws IOException {
        // If opening fails, close releases whatever was opened before the error is rethrown.
        try {
            this.sc = (StreamConnection)Connector.open(url, Connector.READ_WRITE);
    	    this.os = sc.openOutputStream();
        } catch (IOException e) {close(); throw e;}
    }

    /**
     * Each close is tried on its own and its errors are ignored, so it also runs when the
     * constructor failed part way.
     */
    public void close() {
      try{
    	this.os.close();
      } catch (Exception e) {}
      try{
    	this.sc.close();
      } catch (Exception e) {}
    }
    
    public void putstr() {
      try{
    	os.write(txstr, 0, txstr.length);
    	os.flush();
      } catch (Exception e) {}
    }
}
