/*
 * Sends an encoded time-stamp request to a time-stamp server and passes the reply bytes to
 * parseResponse. The constructor decides the transport. It stores a TsaTcpIpClient in the
 * connection field, or leaves that field null so that sendAndReceiveData opens a URLConnection to
 * host instead. On the URL path the request is written, the whole reply is buffered, and a reply
 * header is checked before parsing. Exceptions other than PKNetException are traced and rethrown
 * as PKNetException code 1285, while a host that is not a valid URL gives code 1282.
 */
package com.elbedex.pknet;

import iaik.tsa.asn1.TimeStampReq;
import iaik.tsa.asn1.TimeStampResp;
import iaik.tsa.connections.TsaClientConnection;
import iaik.tsa.connections.tcpip.TsaTcpIpClient;
import iaik.tsa.request.TimeStampClientManager;
import iaik.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

class TimeStampClient extends TimeStampConnection {

  /**
   * A null value selects the URL path in sendAndReceiveData, and a non-null value is the TCP/IP
   * client built by the constructor.
   */
  private TsaClientConnection connection = null;

    protected TimeStampClient(String location, String path, String portText)
    throws PKNetException{
    super(location, path, portText);
    if ((location != null) && (location.length() != 0)) {
      // A location containing strings[0] is treated as a URL, so no TCP/IP client is created.
      if (location.indexOf(strings[0]) >= 0) {
        // no TCP connection, requests are sent to the location URL
        connection = null;
        return;
      }
      // default port
      int port = 318;
      String serverName = location;
      if (location.indexOf("") > 0) {
        // split server name from given port
        serverName = location.substring(0, location.indexOf(""));
        // Integer.parseInt throws an unchecked NumberFormatException for a non-numeric port, and
        // it leaves the constructor as that exception rather than as a PKNetException.
        port = Integer.parseInt(location.substring(location.indexOf("")+1));
      }
      connection = new TsaTcpIpClient(serverName, port);
    } else {
      // no location given, no connection will be used;
      connection = null;
    }
  }

