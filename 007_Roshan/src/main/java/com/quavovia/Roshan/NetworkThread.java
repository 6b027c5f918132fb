package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

import unnamed.GlobalState;
import unnamed.PacketField;
import unnamed.Packet;

public final class NetworkThread extends Thread
{
    // the gateway url
    private static String gatewayUrl = "http://wap3g.indosat.com@gateway.example/";
    public static String gatewayHost = "gateway.example";
    public static String portNumber = "25";
    
    // the id of the current session with a gateway
    public static String sessionId;
    
    
    // stream connection variables
    private InputStream socketInput = null;
    private OutputStream socketOutput = null;
    private StreamConnection streamConnection;
    
    // the response handler
    private ResponseHandler handler;
    
    // http connection variables
    private ByteArrayOutputStream responseBuffer = null;
    private HttpConnection httpConnection = null;
    private InputStream httpInput = null;
    private OutputStream httpOutput = null;
    
    // get html page connection variables
    private ByteArrayOutputStream pageBuffer = null;
    private ByteArrayInputStream pageInput = null;
    private HttpConnection pageConnection = null;
    private OutputStream pageOutput = null;
    private InputStream pageStream = null;
    
    // get images connection variables
    private ByteArrayOutputStream imageBuffer = null;
    private HttpConnection imageConnection = null;
    private InputStream imageInput = null;

    // request bytes, image reply, and text parsing buffers
    private byte[] requestBytes = null;
    private Packet imageReply = null;
    private StringBuffer textBuffer = null;
    private Vector textTokens = null;

    // temporary variable for incoming packets
    private Packet incoming = null;

    public NetworkThread(ResponseHandler _handler)
    {
        // store a references to the appropriate resources
        handler = _handler;

        // start this thread
        this.start();
    }

    public final synchronized boolean isConnected()
    {
        // return true if currently connected, false otherwise
        return (Main.connectionType == Main.socketConnectionType && streamConnection != null);
    }
    
    
    
    
    /**
     * Network methods.
     */

    public final synchronized Packet[] sendRequest(Packet outgoing)
    {
        // page fetch requests are served by fetchPage
        if (outgoing != null && outgoing.type == 998)
        {
            GlobalState.pageTokens = fetchPage(outgoing.getString((short)1), outgoing.getString((short)2));
            return new Packet[] { new Packet((short)1) };
        }

        // result packet variable
        Packet error;

        // use http when in http mode, or for this particular request
        if (Main.connectionType == Main.httpConnectionType || (outgoing.type == 903 && outgoing.getByte((short)2).byteValue() == (byte)3))
        {
            // reset http connection variables
            responseBuffer = null;
            httpConnection = null;
            httpInput = null;
            httpOutput = null;

            try
            {
                if (outgoing != null && (outgoing.type == 200 || outgoing.type == 100 || outgoing.type == 2 || outgoing.type == 904))
                {
                    httpConnection = (HttpConnection)Connector.open(gatewayUrl, Connector.READ_WRITE);
                }
                else
                {
                    // reset the packet's session id
                    if (outgoing != null && outgoing.type == 200)
                    {
                        sessionId = null;
                    }

                    // open a http connection
                    httpConnection = (HttpConnection)Connector.open(gatewayUrl + sessionId, Connector.READ_WRITE);
                }

                if (outgoing == null)
                {
                    // plain GET request without data
                    httpConnection.setRequestMethod(HttpConnection.GET);
                    httpOutput = ((OutputConnection)httpConnection).openOutputStream();
                    httpOutput.flush();
                }
                else
                {
                    // set up the request data
                    httpConnection.setRequestProperty("Content-Type", "image/gif");
                    httpConnection.setRequestMethod(HttpConnection.POST);
                    requestBytes = outgoing.toBytes();
                    httpConnection.setRequestProperty("Content-Length", Integer.toString(requestBytes.length));
                    httpOutput = ((OutputConnection)httpConnection).openOutputStream();
                    httpOutput.write(requestBytes);
                }

                // check the response code was successful
                if (httpConnection.getResponseCode() != HttpConnection.HTTP_OK)
                {
                    throw new Exception("Response Code: " + httpConnection.getResponseCode());
                }

                // check the content-length
                String contentLength = httpConnection.getHeaderField("Content-Length");

                if (contentLength == null || contentLength.equals("0"))
                {
                    // there was no response
                    return null;
                }

                // open the http input stream
                httpInput = ((InputConnection)httpConnection).openInputStream();
                responseBuffer = new ByteArrayOutputStream();

                int i;
                while ((i = httpInput.read()) != -1)
                {
                    responseBuffer.write(i);
                }

                return Packet.parsePackets(responseBuffer.toByteArray());
            }
            catch (ConnectionNotFoundException cnfe)
            {
                error = new Packet((short)0);
                error.addField(new PacketField((short)2, "Connection Error. Please go to HELP on http://wap.example for info on how to setup your mobile phone."));
                return new Packet[] { error };
            }
            catch (Exception e)
            {
                error = new Packet((short)0);
                String s_err = "Connection Error. Please go to HELP on http://wap.example for info on how to setup your mobile phone. :" + e.getMessage();
                error.addField(new PacketField((short)2, s_err));
                return new Packet[] { error };
            }
            finally
            {
                // try and close connections, streams, and buffers
                try { if (httpConnection != null) { httpConnection.close(); } } catch (Exception e2) { }
                try { if (httpInput != null) { httpInput.close(); } } catch (Exception e2) { }
                try { if (responseBuffer != null) { responseBuffer.close(); } } catch (Exception e2) { }
                try { if (httpOutput != null) { httpOutput.close(); } } catch (Exception e2) { }
            }
        }
        else if (Main.connectionType == Main.socketConnectionType)
        {
            // attempt to write the request
            try
            {
                OutputStream o = socketOutput;
                o.write(outgoing.toBytes());
                o.flush();
            }
            catch (Exception e)
            {
                // create a new error packet to return
                error = new Packet((short)0);
                error.addField(new PacketField((short)2, "Connection Error. Please go to HELP on http://wap.example for info on how to setup your mobile phone."));
                return new Packet[] { error };
            }   
        }

        return null;
    }

