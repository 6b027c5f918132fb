/*
 * Opens a connection to the given URL and reads the whole response body into a string, returning a
 * small HTML page with a retry link when an IOException occurs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Fetches an URL
public final class HttpFetcher extends Thread {

    private DataInputStream responseStream;
    private HttpConnection connection;
    private String url = "";
    

    public HttpFetcher(String url) {
        this.url = url;
    }

    public final String fetch() {
        String htmlReply = "";
        
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.openOutputStream();
            responseStream = connection.openDataInputStream();

            int nextchar;
            // read() returns -1 at end of stream, and each byte becomes one char, so multi-byte
            // text is not decoded.
            while ((nextchar = responseStream.read()) != -1) {
                htmlReply = new StringBuffer().append(htmlReply).append((char)nextchar).toString();
            }

            return htmlReply;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // The error page links back to the same URL so the user can retry.
            return new StringBuffer()
                    .append("<html><body>")
                    .append("</p><br>")
                    .append("<a href=\"").append(url).append("\">Unexpected error, try again.</a>")
                    .append("</body></html>").toString();
        } 
    }
}