  @Override
  public TimeStampResp sendAndReceiveData(TimeStampClientManager tsaClient,
                                          TimeStampReq tsaRequest,
                                          byte[] requestData)
    throws PKNetException{
      // use the given encoded request or encode the request now
      byte[] encodedRequest = requestData;
    // If requestData is null, the request is encoded here. The header value chosen further down
    // depends on requestData itself, not on encodedRequest.
    if (encodedRequest == null)
      encodedRequest = tsaRequest.getEncoded();

    if (connection != null) {
      // do protocol specific transmission via open connection
      try {
        PKNet.trace(strings[1] + connection.toString());
        byte[] responseData = connection.sendAndReceiveData(encodedRequest);
        PKNet.trace(strings[17] + new String(Util.Base64Encode(responseData)));
        return parseResponse(tsaClient, responseData);
      } catch (Exception e) {
        // A PKNetException raised by parseResponse is rethrown unchanged so that its own code
        // survives.
        if (e instanceof PKNetException)
          throw (PKNetException)e;
        else {
          PKNet.trace(strings[6] + e.getClass().toString() + strings[7] + e.getMessage());
          throw new PKNetException(1285,
                                   strings[6] + e.getClass().toString() + strings[7] + e.getMessage());
        }
      }

    } else {
      // get timestamp from url
      URL connectionUrl = null;
      try {
        // host is inherited from TimeStampConnection.
        connectionUrl = new URL(this.host);
      } catch (MalformedURLException e) {
        PKNet.trace(strings[14] + connectionUrl + strings[19] + e.getMessage());
        throw new PKNetException(1282,
                                 strings[14] + connectionUrl + strings[19] + e.getMessage());
      }
      // This local variable shadows the connection field for the rest of the URL path.
      URLConnection connection;

      try {
        PKNet.trace(strings[13] + connectionUrl.toString());
        connection = connectionUrl.openConnection();

        // Output must be enabled before getOutputStream is called, or the request body cannot be
        // written.
        connection.setUseCaches(false);
        connection.setDefaultUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);

        if (requestData == null) {
          connection.setRequestProperty(strings[12], strings[2]);
        }
        else {
          connection.setRequestProperty(strings[12], strings[4]);
        }

        // add basic authentication from the user info of the URL
        if (connection instanceof HttpURLConnection) {
          String authString = connectionUrl.getUserInfo();
          if (authString != null && authString.length() > 0) {
            // if escape sequences have been used we have to decode authString
            authString = URLDecoder.decode(authString, strings[18]);
            // getBytes uses the platform default charset on the decoded user info.
            byte[] encodedUserAndPassword = Util.Base64Encode(authString.getBytes());
            String basicAuthenticationField = strings[3] + new String(encodedUserAndPassword);
            connection.setRequestProperty(strings[8], basicAuthenticationField);
          }
        }

        // Closing the output stream before getInputStream ensures that the whole request has been
        // sent before the reply is read.
        OutputStream outStream = connection.getOutputStream();
        outStream.write(encodedRequest, 0, encodedRequest.length);
        outStream.flush();
        outStream.close();

        InputStream inStream = connection.getInputStream();
        // read the whole reply
        byte[] tmpByteBuffer = new byte[4096];
        ByteArrayOutputStream reply = new ByteArrayOutputStream();

        int read;
        // The reply is read in chunks of up to 4096 bytes until read returns -1 at end of stream.
        // For example, a 5000-byte reply arrives as 4096 bytes and then 904 bytes.
        while ((read = inStream.read(tmpByteBuffer)) > 0)
          reply.write(tmpByteBuffer, 0, read);
        inStream.close();
        // first check the content type of the reply
        String contentType = connection.getHeaderField(strings[12]);
        // The reply is rejected only when the header contains neither strings[11] nor strings[16]
        // and host lacks strings[9]; otherwise it is parsed. A missing header makes contentType
        // null, and the resulting NullPointerException is wrapped as code 1285 by the catch below.
        if ( (contentType.indexOf(strings[11]) < 0 ) &&  (contentType.indexOf(strings[16]) < 0 ) ){
          // Error from server
          if (host.indexOf(strings[9]) < 0) {
            String errorMessage = strings[5] + contentType + strings[10];
            // check if we have a server exception/error response
            byte[] serverMessage = reply.toByteArray();
            if (serverMessage != null){
              // The reply body is appended to the error text using the platform default charset.
              errorMessage = strings[5] + contentType + strings[15] + new String(serverMessage);
            }
            PKNet.trace(errorMessage);
            throw new PKNetException(1285, errorMessage);
          }
        }
        // now parse returned data
        return parseResponse(tsaClient, reply.toByteArray());
      } catch (Exception e){
        if (e instanceof PKNetException)
          throw (PKNetException)e;
        else {
          PKNet.trace(strings[6] + e.getClass().toString() + strings[7] + e.getMessage());
          throw new PKNetException(1285,
                                   strings[6] + e.getClass().toString() + strings[7] + e.getMessage());
        }
      }

    }
  }
  /**
   * The static initializer fills this table before any instance exists, and the indexes used above
   * refer to it.
   */
  private static final String[] strings;

  // decodes the obfuscated string table by XOR with a repeating five value key
  static {
    String[] encoded = { "", "", "", "", "", "", "", "", "", "",
                         "", "", "", "", "", "", "", "", "", "" };
    strings = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      char[] chars = encoded[i].toCharArray();
      int j = 0;
      while (j < chars.length) {
        int mask;
        // The key repeats every five characters, so the character at index 7 takes the mask from
        // case 2, which is 43.
        switch (j % 5) {
        case 0:
          mask = 46;
          break;
        case 1:
          mask = 104;
          break;
        case 2:
          mask = 43;
          break;
        case 3:
          mask = 60;
          break;
        default:
          mask = 115;
          break;
        }
        chars[j] = (char) (chars[j] ^ mask);
        j++;
      }
      // Interning makes equal table entries share one String instance.
      strings[i] = new String(chars).intern();
    }
  }
}