    public final synchronized void connect(String connectionString) throws IOException
    {
        // create the stream connection and get the input/output streams
        streamConnection = (StreamConnection)Connector.open(connectionString, Connector.READ_WRITE, false);
        socketOutput = ((OutputConnection)streamConnection).openOutputStream();
        socketInput = ((InputConnection)streamConnection).openInputStream();

        // notify this thread that connection has been established
        notify();
    }
    
    public final synchronized void disconnect()
    {
        // close streams, connections and buffers
        try { if (socketInput != null) { socketInput.close(); } } catch (Exception e) { }
        try { if (socketOutput != null) { socketOutput.close(); } } catch (Exception e) { }
        try { if (streamConnection != null) { streamConnection.close(); } } catch (Exception e) { }

        // reset resources
        socketInput = null;
        socketOutput = null;
        streamConnection = null;
    }
    
    public final void run()
    {
        // the thread's main method, only used for socket connections
        if (Main.connectionType == Main.socketConnectionType)
        {
            while (true)
            {
                if (socketInput != null)
                {
                    // read a message
                    incoming = new Packet();

                    try
                    {
                        incoming.readFrom(socketInput);
                    }
                    catch (Exception e)
                    {
                        incoming = new Packet((short)301);
                        incoming.addField(new PacketField((short)1, "Connection to server is lost. Please reconnect."));
                    }

                    // handle the reply
                    try
                    {
                        handler.handlePackets(new Packet[] { incoming });
                    }
                    catch (Exception e)
                    {
                        handler.showError(e.toString());
                    }
                }
                else
                {
                    // wait for a notification that a connection has been established
                    synchronized (this)
                    {
                        try { wait(1000); }
                        catch (Exception e) {}
                    }
                }
            }
        }
    }
    
