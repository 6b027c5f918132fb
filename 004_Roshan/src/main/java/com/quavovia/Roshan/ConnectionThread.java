/*
 * Carries chat packets between client and server over one of two transports chosen by
 * BaseCanvas.state. In state 1 each processPacket call posts one packet, or sends a GET for a null
 * packet, to the server URL and parses the reply into Messages. In state 2 processPacket writes to
 * a socket, while the run loop reads incoming packets and dispatches them to the handler. Types
 * 922, 1001 and 1003 are served by separate HTTP fetches through httpRequest. Timers running
 * ActionTask close a stalled connection from the timer thread, so the blocked read fails and the
 * call returns null or an error packet.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

import unnamed.Attribute;
import unnamed.ChatProtocol;
import unnamed.Message;

public final class ConnectionThread extends Thread
{
    /**
     * Receives dispatched packets and is told of errors, disconnects and retries.
     */
    public ConnectionSettings handler;
    /**
     * Socket-mode connection and streams: run reads from inStream, processPacket writes to
     * outStream, and closeStreams closes and clears all three.
     */
    public StreamConnection streamConn;
    public InputStream inStream;
    public OutputStream outStream;

    private Message currentPacket;

    // Session response timer
    private Timer requestTimer;

    /**
     * Connection and streams of the current state-1 poll in processPacket; closeHttpStreams, which
     * ActionTask 3 also calls, closes and nulls them along with requestOut.
     */
    private InputStream responseIn;
    private ByteArrayOutputStream responseBuffer;
    private HttpConnection httpConn;

    /**
     * Objects of the current httpRequest fetch; closeConnections, which ActionTask 2 also calls on
     * timeout, closes and nulls them.
     */
    private InputStream responseStream;
    private HttpConnection postConn;
    private OutputStream requestStream ;
    private ByteArrayOutputStream bodyBuffer;
    private ByteArrayInputStream byteInput;
    private OutputStream requestOut;
    /**
     * Watchdog for httpRequest, replaced at the start of each call and cancelled in its finally.
     */
    private Timer timeoutTimer;
    private byte[] requestBody;

    /**
     * Appended to the server URL for most polled packets, and sent as the sid header of fetches in
     * session mode.
     */
    public static String sid;

    /**
     * Fetches the URL with GET and parses the body into a new Message of type 1004 when sentMsg is
     * set, else 1002. It then copies the caller's id onto it so the reply matches its request.
     * Returns null when the fetch fails or the body does not parse.
     */
    private synchronized Message requestPacket(short id, String requestUrl, boolean sentMsg) {
        Message response = new Message((short) (sentMsg ? 1004 : 1002));
        byte[] data = null;
        if ((data = this.httpRequest(requestUrl, null)) == null) {
            return null;
        }
        ByteArrayInputStream responseStream = new ByteArrayInputStream(data);
        try {
            ChatProtocol.parsePacket(response, responseStream);
        } catch (Exception e) {
            return null;
        }
        response.id = id;
        return response;
    }

    private synchronized byte[] httpRequest(String requestUrl, String message) {
        requestUrl = Strings.normalize(requestUrl);
        // Clears objects left from an earlier call, so closeConnections in finally only touches
        // this request's objects.
        this.bodyBuffer = null;
        this.byteInput = null;
        this.postConn = null;
        this.requestStream = null;
        this.responseStream = null;
        try {
            try {
                // A new 30-second timer runs ActionTask 2, which closes the connection from the
                // timer thread. closeConnections is not synchronized, so it can run while this
                // method holds the monitor and make a blocked read throw, which returns null.
                this.cancelTimeoutTimer();
                this.timeoutTimer = new Timer();
                this.timeoutTimer.schedule(
                    new ActionTask(this, 2),
                    30000);
                this.postConn = (HttpConnection) Connector.open(requestUrl, Connector.READ_WRITE);
                this.postConn.setRequestProperty(Strings.getString(193), BaseCanvas.clientVersion);
                if (ConnectionSettings.useSession)
                {
                    this.postConn.setRequestProperty("sid", sid);
                }
                this.postConn.setRequestProperty("sw", "" + BaseCanvas.screenWidth);
                this.postConn.setRequestProperty("sh", "" + BaseCanvas.screenHeight);
                this.postConn.setRequestProperty("ver", "" + BaseCanvas.clientVersion);
                this.postConn.setRequestProperty("lang", "" + BaseCanvas.resources.getResource((short) 6));
                this.postConn.setRequestProperty("epoch", "" + System.currentTimeMillis());
                if (BaseCanvas.userAgent != null) {
                    this.postConn.setRequestProperty("User-Agent", BaseCanvas.userAgent);
                }
                // A non-null message goes out as a form-encoded POST whose Content-Length is the
                // message's char count; otherwise a GET is sent.
                if (message != null) {
                    this.postConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                    this.postConn.setRequestMethod(HttpConnection.POST);
                    this.postConn.setRequestProperty("Content-Length",Integer.toString(message.length()));
                    this.requestStream = ((OutputConnection)this.postConn).openOutputStream();
                    this.requestStream.write(message.getBytes());
                } else {
                    this.postConn.setRequestMethod(HttpConnection.GET);
                    this.requestStream = ((OutputConnection)this.postConn).openOutputStream();
                    this.requestStream.flush();
                }
                // Any status other than 200 becomes an exception, and the empty catch below turns
                // it into a null result.
                if (this.postConn.getResponseCode() != HttpConnection.HTTP_OK) {
                    throw new Exception();
                }
                this.responseStream = ((InputConnection)this.postConn).openInputStream();
                String lengthString = this.postConn.getHeaderField("Content-Length");
                int length = 0;
                // A missing or unparsable Content-Length counts as 0, which selects reading until
                // end of stream.
                if(lengthString != null){
                    try {
                        length = Integer.parseInt(lengthString);
                    } catch (Exception e) {
                        length = 0;
                    }
                }
                if (length > 0) {
                    // A known length reads exactly that many bytes; a stream that ends early
                    // throws, which returns null.
                    byte[] bytes = readBody(this.responseStream, length);
                    this.byteInput = new ByteArrayInputStream(bytes, 0, bytes.length);
                    return bytes;
                } else {
                    this.bodyBuffer = new ByteArrayOutputStream();
                    int ch = 0;
                    while ((ch = this.responseStream.read()) != -1)
                    {
                        this.bodyBuffer.write(ch);
                    }
                    return this.bodyBuffer.toByteArray();
                }
            } catch (Exception e) {
            }
            return null;
        } finally {
            // Runs after the return value is computed, so every path releases the connection and
            // stops the watchdog.
            this.closeConnections();
            this.cancelTimeoutTimer();
        }
    }

    /**
     * The thread starts inside the constructor, so run checks BaseCanvas.state as soon as the
     * object is built.
     */
    public ConnectionThread(ConnectionSettings combined) {
        super();
        this.handler = combined;
        this.start();
    }

    /**
     * Reads exactly length bytes in chunks of at most 1024, so 2500 bytes with full reads come as
     * 1024, 1024 and 452. An early end of stream throws rather than returning fewer bytes.
     */
    private static byte[] readBody(InputStream in, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n == -1) {
                throw new IOException("Unexpected end of stream");
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Cancels and drops the poll watchdog, so a second call does nothing; cancelTimeoutTimer does
     * the same for the fetch watchdog.
     */
    private void cancelRequestTimer() {
        if (this.requestTimer != null) {
            this.requestTimer.cancel();
            this.requestTimer = null;
        }
    }

    private void cancelTimeoutTimer() {
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
            this.timeoutTimer = null;
        }
    }

    public final void closeHttpStreams() {
        // Each close has its own try, so a failure on one resource still lets the others close;
        // all exceptions are ignored.
        try {
            if (this.httpConn != null) {
                this.httpConn.close();
            }
        } catch (Exception e) {
        }
        try {
            if (this.responseIn != null) {
                this.responseIn.close();
            }
        } catch (Exception e) {
        }
        try {
            if (this.responseBuffer != null) {
                this.responseBuffer.close();
            }
        } catch (Exception e) {
        }
        try {
            if (this.requestOut != null) {
                this.requestOut.close();
            }
        } catch (Exception e) {
        }
        this.httpConn = null;
        this.responseIn = null;
        this.responseBuffer = null;
        this.requestOut = null;
    }

    public final void closeConnections() {
        // Closes the fetch objects one by one, ignoring failures, and nulls them so a later call
        // does nothing.
        try {
            if (this.postConn != null) {
                this.postConn.close();
            }
        } catch (Exception e) {
        }
        try {
            if (this.responseStream != null) {
                this.responseStream.close();
            }
        } catch (Exception e) {
        }
        try {
            if (this.bodyBuffer != null) {
                this.bodyBuffer.close();
            }
        } catch (Exception e) {
        }
        try {
            if (this.byteInput != null) {
                this.byteInput.close();
            }
        } catch (Exception e) {
        }
        try {
            if (this.requestStream != null) {
                this.requestStream.close();
            }
        } catch (Exception e) {
        }
        this.postConn = null;
        this.responseStream = null;
        this.bodyBuffer = null;
        this.byteInput = null;
        this.requestStream = null;
    }

    public final void closeStreams() {
        // Closes the socket streams before the connection itself, ignoring failures.
        try {
            if (this.inStream != null) {
                this.inStream.close();
            }
        } catch (Exception e) {
        }
        try {
            if (this.outStream != null) {
                this.outStream.close();
            }
        } catch (Exception e) {
        }
        try {
            if (this.streamConn != null) {
                this.streamConn.close();
            }
        } catch (Exception e) {
        }
        this.inStream = null;
        this.outStream = null;
        this.streamConn = null;
    }

    public final synchronized boolean isReady() {
        // Ready only in socket mode, and only once a stream connection exists.
        if (BaseCanvas.state == 2 && this.streamConn != null) {
            return true;
        }
        return false;
    }

    public final void run() {
        // Only reads packets in socket mode
        if (BaseCanvas.state != 2){
            return;
        }
        while (true) {
            // While no input stream exists, the loop waits up to a second, or until deliver calls
            // notify, and then checks again.
            if(this.inStream != null) {
                this.currentPacket = new Message();
                try {
                    ChatProtocol.parsePacket(
                        this.currentPacket, this.inStream);
                } catch (Exception e) {
                    // In session mode a read failure disconnects and clears logPrefix, unless a
                    // reconnect is pending, in which case retry is called; outside session mode
                    // the packet is dropped.
                    if (ConnectionSettings.useSession) {
                        this.currentPacket = null;
                        if (!this.handler.pendingReconnect) {
                            BaseCanvas.logError(ConnectionSettings.logPrefix + ":D11:RDF:"
                                                + e.toString());
                            this.handler.disconnect();
                            ConnectionSettings.logPrefix = null;
                        } else {
                            this.handler.retry();
                        }
                    } else {
                        this.currentPacket = null;
                        synchronized(this) {
                            try {
                                this.wait(1000);
                            } catch (Exception ie) {
                            }
                        }
                    }
                }
                try {
                    if (this.currentPacket != null) {
                        // Dispatch errors are logged with the packet type and shown to the user,
                        // and the loop keeps running.
                        this.handler.dispatch(new Message[]{ this.currentPacket });
                    }
                } catch (Exception e) {
                    BaseCanvas.logError(ConnectionSettings.logPrefix + ":D9:PR:" + this.currentPacket.type
                                        + ":EX:" + e.toString());
                    this.handler.showError(Strings.getString(319));
                    ConnectionSettings.logPrefix = null;
                }
            } else {
                synchronized(this) {
                    try {
                        this.wait(1000);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public final synchronized void deliver(String host, String proxy)
    {
        // Synchronized because notify needs the monitor; after SocketHelper.connect returns, it
        // wakes run from its wait.
        SocketHelper.connect( this, host );
        notify();
    }

    /**
     * Splits text into plain runs and <...> tags, in order: "hi <b>x</b>" gives "hi ", "<b>", "x",
     * "</b>", and an unclosed tag such as "a<b" gives "a" and "<b". Only the whole string is
     * trimmed, and null or blank input gives an empty vector.
     */
    public static Vector splitTags(String string) {
        String delimiter = "",chunk="";
        int idx1;
        int idx2;
        String buffer = string;
        Vector split = new Vector();
        while (buffer != null) {
            buffer = buffer.trim();
            if (buffer.length() == 0) {
                break;
            } else {
                if (delimiter.length() > 0) {
                    chunk = chunk + " ";
                }
                while (true) {
                    if ((idx1 = buffer.indexOf("<")) != -1) {
                        String part = chunk + buffer.substring(0, idx1);
                        if (part.length() > 0)
                            split.addElement(part);
                        chunk = "<";
                        buffer = buffer.substring(idx1 + 1);
                    }
                    if ((idx2 = buffer.indexOf(">")) != -1) {
                        String part = chunk + buffer.substring(0, idx2 + 1);
                        if (part.length() > 0)
                            split.addElement(part);
                        chunk = "";
                        buffer = buffer.substring(idx2 + 1);
                    }
                    if(!(buffer.indexOf("<") != -1 || buffer.indexOf(">") != -1))
                        break;
                }
                chunk = chunk + buffer;
                break;
            }
        }
        if (chunk.length() > 0) {
            split.addElement(chunk);
        }
        return split;
    }

    // Sends a packet and returns the response packets
    public final synchronized Message[] processPacket(Message packet) {

        byte[] data;
        // Type 922 with an https URL in attribute 2 is fetched directly, with attribute 3 as the
        // POST body, or a GET when it is absent. The reply is type 923 with the request id and
        // either status 200 plus the body, or status 404 when the fetch failed.
        if(packet != null && packet.type==922
        && packet.getAttribute((short)2).startsWith("https")){
            Message response = new Message((short)923);
            if((data = this.httpRequest(packet.getAttribute((short)2),
                    packet.getAttribute((short)3))) != null){
                response.id = packet.id;
                response.addAttribute(new Attribute((short)1,200));
                response.addAttribute(new Attribute((short)2,data));
            }else{
                response.id = packet.id;
                response.addAttribute(new Attribute((short)1,404));
            }
            return new Message[]{response};
        }

        // Types 1001 and 1003 fetch the URL in attribute 1, and 1003 marks the reply as a sent
        // message; the array holds null when that fetch fails.
        if(packet != null && (packet.type==1001||packet.type==1003)){
            return new Message[] {
                this.requestPacket(packet.id, packet.getAttribute((short) 1),
                                   packet.type == 1003)};
        }
        // State 1 polls over HTTP; clearing the fields first means closeHttpStreams in finally
        // only closes this poll's objects.
        if (BaseCanvas.state == 1) {
            this.responseBuffer = null;
            this.httpConn = null;
            this.responseIn = null;
            this.requestOut = null;
            // A null packet is a plain poll and reports errors with id -1.
            short id = packet == null ? -1 : packet.id;

            try {
                this.cancelRequestTimer();
                this.requestTimer = new Timer();
                // ActionTask 3 fires after 30 s in session mode or 120 s otherwise, closing these
                // streams from the timer thread and reporting the stall.
                this.requestTimer.schedule(new ActionTask(this,
                                3), ConnectionSettings.useSession ? 30000 : 120000);
                // Types 200, 100, 2 and 904 go to the bare server URL; every other packet has sid
                // appended.
                if (packet != null && (packet.type == 200
                                       || packet.type==100||packet.type==2||packet.type==904)){
                    this.httpConn = (HttpConnection) Connector.open(ConnectionSettings.serverUrl,Connector.READ_WRITE);
                } else {
                    if(packet != null && packet.type == 200) {
                        ConnectionThread.sid = null;
                    }

                    this.httpConn = (HttpConnection) Connector.open(ConnectionSettings.serverUrl + ConnectionThread.sid,Connector.READ_WRITE);
                }
                // A packet is posted as its encoded bytes with a Content-Type of image/gif;
                // without a packet, a GET with no body is sent.
                if (packet != null) {
                    this.httpConn.setRequestProperty("Content-Type","image/gif");
                    this.httpConn.setRequestMethod(HttpConnection.POST);
                    this.requestBody = packet.toBytes();
                    this.httpConn.setRequestProperty("Content-Length",Integer.toString(this.requestBody.length));
                    this.requestOut = ((OutputConnection)this.httpConn)
                                      .openOutputStream();
                    this.requestOut.write(this.requestBody);
                } else {
                    this.httpConn.setRequestMethod(HttpConnection.GET);
                    this.requestOut = ((OutputConnection)this.httpConn).openOutputStream();
                    this.requestOut.flush();
                }
                if (this.httpConn.getResponseCode() != HttpConnection.HTTP_OK) {
                    throw new Exception("Response Code: " + this.httpConn.getResponseCode());
                }
                this.responseIn = ((InputConnection)this.httpConn).openInputStream();
                String headerValue = this.httpConn.getHeaderField("Content-Length");
                int length_ = 0;
                // An absent or "0" Content-Length leads to reading until end of stream; a
                // non-numeric value throws and becomes an error packet.
                if (headerValue != null && !headerValue.equals("0")) {
                    length_ = Integer.parseInt(headerValue);
                }
                if (length_ > 0) {
                    byte[] bytes = readBody(this.responseIn, length_);
                    // One body can decode to several Messages, which are all returned together.
                    return Message.fromBytes(bytes);
                } else {
                    this.responseBuffer = new ByteArrayOutputStream();
                    int ch = 0;
                    while ((ch = this.responseIn.read()) != -1) {
                        this.responseBuffer.write(ch);
                    }

                    return Message.fromBytes(this.responseBuffer.toByteArray());
                }
            } catch (ConnectionNotFoundException ne) {
                Message errorPacket = new Message((short) 0);
                errorPacket.id = id;
                errorPacket.addAttribute(new Attribute((short) 2, Strings.getString(272)));
                return new Message[]{errorPacket};
            } catch (Exception e) {
                Message errorPacket = new Message((short) 0);
                errorPacket.id = id;
                errorPacket.addAttribute(new Attribute((short) 2, Strings.getString(272) + " :" + e.getMessage()));
                return new Message[]{errorPacket};
            } finally {
                this.closeHttpStreams();
                this.cancelRequestTimer();
            }
        }
        // State 2 only writes; replies arrive through run and are dispatched there, so success
        // returns null. A null packet throws here and comes back as an error packet with no id
        // set.
        if (BaseCanvas.state == 2) {
            try {
                this.outStream.write(packet.toBytes());
                this.outStream.flush();
            } catch (Exception e) {
                Message errorPacket = new Message((short) 0);
                errorPacket.addAttribute(new Attribute((short) 2, Strings.getString(272)));
                return new Message[] { errorPacket };
            }

        }
        // Any other state sends nothing and returns null.
        return null;
    }
}
