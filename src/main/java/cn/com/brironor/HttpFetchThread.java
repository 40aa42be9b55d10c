package cn.com.brironor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs one GET on its own thread so the caller does not block on network I/O; owner is called back
 * on this thread, not the caller's.
 */
public final class HttpFetchThread extends Thread {

    //~ Instance fields --------------------------------------------------------

    private ResponseHandler     owner = null;
    private String              url = "";
    /**
     * Passed back unchanged to onResponse or onError so the owner can tell requests apart.
     */
    private int                 callback = 0;

    //~ Constructors -----------------------------------------------------------

    HttpFetchThread( ResponseHandler owner, String url, int callback ) {
        this.owner     = owner;
        this.url       = url;
        this.callback  = callback;
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Downloads the URL with a GET request and hands the bytes (or the error) to the owner.
     */
    public final void run() {
        HttpConnection c = null;
        InputStream is = null;
        
        try {
            c = (HttpConnection) Connector.open( this.url );
            c.setRequestMethod( "GET" );

            is = c.openInputStream();
            byte[] body = null;
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream( baos );
            try {
                // Copies the body one byte at a time until read returns -1; a read error goes on
                // to onError.
                int ch = 0;
                while ( (ch = is.read()) != -1 ) {
                    dos.writeByte( ch );
                }
                body = baos.toByteArray();
            } finally {
                try {
                    dos.close();
                    baos.close();
                }
                catch ( final IOException ioe ) {}
            }

            this.owner.onResponse( body, this.callback );
        } catch ( Exception ex ) {
            // Failures in open, setRequestMethod, openInputStream or reading the body end up here.
            this.owner.onError( ex, this.callback );
        } finally {
            // Runs on every path, so the stream and connection are closed even after onError.
            try {
                if ( is != null ) {
                    is.close();
                }
                if ( c != null ) {
                    c.close();
                }
            } catch ( IOException ex ) {}
        }
    }
}