    private synchronized Vector fetchPage(String url, String post)
    {
    	
        // temporary response page variable
        String responsePage = null;
        
        pageBuffer = null;
        pageInput = null;
        pageConnection = null;
        pageOutput = null;
        pageStream = null;
        
        try
        {
            // open connection to url and set header properties
            pageConnection = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
            pageConnection.setRequestProperty("mig33", Main.version);
            pageConnection.setRequestProperty("sid", sessionId);
            pageConnection.setRequestProperty("sw", Device.screenWidth + "");
            pageConnection.setRequestProperty("sh", Device.screenHeight + "");
            pageConnection.setRequestProperty("ver", Main.version + "");
            
            if (Device.userAgent != null)
            {
                pageConnection.setRequestProperty("User-Agent", Device.userAgent);
            }

            // check if doing a post
            if (post == null)
            {
                // plain GET request without data
                pageConnection.setRequestMethod(HttpConnection.GET);
                pageOutput = ((OutputConnection)pageConnection).openOutputStream();
                pageOutput.flush();
            }
            else
            {
                // set up the request data
                pageConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                pageConnection.setRequestMethod(HttpConnection.POST);
                pageConnection.setRequestProperty("Content-Length", Integer.toString(post.length()));
                pageOutput = ((OutputConnection)pageConnection).openOutputStream();
                pageOutput.write(post.getBytes());
            }
                
            
            if (pageConnection.getResponseCode() != HttpConnection.HTTP_OK)
            {
                throw new Exception();
            }
            
            // open the input stream and read the page into a buffer
            pageStream = ((InputConnection)pageConnection).openInputStream();
            pageBuffer = new ByteArrayOutputStream();

            int i;
            while ((i = pageStream.read()) != -1)
            {
                pageBuffer.write(i);
            }
            
            // parse the buffered page into tokens
            pageInput = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size());
            return parseHtmlTokens(new InputStreamReader(pageInput));
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            // set the page to the error page
            responsePage = "<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>";

            // buffer the error page
            pageBuffer = new ByteArrayOutputStream();

            try
            {
                pageBuffer.write(responsePage.getBytes());
            }
            catch (Exception e2)
            {
                // ignore
            }
            
            // return the tokens of the error page
            return parseHtmlTokens(new InputStreamReader(pageInput = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size())));
        }
        finally
        {
            // try and close connections, streams, and buffers
            try { if (pageConnection != null) { pageConnection.close(); } } catch (Exception e2) { }
            try { if (pageStream != null) { pageStream.close(); } } catch (Exception e2) { }
            try { if (pageBuffer != null) { pageBuffer.close(); } } catch (Exception e2) { }
            try { if (pageInput != null) { pageInput.close(); } } catch (Exception e2) { }
            try { if (pageOutput != null) { pageOutput.close(); } } catch (Exception e2) { }
        }
    }
    
    public final synchronized Packet[] loadImage(Packet request)
    {
        // result
        imageReply = new Packet((short)1);
        imageBuffer = null;
        imageConnection = null;
        imageInput = null;

        try
        {
            String address = request.getString((short)1).toLowerCase();
            // open connection to url and read in the data from the server
            imageConnection = (HttpConnection)Connector.open(address);
            
            if (imageConnection.getResponseCode() != HttpConnection.HTTP_OK)
            {
                imageConnection.close();
                imageConnection = null;
                throw new Exception();
            }

            imageInput = ((InputConnection)imageConnection).openInputStream();
            imageBuffer = new ByteArrayOutputStream();

            int i;
            while ((i = imageInput.read()) != -1)
            {
                imageBuffer.write(i);
            }
            
            // add metadata to the packet
            imageReply.addField(new PacketField((short)1, address.endsWith(".gif") ? 1 : address.endsWith(".jpg") ? 2 : 3));
            imageReply.addField(new PacketField((short)2, imageBuffer.toByteArray()));
        }
        catch (Exception e)
        {
            // return the reply without image data
        }
        finally
        {
            // try and close connections, streams, and buffers
            try { if (imageConnection != null) { imageConnection.close(); } } catch (Exception e2) { }
            try { if (imageInput != null) { imageInput.close(); } } catch (Exception e2) { }
            try { if (imageBuffer != null) { imageBuffer.close(); } } catch (Exception e2) { }
        }

        return new Packet[] { imageReply };
    }
    
    
    
    /**
     * Utility methods.
     */

    private String readLine(InputStreamReader reader)
    {
        textBuffer = new StringBuffer();
        int c = -1;

        // read in chars until the reader is fully read
        try
        {
            while ((c = reader.read()) != -1)
            {
                // process the char
                char ch = (char)c;

                if (ch == '\n')
                {
                    // break at \n character
                    break;
                }
                else if (ch == '\r')
                {
                    // do nothing, skip useless \r character
                }
                else
                {
                    // build up the string buffer
                    textBuffer.append(ch);
                }
            }
        }
        catch (Exception e)
        {
            // nothing needs to happen here
        }

        if (textBuffer.length() == 0)
        {
            // if no chars were read, and the end of stream status is returned, return null
            if (c == -1)
            {
                return null;
            }

            // otherwise return an empty string
            return "";
        }

        // return the buffered value
        return textBuffer.toString();
    }
    
    private Vector parseHtmlTokens(InputStreamReader rawPageReader)
    {
        textTokens = new Vector();
        String rawLine = "";
        String line;
        
        // go through the page and parse out any tokens
        while((line = readLine(rawPageReader)) != null)
        {
            // check if the line is a blank string
            if ((line = line.trim()).length() == 0)
            {
                continue;
            }
            
            // check if the raw line has already had stuff added to it
            if (rawLine.length() > 0)
            {
                rawLine += " ";
            }

            do
            {
                // check if looking at the <
                int start = -1;
                int end = -1;
                if ((start = line.indexOf("<")) != -1)
                {
                    // add everything up to the < as a string to the tokens
                    String buffer = rawLine + line.substring(0, start);
                    
                    if (buffer.length() > 0)
                    {
                        textTokens.addElement(buffer);
                    }
                    
                    // reset the raw line to a single <, then update the line
                    rawLine = "<";
                    line = line.substring(start + 1);
                }
                
                // look for the > token
                if ((end = line.indexOf(">")) != -1)
                {
                    // add everything between < and > as an html token
                    String buffer = rawLine + line.substring(0, end + 1);
                    
                    if (buffer.length() > 0)
                    {
                        textTokens.addElement(buffer);
                    }
                    
                    // reset the raw line
                    rawLine = "";
                    line = line.substring(end + 1);
                }
            }
            while (line.indexOf("<") != -1 || line.indexOf(">") != -1);
            
            // add any leftover string to the beginning of next line
            rawLine += line;
        }
        
        // check if there is any left over string
        if (rawLine.length() > 0)
        {
            textTokens.addElement(rawLine);
        }
        
        // return the text tokens
        return textTokens;
    }
}
