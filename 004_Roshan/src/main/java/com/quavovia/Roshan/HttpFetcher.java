/*
 * Fetches a URL over HTTP with a fixed "mig" header and, in session mode, the session id and
 * screen size as headers. fetchContent returns the body to its caller. run, on its own thread,
 * parses the body into shared AdCanvas state and switches the display. Both read the body one byte
 * per char, so no charset decoding takes place.
 */
package com.quavovia.Roshan;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher extends Thread {

    private String url = "";
    private DataInputStream input;
    private HttpConnection connection;

    /**
     * Mode values that fetchContent and run compare against; MODE_SESSION adds the sid, sw and sh
     * headers.
     */
    public static byte MODE_PLAIN = 0;
    public static byte MODE_SESSION = 1;
    private static byte MODE_ERROR = 2;

    private byte mode;


    public HttpFetcher(String url, byte mode) {

        this.mode = mode;
        this.url = url;

    }

    public final String fetchContent() {

        try {

            connection = (HttpConnection)Connector.open(url);
            connection.setRequestProperty("mig", "7693");

            if(mode == MODE_SESSION) {

                connection.setRequestProperty("sid", ProtocolUtil.sessionId);
                connection.setRequestProperty("sw", "100");
                connection.setRequestProperty("sh", "120");

            }

            connection.openOutputStream();

            input = connection.openDataInputStream();
            int ch = 0;
            String responseBuffer = "";

            while ((ch = input.read()) != -1) {

                responseBuffer += (char) ch;

            }

            return responseBuffer;

        } catch (IOException e) {

            e.printStackTrace();

            // On an I/O failure the caller gets a small HTML page whose link points back at the
            // same URL, instead of an exception.
            return "<html><body></p><br><a href=\"" + url + "\">Unexpected error, try again.</a>" +
                    "</body></html>";
		}

    }

    public final void run() {

        try {

            connection = (HttpConnection)Connector.open(url);
            connection.setRequestProperty("mig", "7693");

            if(mode == MODE_SESSION) {

                connection.setRequestProperty("sid", ProtocolUtil.sessionId);
                connection.setRequestProperty("sw", "100");
                connection.setRequestProperty("sh", "120");

            }

            connection.openOutputStream();

            input = connection.openDataInputStream();

            int ch = 0;
            String responseBuffer = "";

            while ((ch = input.read()) != -1) {

                responseBuffer += (char) ch;

            }

            if(mode != MODE_SESSION) {

                if(mode == 0) {

                    // The response must hold at least five fields split by char 221. Field 0 is
                    // wrapped to the canvas width less 34, field 1 becomes lastStatus, field 3 is
                    // the flag and field 4 the status message. Fewer fields throw into the catch
                    // below.
                    String[] tmp = AdCanvas.split(responseBuffer, (char)221);
                    AdCanvas.lastStatus = tmp[1];
                    AdCanvas.lines = AdCanvas.wrapText(tmp[0], 0, AdCanvas.canvasWidth -
                            34, AdCanvas.font);
                    AdCanvas.statusFlag = tmp[3].equals("1");
                    ProtocolUtil.statusMessage = tmp[4];

                    // Flag "3" replaces the screen with a blocking alert; any other flag marks
                    // registration done and shows the main canvas.
                    if(tmp[3].equals("3")) {

                        AdCanvas.infoAlert.setString("You cannot run the application at " +
                            "this time, visit http://vendor.example/forum to get latest version");
                        Main.display.setCurrent(AdCanvas.infoAlert);

                    } else {

                        AdCanvas.registerDone = true;
                        Main.display.setCurrent(Main.mainCanvas);

                    }

                    Main.mainCanvas.repaint();

                } else if(mode == MODE_ERROR && responseBuffer.startsWith("Error")) {

                    // Shows the text that follows the leading "Error".
                    AdCanvas.showStatus("Error", responseBuffer.substring
                            ("Error".length()));

                }

            }

            Main.mainCanvas.repaint();

        } catch (Exception e) {

            //Show error in the status bar
            AdCanvas.lines = AdCanvas.wrapText("There is an error while retrieving " +
                    "contents", 0, AdCanvas.canvasWidth - 34,
                    AdCanvas.font);
            // Any failure, a short response included, replaces the text lines with an error
            // message and clears the status flag.
            AdCanvas.statusFlag = false;
            Main.mainCanvas.repaint();

        } finally {

            // Closing in finally releases the stream and connection on every path; a failure to
            // close is only printed.
            try {

                if (input != null) {
                    input.close();
                }
                if (connection != null) {
                    connection.close();
                }

            } catch (IOException eo) {

                eo.printStackTrace();

            }

        }

    }

}
