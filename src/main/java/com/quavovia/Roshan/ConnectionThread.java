/*
 * Carries packets between the client and a gateway over two transports: a persistent socket in
 * online mode, and one HTTP POST per packet in local mode or for type 903 packets whose byte field
 * 2 is 3. httpRequest also serves type 998 packets by fetching a text page and tokenizing it into
 * tag and text words, and imageRequest fetches raw image bytes by URL. Each HTTP path owns its own
 * group of connection fields, a 30-second Timer whose TimeoutTask closes that group, and a close
 * method that also runs from finally. Socket replies are not returned by httpRequest; the run loop
 * reads them and passes them to GatewayThread.processResponses.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import unnamed.ChatState;
import unnamed.Packet;
import unnamed.Attribute;

public class ConnectionThread extends Thread {

  /**
   * Appended directly to gatewayUrl for packet types other than 200, 100, 2 and 904, and sent as
   * the "sid" header on text requests.
   */
  public static String sessionId;

  /**
   * The open socket's output stream, or null; ProtocolUtil.sendRaw writes raw frames to it.
   */
  public static OutputStream outputStream;

  /**
   * Socket state, set together by open and cleared together by close; run polls socketIn to decide
   * between reading and waiting.
   */
  private InputStream socketIn = null;
  private OutputStream socketOut = null;
  private StreamConnection socket;
  private GatewayThread gateway;

  /**
   * HTTP state for one httpRequest exchange; closeRequestStreams closes and nulls it, either from
   * finally or from a kind-3 TimeoutTask.
   */
  private ByteArrayOutputStream responseBuffer = null;
  private HttpConnection requestConn = null;
  private InputStream responseIn = null;
  private OutputStream requestOut = null;

  /**
   * HTTP state for one textRequest; kind-2 TimeoutTask and closeTextStreams tear it down.
   */
  private ByteArrayOutputStream textBuffer = null;
  private ByteArrayInputStream textSource = null;
  private HttpConnection textConn = null;
  private OutputStream textOut = null;
  private InputStream textIn = null;

  /**
   * HTTP state for one imageRequest; kind-1 TimeoutTask and closeImageStreams tear it down.
   */
  private ByteArrayOutputStream imageBuffer = null;
  private HttpConnection imageConn = null;
  private InputStream imageIn = null;

  private byte[] requestBytes = null;

  private Packet imageResult = null;
  private StringBuffer lineBuffer = null;
  private Vector words = null;

  /**
   * Packet currently being read by run; a new one is made per read so an already dispatched packet
   * is not refilled.
   */
  private Packet incoming = null;

  private Timer imageTimer = null;
  private Timer textTimer = null;
  private Timer socketTimer = null;
  private Timer spareTimer = null;

  /**
   * The thread starts at once, so run sees Main.mode as it stands at construction; if the mode is
   * not online then, run returns and no socket reader exists.
   */
  public ConnectionThread(GatewayThread gateway) {
    this.gateway = gateway;
    start();
  }

  /**
   * True only in online mode with an open socket; synchronized so it does not observe open or
   * close halfway through.
   */
  public synchronized boolean isConnected() {
    if (Main.mode == Main.MODE_ONLINE && socket != null)
      return true;
    return false;
  }

  /**
   * Cancelling first keeps at most one pending timeout; after 30000 ms a kind-3 TimeoutTask closes
   * the request streams from the timer thread.
   */
  public void startSocketTimer() {
    cancelSocketTimer();
    socketTimer = new Timer();
    socketTimer.schedule(new TimeoutTask(this, 3), 30000);
  }

  /**
   * A cancelled Timer discards its pending task and cannot be reused, so the field is nulled and
   * the next start creates a new one.
   */
  public void cancelSocketTimer() {
    if (socketTimer != null) {
      socketTimer.cancel();
      socketTimer = null;
    }
  }

  /**
   * Not synchronized, so the timer thread can run it while httpRequest holds the monitor. Each
   * close has its own try so one failure does not skip the rest; a second call finds only nulls
   * and does nothing.
   */
  public void closeRequestStreams() {
    try {
      if (requestConn != null)
        requestConn.close();
    }
    catch (Exception e) {
    }
    try {
      if (responseIn != null)
        responseIn.close();
    }
    catch (Exception e) {
    }
    try {
      if (responseBuffer != null)
        responseBuffer.close();
    }
    catch (Exception e) {
    }
    try {
      if (requestOut != null)
        requestOut.close();
    }
    catch (Exception e) {
    }
    requestConn = null;
    responseIn = null;
    responseBuffer = null;
    requestOut = null;
  }

  public void startTextTimer() {
    cancelTextTimer();
    textTimer = new Timer();
    textTimer.schedule(new TimeoutTask(this, 2), 30000);
  }

  public void cancelTextTimer() {
    if (textTimer != null) {
      textTimer.cancel();
      textTimer = null;
    }
  }

  /**
   * Same pattern as closeRequestStreams for the text request fields, including the in-memory
   * textSource.
   */
  public void closeTextStreams() {
    try {
      if (textConn != null)
        textConn.close();
    }
    catch (Exception e) {
    }
    try {
      if (textIn != null)
        textIn.close();
    }
    catch (Exception e) {
    }
    try {
      if (textBuffer != null)
        textBuffer.close();
    }
    catch (Exception e) {
    }
    try {
      if (textSource != null)
        textSource.close();
    }
    catch (Exception e) {
    }
    try {
      if (textOut != null)
        textOut.close();
    }
    catch (Exception e) {
    }
    textConn = null;
    textIn = null;
    textBuffer = null;
    textSource = null;
    textOut = null;
  }

  public void startImageTimer() {
    cancelImageTimer();
    imageTimer = new Timer();
    imageTimer.schedule(new TimeoutTask(this, 1), 30000);
  }

  public void cancelImageTimer() {
    if (imageTimer != null) {
      imageTimer.cancel();
      imageTimer = null;
    }
  }

  /**
   * Same pattern for the image request fields, reached from finally or a kind-1 TimeoutTask.
   */
  public void closeImageStreams() {
    try {
      if (imageConn != null)
        imageConn.close();
    }
    catch (Exception e) {
    }
    try {
      if (imageIn != null)
        imageIn.close();
    }
    catch (Exception e) {
    }
    try {
      if (imageBuffer != null)
        imageBuffer.close();
    }
    catch (Exception e) {
    }
    imageConn = null;
    imageIn = null;
    imageBuffer = null;
  }

  /**
   * Returns type-0 error packets with attribute 2 holding string resource 340 on failure; on the
   * HTTP path it returns whatever Packet.parse yields from the body, and on a successful socket
   * write it returns null.
   */
  public synchronized Packet[] httpRequest(Packet packet) {

    // A 998 packet never touches the gateway: field 1 is the URL, field 2 the optional POST body,
    // and the caller gets an empty type-1 packet while the tokens go to ChatState.pageTokens.
    if (packet != null && packet.getType() == 998) {
      ChatState.pageTokens = textRequest(packet.getString((short)1), packet.getString((short)2));
      Packet responses[] = {new Packet((short)1)};
      return responses;
    }

    if (Main.mode == Main.MODE_LOCAL || (packet.getType() == 903 && packet.getByte((short)2).byteValue() == 3)) {
      // Clearing first ensures the finally block only closes objects created by this exchange.
      responseBuffer = null;
      requestConn = null;
      responseIn = null;
      requestOut = null;
      try {
        // The timer starts before Connector.open so connection setup is covered by the 30-second
        // limit too.
        startSocketTimer();
        // These four types go to the bare gatewayUrl; every other type gets sessionId appended
        // with no separator, e.g. gatewayUrl + "abc".
        if (packet != null && (packet.getType() == 200 || packet.getType() == 100 || packet.getType() == 2 || packet.getType() == 904)) {
          requestConn = (HttpConnection)Connector.open(GatewayThread.gatewayUrl, Connector.READ_WRITE);
        }
        else if (packet != null && packet.type == 200) {
          ConnectionThread.sessionId = null;
          requestConn = (HttpConnection)Connector.open(GatewayThread.gatewayUrl + ConnectionThread.sessionId, Connector.READ_WRITE);
        }
        else {
          requestConn = (HttpConnection)Connector.open(GatewayThread.gatewayUrl + ConnectionThread.sessionId, Connector.READ_WRITE);
        }
        if (packet == null) {
          requestConn.setRequestMethod(HttpConnection.GET);
          requestOut = requestConn.openOutputStream();
          requestOut.flush();
        }
        else {
          // The body is the packet's serialized bytes, and Content-Length is their count, e.g. a
          // 42-byte packet sends "42".
          requestConn.setRequestProperty("Content-Type", "image/gif");
          requestConn.setRequestMethod(HttpConnection.POST);
          requestBytes = packet.toBytes();
          requestConn.setRequestProperty("Content-Length", Integer.toString(requestBytes.length));
          requestOut = requestConn.openOutputStream();
          requestOut.write(requestBytes);
        }
        // getResponseCode sends the request; any status other than 200 becomes an exception whose
        // message, e.g. "Response Code: 404", ends up in the error packet.
        if (requestConn.getResponseCode() != HttpConnection.HTTP_OK) {
          throw new Exception("Response Code: " + requestConn.getResponseCode());
        }
        responseIn = (InputStream)requestConn.openInputStream();
        // A missing, unparsable, zero or negative Content-Length makes the loop below read until
        // end of stream; a positive one reads exactly that many bytes.
        String val = requestConn.getHeaderField("Content-Length");
        int dataLen = 0;
        if (val != null) {
          try {
            dataLen = Integer.parseInt(val);
          }
          catch (Exception e) {
            dataLen = 0;
          }
        }
        if (dataLen <= 0) {
          int c = 0;
          responseBuffer = new ByteArrayOutputStream();
          while((c = responseIn.read()) != -1) {
            responseBuffer.write(c);
          }
          // finally runs after Packet.parse has consumed the buffered bytes, so closing the
          // streams afterwards does not affect the result.
          return Packet.parse(responseBuffer.toByteArray());
        }
        else {
          return Packet.parse(readBody(responseIn, dataLen));
        }
      }
      catch (ConnectionNotFoundException cnfe) {
        Packet response = new Packet((short)0);
        response.addAttribute(new Attribute((short)2,
            CanvasUtils.getStringResource(340)));
        Packet[] responses = {response};
        return responses;
      }
      catch (Exception ex) {
        // Unlike the not-found case, other failures append " :" and the exception message to the
        // resource text.
        Packet response = new Packet((short)0);
        response.addAttribute(new Attribute((short)2,
            CanvasUtils.getStringResource(340) + " :" +
            ex.getMessage()));
        Packet[] responses = {response};
        return responses;
      }
      finally {
        closeRequestStreams();
        cancelSocketTimer();
      }
    }
    else if (Main.mode == Main.MODE_ONLINE) {
      // Replies to socket writes arrive later through run, so only a write failure yields an
      // immediate result here.
      try {
        packet.writeTo(socketOut);
      }
      catch (Exception ex) {
        Packet response = new Packet((short)0);
        response.addAttribute(new Attribute((short)2,
            CanvasUtils.getStringResource(340)));
        Packet[] responses = {response};
        return responses;
      }
    }
    return null;
  }

  private String socketUrl(String host, String port) {
   return "socket://" + host + ":" + port;
  }

  /**
   * The third argument false asks Connector not to raise timeout exceptions. Once the streams
   * exist, outputStream is published for ProtocolUtil.sendRaw, host and port are recorded on
   * GatewayThread, and notify wakes run from its wait. Any failure is rethrown as a new Exception
   * carrying only the original's toString text.
   */
  public synchronized void open(String host, String port) {
    System.out.println("You are connecting to URL:" + host + ":" + port);
    try {
      socket = (StreamConnection)Connector.open(socketUrl(host, port),
          Connector.READ_WRITE,
          false);
      socketOut = socket.openOutputStream();
      outputStream = socketOut;
      socketIn = socket.openInputStream();
      GatewayThread.gatewayHost = host;
      GatewayThread.gatewayPort = port;
      notify();
    }
    catch (Exception e) {
      // the checked exception is passed on without being declared
      throw sneakyThrow(new Exception(e.toString()));
    }
  }

  /**
   * Nulling socketIn sends run back to its waiting branch, and nulling socket makes isConnected
   * false.
   */
  public synchronized void close() {
    try {
      if (socketIn != null)
        socketIn.close();
    }
    catch (Exception e) {
    }
    try {
      if (socketOut != null)
        socketOut.close();
    }
    catch (Exception e) {
    }
    try {
      if (socket != null)
        socket.close();
    }
    catch (Exception e) {
    }
    socketIn = null;
    socketOut = null;
    outputStream = null;
    socket = null;
  }

  public void run() {
    // The mode is checked once; the loop itself never ends, alternating between a blocking packet
    // read and a one-second wait.
    if (Main.mode == Main.MODE_ONLINE) {
      while (true) {
        if (socketIn != null) {
          incoming = new Packet();
          try {
            incoming.readFrom(socketIn);
          }
          catch (Exception xe) {
            // A read failure while a login is pending becomes a type 301 packet carrying text 265,
            // field 5 set to 1 and the exception text, so the login sees a failure. Otherwise the
            // failure closes the socket and run waits for open.
            if (GatewayThread.loginPending) {
              incoming = new Packet((short)301);
              incoming.addAttribute(new Attribute((short)1,
                               CanvasUtils.getStringResource(102)));
              incoming.addAttribute(new Attribute((short)5,
                               (short)1));
              incoming.addAttribute(new Attribute((short)6,
                               xe.toString()));
            }
            else {
              close();
              incoming = null;
            }
          }
          // A null here means the socket was just closed; otherwise the packet is dispatched
          // alone, and a processing failure is reported through handleError without stopping the
          // loop.
          if (incoming != null) {
            try {
              Packet responses[] = {incoming};
              gateway.processResponses(responses);
            }
            catch (Exception e) {
              gateway.handleError(e.toString());
            }
          }
        }
        else {
          // wait needs the monitor; the one-second limit re-checks socketIn even if no notify
          // comes.
          synchronized (this) {
            try {
              // open's notify wakes this early.
              wait(1000);
            }
            catch (Exception e) {
            }
          }
        }
      }
    }
  }

  /**
   * Returns tokens from readWords in every case: on any failure it tokenizes a small HTML page
   * built from string resources 120 and 361 plus the exception text, so the caller always gets a
   * Vector.
   */
  private synchronized Vector textRequest(String url, String postData) {
    String actualUrl = CanvasUtils.buildUrl(url, null);
    textBuffer = null;
    textSource = null;
    textConn = null;
    textOut = null;
    textIn = null;
    try {
      // A kind-2 TimeoutTask closes the text streams if the request outlasts 30000 ms.
      startTextTimer();
      textConn = (HttpConnection)Connector.open(actualUrl, Connector.READ_WRITE);
      // set the request headers
      textConn.setRequestProperty(CanvasUtils.getStringResource(183),
          Main.version);
      textConn.setRequestProperty("sid", ConnectionThread.sessionId);
      textConn.setRequestProperty("sw", MainCanvas.screenWidth + "");
      textConn.setRequestProperty("sh", MainCanvas.screenHeight + "");
      textConn.setRequestProperty("ver", Main.version + "");
      textConn.setRequestProperty("lang", Main.language + "");
      // Current time in milliseconds, sent as text.
      textConn.setRequestProperty("epoch", System.currentTimeMillis() + "");
      if (MainCanvas.userAgent != null) {
        textConn.setRequestProperty("User-Agent", MainCanvas.userAgent);
      }
      // prepare the connection
      if (postData == null) {
        textConn.setRequestMethod(HttpConnection.GET);
        textOut = textConn.openOutputStream();
        textOut.flush();
      }
      else {
        textConn.setRequestProperty("Content-Type",
            "application/x-www-form-urlencoded");
        textConn.setRequestMethod(HttpConnection.POST);
        textConn.setRequestProperty("Content-Length",
            Integer.toString(postData.length()));
        textOut = textConn.openOutputStream();
        textOut.write(postData.getBytes());
      }
      // make the connection
      if (textConn.getResponseCode() != HttpConnection.HTTP_OK)
        throw new Exception();
      // link the input stream
      textIn = textConn.openInputStream();
      // read the response body
      String val = textConn.getHeaderField("Content-Length");
      int dataLen = 0;
      if (val != null) {
        try {
          dataLen = Integer.parseInt(val);
        }
        catch (Exception e) {
          dataLen = 0;
        }
      }
      // Same length rule as httpRequest: a non-positive or unusable Content-Length means read to
      // end of stream.
      if (dataLen <= 0) {
        int c = 0;
        textBuffer = new ByteArrayOutputStream();
        while((c = textIn.read()) != -1) {
          textBuffer.write(c);
        }
        // The body is copied into memory first, so closing the connection in finally cannot cut
        // off the tokenizing below.
        textSource = new ByteArrayInputStream(textBuffer.toByteArray(), 0,
            textBuffer.size());
      }
      else {
        byte[] buffer = readBody(textIn, dataLen);
        textSource = new ByteArrayInputStream(buffer, 0, buffer.length);
      }
      // InputStreamReader without a charset decodes with the platform default encoding.
      return readWords(new InputStreamReader(textSource));
    }
    catch (Exception ex) {
      ex.printStackTrace();
      // Tokenized like a real page, e.g. into "<html>", "<head>", "<title>", the title text,
      // "</title>" and so on.
      String badResponse = "<html><head><title>" +
          CanvasUtils.getStringResource(120) + "</title></head><body><p>" +
          CanvasUtils.getStringResource(361) +
          " (" + ex.toString() + ") " +
          "</p></body></html>";
      textBuffer = new ByteArrayOutputStream();
      try {
        textBuffer.write(badResponse.getBytes());
      }
      catch (Exception e) {
      }
      return readWords(new InputStreamReader(
          textSource = new ByteArrayInputStream(textBuffer.toByteArray(), 0,
              textBuffer.size())));
    }
    finally {
      closeTextStreams();
      cancelTextTimer();
    }
  }

  /**
   * GETs the URL in string field 1 and returns a type-1 packet with attribute 2 holding the bytes
   * and attribute 1 a format code: 1 for ".gif", 2 for ".jpg", 3 otherwise. The extension test is
   * case-sensitive, so ".GIF" gives 3. Any failure while connecting or reading returns the type-1
   * packet with no attributes.
   */
  public synchronized Packet[] imageRequest(Packet packet) {
    imageResult = new Packet((short)1);
    imageBuffer = null;
    imageConn = null;
    imageIn = null;
    try {
      startImageTimer();
      String actualUrl = packet.getString((short)1);
      imageConn = (HttpConnection)Connector.open(actualUrl);
      imageConn.setRequestMethod(HttpConnection.GET);
      if (imageConn.getResponseCode() != HttpConnection.HTTP_OK)
        throw new Exception();
      // link the input stream
      imageIn = imageConn.openInputStream();
      int c = 0;
      String val = imageConn.getHeaderField("Content-Length");
      // An absent or "0" header reads to end of stream; a non-numeric header throws here and
      // yields the empty result packet.
      if (val != null && !val.equals("0")) {
        int length = Integer.parseInt(val);
        imageResult.addAttribute(new Attribute((short)2, readBody(imageIn, length)));
      }
      else {
        int dataLen = 0;
        imageBuffer = new ByteArrayOutputStream();
        while((c = imageIn.read()) != -1) {
          imageBuffer.write(c);
        }
        imageResult.addAttribute(new Attribute((short)2, imageBuffer.toByteArray()));
      }
      imageResult.addAttribute(new Attribute((short)1, actualUrl.endsWith(".gif") ? 1 : (actualUrl.endsWith(".jpg") ? 2 : 3)));
      Packet[] responses = {imageResult};
      return responses;
    }
    catch (Exception ex) {
      Packet[] responses = {imageResult};
      return responses;
    }
    finally {
      closeImageStreams();
      cancelImageTimer();
    }
  }

  /**
   * Reads up to '\n', dropping every '\r'. Returns null only when the stream ended with nothing
   * read, and "" for a blank line, e.g. "ab\r\ncd" yields "ab", "cd", then null. A read error just
   * ends the current line.
   */
  String readLine(InputStreamReader in) {
    lineBuffer = new StringBuffer();
    int c = -1;
    try {
      while ((c = in.read()) != -1) {
        char ch = (char)c;
        if (ch == '\n')
          break;
        if (ch != '\r')
          lineBuffer.append(ch);
      }
    }
    catch (Exception e) {
    }
    if (lineBuffer.length() == 0) {
      if (c == -1)
        return null;
      else
        return "";
    }
    else
      return lineBuffer.toString();
  }

  /**
   * Splits one line into text and tag tokens by the same steps as readWords; text tokens keep
   * their surrounding spaces, e.g. "a <b>c</b> d" gives "a ", "<b>", "c", "</b>", " d".
   */
  public static Vector splitTokens(String line) {
    Vector tokenList = new Vector();
    int pos;
    String gluedLine = "";
    while (line != null) {
      line = line.trim();
      if (line.length() == 0)
        break;
      if (gluedLine.length() > 0) {
        gluedLine += " ";
      }
      while (true) {
        if ((pos = line.indexOf("<")) != -1) {
          gluedLine += line.substring(0,
              pos);
          // Empty text before a tag, as in a line starting with "<", adds no token.
          if (gluedLine.length() > 0) {
            tokenList.addElement(gluedLine);
          }
          gluedLine = "<";
          line = line.substring(pos + 1);
        }
        if ((pos = line.indexOf(">")) != -1) {
          gluedLine += line.substring(0,
              pos + 1);
          if (gluedLine.length() > 0) {
            tokenList.addElement(gluedLine);
          }
          gluedLine = "";
          line = line.substring(pos + 1);
        }
        if (line.indexOf("<") == -1 &&
            line.indexOf(">") == -1)
          break;
      }
      gluedLine += line;
      // Only the single given line is handled, so the outer loop runs at most once.
      break;
    }
    if (gluedLine.length() > 0) {
      tokenList.addElement(gluedLine);
    }
    return tokenList;
  }

  /**
   * Tokenizes the whole stream: blank lines are skipped, and consecutive lines are joined with one
   * space, so text spanning lines becomes one token and a split tag is rejoined, e.g. "<a" then
   * "href=x>" gives "<a href=x>".
   */
  Vector readWords(InputStreamReader in) {
    words = new Vector();
    String line = "";
    int pos;
    String gluedLine = "";
    while ((line = readLine(in)) != null) {
      line = line.trim();
      if (line.length() == 0)
        continue;
      if (gluedLine.length() > 0) {
        gluedLine += " ";
      }
      while (true) {
        if ((pos = line.indexOf("<")) != -1) {
          gluedLine += line.substring(0,
              pos);
          if (gluedLine.length() > 0) {
            words.addElement(gluedLine);
          }
          gluedLine = "<";
          line = line.substring(pos + 1);
        }
        if ((pos = line.indexOf(">")) != -1) {
          gluedLine += line.substring(0,
              pos + 1);
          if (gluedLine.length() > 0) {
            words.addElement(gluedLine);
          }
          gluedLine = "";
          line = line.substring(pos + 1);
        }
        if (line.indexOf("<") == -1 &&
            line.indexOf(">") == -1)
          break;
      }
      // Leftover text, or an unclosed tag such as "<a", carries over to the next line.
      gluedLine += line;
    }
    if (gluedLine.length() > 0) {
      words.addElement(gluedLine);
    }
    return words;
  }

  /**
   * Reads exactly length bytes in reads of at most 1024 bytes, e.g. 2500 needs at least three
   * reads; an early end of stream throws, which each caller's catch turns into its error result.
   */
  private static byte[] readBody(InputStream in, int length) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] chunk = new byte[1024];
    int remaining = length;
    while (remaining > 0) {
      int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
      if (n == -1)
        throw new IOException("Unexpected end of stream");
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  /**
   * The cast to T is erased, so a checked exception is thrown unchecked; the RuntimeException
   * return type lets callers write "throw sneakyThrow(...)" so the compiler sees the statement as
   * ending the method.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
