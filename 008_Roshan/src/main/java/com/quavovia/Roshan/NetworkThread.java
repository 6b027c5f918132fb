/*
 * A background thread that exchanges Packet messages with a server, plus helpers that fetch web
 * pages and images over HTTP. In HTTP mode, each sendRequest call opens its own connection, POSTs
 * the packet bytes and parses the reply into packets. In socket mode, connect opens a long-lived
 * stream connection; sendRequest only writes to it, and run reads incoming packets on this thread
 * and hands them to the MessageListener. The synchronized methods share the instance lock, and
 * connect's notify wakes run from its one-second wait once the socket streams exist. Fetched pages
 * are split into tag and text tokens for WebPage.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

import unnamed.Packet;
import unnamed.PacketField;
import unnamed.WebPage;

public class NetworkThread extends Thread {
    /**
     * Shared by all instances: appended to the server URL for most HTTP requests and sent as the
     * "sid" header on page fetches.
     */
    public static String sessionId;
  /**
   * The stream connection opened by connect; null means no socket is open, which isConnected and
   * run both rely on.
   */
  private StreamConnection connection;
  private MessageListener listener;

  // Connection objects.
  private InputStream socketInput = null;
  private OutputStream socketOutput = null;

  /**
   * Per-request HTTP state, reset to null at the start of each HTTP send so the finally block only
   * closes what that request opened.
   */
  private ByteArrayOutputStream responseBuffer = null;
  private HttpConnection requestConnection = null;
  private InputStream responseInput = null;
  private OutputStream requestOutput = null;

  /**
   * State for page and image downloads, reset at the start of fetchLines and fetchImage and closed
   * in their finally blocks.
   */
  private ByteArrayOutputStream pageBuffer = null;
  private ByteArrayInputStream pageInput = null;
  private HttpConnection httpConnection = null;
  private OutputStream requestStream = null;
  private InputStream pageStream = null;
  private ByteArrayOutputStream imageBuffer = null;
  private HttpConnection imageConnection = null;
  private InputStream imageStream = null;

  private byte[] requestBytes = null;
  private Packet imageMessage = null;

  // Read parsing objects.
  private StringBuffer lineBuffer = null;
  private Vector tokens = null;

  // Last packet read from the socket.
    private Packet incoming = null;

  // Connection timer.
  private Timer connectTimer = null;
  // Response timer.
  private Timer responseTimer = null;

  /**
   * The thread starts at once, so run checks Main.connectionMode at that moment; outside socket
   * mode run returns immediately and no reader loop exists.
   */
  public NetworkThread(MessageListener listener) {
    this.listener = listener;
    this.start();
  }

  /**
   * Always false in HTTP mode, even while a request is in flight.
   */
  public synchronized boolean isConnected() {
    if (Main.connectionMode == Main.socketMode && connection != null) {
      return true;
    }
    return false;
  }

  // Sends a packet over HTTP or over the socket connection.
  public synchronized Packet[] sendRequest(Packet message) {
    // Type 998 is a page request: field 1 is the URL and field 2 an optional POST body. The tokens
    // go into WebPage.tokens, and the caller gets a single empty type-1 packet as the
    // acknowledgement.
    if (message != null && message.getType() == 998) {

      Vector tokens = fetchLines(message.getString((short) 1), message.getString((short) 2));
        WebPage.tokens = tokens;

        return new Packet[] {new Packet((short) 1) };

    } else if (Main.connectionMode == Main.httpMode || (message.getType() == 903 && (message.getByte((short) 2)).byteValue() == 3)) {

      // Reached in HTTP mode, or in socket mode when a type-903 packet has byte field 2 equal to
      // 3, which forces that one packet over HTTP.
      responseBuffer = null;
      requestConnection = null;
      responseInput = null;
      requestOutput = null;
      try {
          // Types 200, 100, 2 and 904 go to the bare server URL; every other type gets sessionId
          // appended, so the session must already be known.
          String targetUrl = null;
          if (message != null && (message.getType() == 200 || message.getType() == 100 || message.getType() == 2 || message.getType() == 904)) {
              targetUrl = MessageListener.serverUrl;
          } else {
              if (message != null && message.type == 200) {
                  sessionId = null;
              }
              /* Append session ID */
              targetUrl = MessageListener.serverUrl + sessionId;
          }

        this.requestConnection = (HttpConnection) Connector.open(targetUrl, Connector.READ_WRITE);
        // A null message becomes an empty GET; the output stream is opened and flushed without
        // writing a body.
        if (message == null) {
          /* Empty request - use GET */
          requestConnection.setRequestMethod("GET");
          requestOutput = ((OutputConnection)requestConnection).openOutputStream();
          requestOutput.flush();
        } else {
          /* Pending request */
          requestConnection.setRequestProperty("Content-Type", "image/gif");
          requestConnection.setRequestMethod("POST");

          /* Send message */
          requestBytes = message.toBytes();
          // The length comes from the serialized bytes, so it matches exactly what is written
          // next.
          requestConnection.setRequestProperty("Content-Length", Integer.toString(requestBytes.length));
          requestOutput = ((OutputConnection)requestConnection).openOutputStream();
          requestOutput.write(requestBytes);
        }

        /* Check the HTTP response code */
        int responseCode = requestConnection.getResponseCode();
        // Only 200 is accepted; any other code, including redirects, throws and is turned into an
        // error packet by the catch below.
        switch (responseCode) {
          case HttpConnection.HTTP_OK:
            break;
          default:
            throw new Exception("Response Code: " + requestConnection.getResponseCode());
        }

        /* Check the item has content */
        String length = requestConnection.getHeaderField("Content-Length");
        // A reply with no Content-Length header, or a length of "0", is treated as empty and
        // returns null without reading the body.
        if (length != null && !length.equals("0")) {
          responseInput = ((InputConnection)requestConnection).openInputStream();

          /* Read the response data and convert into Packet[] */
          responseBuffer = new ByteArrayOutputStream();
          int singleByte;
          while ((singleByte = responseInput.read()) != -1) {
            responseBuffer.write(singleByte);
          }

          // The whole body is buffered byte by byte before parsing, so Packet.parse sees the
          // complete reply.
          return Packet.parse(responseBuffer.toByteArray());
        }
        return null;
      } catch (ConnectionNotFoundException e) {
        // Failures are returned as a type-0 packet carrying the text in field 2, not thrown, so
        // callers must check the packet type.
        Packet errorMessage = new Packet((short) 0);
          errorMessage.addField(new PacketField((short) 2, Strings.get(263)));
        return new Packet[] {errorMessage};
      } catch (Exception e) {
        // Same error packet, with the exception message appended after " :".
        Packet errorMessage = new Packet((short) 0);
          errorMessage.addField(new PacketField((short) 2, Strings.get(263) + " :" + e.getMessage()));
        return new Packet[] {errorMessage};
      } finally {
        // Runs on every exit path, including the early returns; each close has its own try so one
        // failure does not skip the rest.
        try {
          if (requestConnection != null) {
            ((Connection)requestConnection).close();
          }
        } catch (Exception e) {
        }
        try {
          if (responseInput != null) {
            responseInput.close();
          }
        } catch (Exception e) {
        }
        try {
          if (responseBuffer != null) {
            responseBuffer.close();
          }
        } catch (Exception e) {
        }
        try {
          if (requestOutput != null) {
            requestOutput.close();
          }
        } catch (Exception e) {
        }
      }
    }

    // Else it is a socket connection.
    if (Main.connectionMode == Main.socketMode) {
      try {
          // Only login traffic is guarded: type 200, or type 2 before login. A 60-second
          // TimeoutTask is armed before the write, and any earlier timer is cancelled first so
          // just one is pending.
          if (message.type == 200 || (message.type == 2 && !MessageListener.loggedIn)) {
          if (responseTimer != null) {
            responseTimer.cancel();
            responseTimer = null;
          }
          responseTimer = new Timer();
          responseTimer.schedule(new TimeoutTask(this), 60000L);
        }
        // On success the method returns null, because replies arrive asynchronously through run
        // and the listener.
        message.writeTo(socketOutput);
          if (message.type == 200 || (message.type == 2 && !MessageListener.loggedIn)) {
          responseTimer.cancel();
          responseTimer = null;
        }
      } catch (Exception e) {
          // The timer armed above is cancelled on failure too, so a failed write does not also
          // fire a timeout.
          if (message.type == 200 || (message.type == 2 && !MessageListener.loggedIn)) {
          responseTimer.cancel();
          responseTimer = null;
        }

        Packet errorReport = new Packet((short) 0);
          errorReport.addField(new PacketField((short) 2, Strings.get(263)));
        return new Packet[] {errorReport};
      }
    }
    return null;
  }

  private String buildUrl(String host, String port) {
    return "http://" + host + ":" + port;
  }

  /**
   * A 30-second TimeoutTask guards the whole open. Any previous socket is closed first, and on
   * failure the socket is closed again and the error is rethrown with the original exception's
   * text.
   */
  public synchronized void connect(String host, String port) throws Exception {
    try {
      System.out.println("You are connecting to URL:" + host + ":" + port);
      try {
        if (connectTimer != null) {
          connectTimer.cancel();
          connectTimer = null;
        }
        connectTimer = new Timer();
        connectTimer.schedule(new TimeoutTask(this), 30000L);

        close2();
        // Now open the connection
        connection = (StreamConnection) Connector.open(buildUrl (host, port), Connector.READ_WRITE, false);
        // The output stream is opened before the input stream; run starts reading only after
        // socketInput is set.
        socketOutput = ((OutputConnection)connection).openOutputStream();
        socketInput = ((InputConnection)connection).openInputStream();
        // The host and port are recorded on MessageListener only after both streams open
        // successfully.
        MessageListener.host = host;
        MessageListener.port = port;

        // Cancelled only after a successful open, so the timeout fires only if opening hangs.
        connectTimer.cancel();
        connectTimer = null;

        // Wake up the waiting reader thread.
        notify();
      } catch (Exception e) {
        connectTimer.cancel();
        connectTimer = null;
        close2();
        throw new Exception(e.toString());
      }
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Closes the input stream, the output stream and the connection, in that order, ignoring each
   * error.
   */
  public synchronized void close2() {
    // We are being closed.
    try {
      if (socketInput != null) {
        socketInput.close();
      }
    } catch (Exception e) {
    }
    try {
      if (socketOutput != null) {
        socketOutput.close();
      }
    } catch (Exception e) {
    }
    try {
      if (connection != null) {
        ((Connection)connection).close();
      }
    } catch (Exception e) {
    }

    // Clearing the fields makes isConnected false and sends run back into its waiting branch.
    socketInput = null;
    socketOutput = null;
    connection = null;
  }

  /**
   * Loops forever in socket mode; it never exits, even after close2, and only alternates between
   * reading and waiting.
   */
  public void run() {
    if (Main.connectionMode == Main.socketMode) {
      while (true) {
        // Checked without the lock. A value set by connect is picked up either at the next wake-up
        // or through notify.
        if (socketInput != null) {
            incoming = new Packet();
          try {
            // Blocks until a full packet arrives or the stream fails.
            incoming.readFrom(socketInput);
          } catch (Exception e) {
            // When a read fails after login, a type-301 packet with text in field 1 is delivered
            // so the listener learns the link dropped; before login the failure is ignored.
            if (MessageListener.loggedIn) {
                incoming = new Packet((short) 301);
                incoming.addField(new PacketField((short) 1, Strings.get(265)));
            } else {
                incoming = null;
            }
          }
          if (incoming != null) {
            try {

                // Packets are delivered one at a time. A listener exception is shown with
                // showError and does not stop the loop.
                listener.handlePackets(new Packet[] { incoming});
            } catch (Exception e) {
              listener.showError(e.toString());
            }
          }
        } else {
          // We have no incoming stream yet, so wait a bit so we don't 
          // take up too much CPU power
          synchronized(this) {
            try {
              // wait releases the lock, so connect can run while this thread sleeps.
              this.wait(1000L);
            } catch (Exception e) {
            }
          }
        }
      }
    }
  }

  // Fetches a page over HTTP and splits it into tag and text tokens.
  private synchronized Vector fetchLines(String url, String postRequest) {
    // These are instance fields, so they are cleared here to keep a previous fetch's objects out
    // of this call's finally block.
    pageBuffer = null;
    pageInput = null;
    httpConnection = null;
    requestStream = null;
    pageStream = null;

    try {
      httpConnection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
      
      // Set the request headers.
        httpConnection.setRequestProperty(Strings.get(183), Main.version);
      // Besides the version and session id, the screen size, language and current time in
      // milliseconds go along as request headers.
      httpConnection.setRequestProperty("sid", sessionId);
      httpConnection.setRequestProperty("sw", "" + DeviceInfo.screenWidth);
      httpConnection.setRequestProperty("sh", "" + DeviceInfo.screenHeight);
      httpConnection.setRequestProperty("ver", "" + Main.version);
      httpConnection.setRequestProperty("lang", "" + DeviceInfo.language);
      httpConnection.setRequestProperty("epoch", "" + System.currentTimeMillis());
      
      if (DeviceInfo.userAgent != null) {
        httpConnection.setRequestProperty("User-Agent", DeviceInfo.userAgent);
      }

      // A null body means GET. Otherwise the body is sent form-encoded, with the length taken from
      // the string's character count.
      if (postRequest == null) {
        // This is a GET
        httpConnection.setRequestMethod("GET");
        requestStream = ((OutputConnection)httpConnection).openOutputStream();
        requestStream.flush();
      } else {
        // This is a POST
        httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        httpConnection.setRequestMethod("POST");
        httpConnection.setRequestProperty("Content-Length", Integer.toString(postRequest.length()));
        requestStream = ((OutputConnection)httpConnection).openOutputStream();
        requestStream.write(postRequest.getBytes());
      }
      
      // Any status other than 200 goes to the catch, which substitutes the error page.
      if (httpConnection.getResponseCode() != HttpConnection.HTTP_OK) {
        throw new Exception();
      }

      // Read the reply into a buffer.
      pageStream = ((InputConnection)httpConnection).openInputStream();
      pageBuffer = new ByteArrayOutputStream();
      int singleByte;
      while ((singleByte = pageStream.read()) != -1) {
        pageBuffer.write(singleByte);
      }

      // The body is fully buffered, then decoded with the platform default encoding by
      // InputStreamReader for tokenizing.
      pageInput = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size());
      return readTags(new InputStreamReader(pageInput));
    } catch (Exception e) {
      e.printStackTrace();
      // Just return an error page.
        String errorPage = "<html><head><title>" + Strings.get(113) + "</title></head><body><p>" + Strings.get(302) +"</p></body></html>";
      
      // The fallback page is tokenized the same way, so callers always get a token vector and
      // never null.
      pageBuffer = new ByteArrayOutputStream();
      try {
        pageBuffer.write(errorPage.getBytes());
      } catch (Exception e2) {
      }

      pageInput = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size());
      return readTags(new InputStreamReader(pageInput));
    } finally {
      // Free the connection and the streams.
      try {
        // Runs after either return, closing the connection and all four streams independently.
        if (httpConnection != null) {
          ((Connection)httpConnection).close();
        }
      } catch (Exception e) {
      }
      try {
        if (pageStream != null) {
          pageStream.close();
        }
      } catch (Exception e) {
      }
      try {
        if (pageBuffer != null) {
          pageBuffer.close();
        }
      } catch (Exception e) {
      }
      try {
        if (pageInput != null) {
          pageInput.close();
        }
      } catch (Exception e) {
      }
      try {
        if (requestStream != null) {
          requestStream.close();
        }
      } catch (Exception e) {
      }      
    }
  }

  // Downloads the image whose URL is in field 1 of the request.
  public synchronized Packet[] fetchImage(Packet imageRequest) {
    // Created before the try so that any failure still returns a type-1 packet, just with no
    // fields.
    imageMessage = new Packet((short) 1);
    imageBuffer = null;
    imageConnection = null;
    imageStream = null;

    try {
      String url = imageRequest.getString((short) 1);
      // Opened with the default mode and no extra headers, unlike the page and request
      // connections.
      imageConnection = (HttpConnection) Connector.open(url);
      // The connection is closed and nulled here so the finally block does not close it a second
      // time.
      if (imageConnection.getResponseCode() != HttpConnection.HTTP_OK) {
        // Free connection.
        ((Connection)imageConnection).close();
        imageConnection = null;
        throw new Exception();
      }
      
      // Download the image content.
      imageStream = ((InputConnection)imageConnection).openInputStream();
      imageBuffer = new ByteArrayOutputStream();
      int singleByte;
      while ((singleByte = imageStream.read()) != -1) {
        imageBuffer.write(singleByte);
      }
      
      // Set the image type: 1 for gif, 2 for jpg, 3 otherwise.
      imageMessage.addField(new PacketField((short) 1, (url.endsWith(".gif") ? 1 : (url.endsWith(".jpg") ? 2 : 3))));
      
      // Add the image content.
      imageMessage.addField(new PacketField((short) 2, imageBuffer.toByteArray()));

      // The suffix test is case-sensitive, so ".GIF" or ".jpeg" both produce type 3.
      return new Packet[] {imageMessage};
    } catch (Exception e) {
      // The failure result differs from success only in lacking fields 1 and 2.
      return new Packet[] {imageMessage};
    } finally {
      // Tidy up...
      try {
        if (imageConnection != null) {
          ((Connection)imageConnection).close();
        }
      } catch (Exception e) {
      }
      try {
        if (imageStream != null) {
          imageStream.close();
        }
      } catch (Exception e) {
      }      
      try {
        if (imageBuffer != null) {
          imageBuffer.close();
        }
      } catch (Exception e) {
      }      
    }
  }

  // Use the streamreader to parse data
  String readLine(InputStreamReader reader) {
    // Reads up to '\n' and drops every '\r', so "ab\r\n" yields "ab". A read exception ends the
    // line early without being reported.
    lineBuffer = new StringBuffer();
    int c = -1;

    try {
      while ((c = reader.read()) != -1) {
        if ((char)c == '\n') {
          break;
        }

        if ((char)c != '\r') {
          lineBuffer.append((char) c);
        }
      }
    } catch (Exception e) {
    }

    // null only at end of stream with nothing read. A blank line gives "", and a final line
    // without a newline is still returned, with null on the next call.
    if (lineBuffer.length() == 0) {
      if (c == -1) {
        return null;
      } else {
        return "";
      }
    }

    return lineBuffer.toString();
  }

  // Splits a single line into tag and text tokens.
  public static Vector splitTags(String line) {

    // Trace for "a<b>c": text "a" is added and "<" starts a tag; then "<b>" is added and the
    // remaining "c" becomes the last token, giving ["a","<b>","c"]. An unclosed "a<b" gives
    // ["a","<b"].
    Vector result = new Vector();
    String outputString = "";

    String tempString = line;

    // The outer loop runs at most once because of the break below; a null or blank line yields an
    // empty vector.
    while (tempString != null) {
      tempString = tempString.trim();
      if (tempString.length () == 0) {
        break;
      }

      // Add a space if necessary
      if (outputString.length() > 0) {
          outputString = outputString + " ";
      }

      // Each pass emits the text before a '<' and then the tag up to its '>', and repeats while
      // either bracket remains.
      do {
        // Phase1: Look for the opening of a '<'
        int index = tempString.indexOf("<");
        if (index != -1) {
          outputString += tempString.substring(0, index);
          if (outputString.length() > 0) {
            result.addElement(outputString);
          }
          outputString = "<";
          tempString = tempString.substring(index + 1);
        }

        // Phase2: Look for a '>' for closure of a token
        index = tempString.indexOf(">");
        if (index != -1) {
          outputString += tempString.substring(0, index + 1);
          if (outputString.length() > 0) {
            result.addElement(outputString);
          }
          outputString = "";
          tempString = tempString.substring(index + 1);
        }
      } while (tempString.indexOf("<") != -1 || tempString.indexOf(">") != -1);

      // The line is done, just add the rest and leave the loop
      outputString = outputString + tempString;
      // Whatever follows the last '>' stays in outputString and is added after the loop.
      break;
    }
    
    if (outputString.length() > 0) {
      result.addElement(outputString);
    }
    return result;
  }

  // Reads all lines and splits them into tag and text tokens.
  Vector readTags(InputStreamReader reader) {
    // Same splitting as splitTags, but text carries over between lines, so a tag split across
    // lines is rejoined.
    tokens = new Vector();
    String temp,
           line,
           lastString = "";
    int index = -1;

    // Phase one, read each line of text in from the server
    while (true) {
      // Blank or whitespace-only lines are skipped and do not add a joining space.
      if ((line = readLine(reader)) != null) {
        temp = line.trim();
        if (temp.length() == 0) {
          continue;
        }
      } else {
        break;
      }

      // Add a space if necessary
      if (lastString.length() > 0) {
        lastString = lastString + " ";
      }

      // Process one line at a time...
      do {
        // Phase3: Look for the opening of a '<'
        if ((index = temp.indexOf("<")) != -1) {
          lastString += temp.substring(0, index);
          if (lastString.length() > 0) {
            tokens.addElement(lastString);
          }
          lastString = "<";
          temp = temp.substring(index + 1);
        }

        // Phase3a: Look for a '>' for closure of a token
        if ((index = temp.indexOf(">")) != -1) {
          lastString += temp.substring(0, index + 1);
          if (lastString.length() > 0) {
            tokens.addElement(lastString);
          }
          lastString = "";
          temp = temp.substring(index + 1);
        }
      } while (temp.indexOf("<") != -1 || temp.indexOf(">") != -1);

      // This last string could still be open... (i.e. prompt=... )
      lastString = lastString + temp;
    }

    // Flushes text or an unclosed tag left at the end of input; the vector is also kept in the
    // tokens field.
    if (lastString.length() > 0) {
      tokens.addElement(lastString);
    }
    return tokens;
  }
}
