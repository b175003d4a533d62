/*
 * Stand-in for IAIK-TSP iaik.tsa.connections.tcpip.TsaTcpIpClient: the TCP transport of RFC 3161 (3.3).
 * Each message is a 4 byte big-endian length (of what follows), a 1 byte type and the value. The client
 * sends a tsaMsg (0) holding the request and expects a finalMsgRep (5) holding the response; an errorMsgRep
 * (6) carries the TSA's error text. Polling (types 1-4) is not supported. One connection per request.
 */
package iaik.tsa.connections.tcpip;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import iaik.tsa.connections.TsaClientConnection;

public class TsaTcpIpClient implements TsaClientConnection {

	private static final int TSA_MSG = 0;
	private static final int FINAL_MSG_REP = 5;
	private static final int ERROR_MSG_REP = 6;
	/** Read timeout in milliseconds. */
	private static final int TIMEOUT = 60000;

	private final String host;
	private final int port;

	/** A client for the TSA at this host and port (RFC 3161 names port 318); it connects on each request. */
	public TsaTcpIpClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public byte[] sendAndReceiveData(byte[] request) throws IOException {
		try (Socket socket = new Socket(host, port)) {
			socket.setSoTimeout(TIMEOUT);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeInt(request.length + 1);
			out.writeByte(TSA_MSG);
			out.write(request);
			out.flush();

			DataInputStream in = new DataInputStream(socket.getInputStream());
			int length = in.readInt();
			if (length < 1) {
				throw new IOException("bad TSA message length " + length);
			}
			int type = in.readUnsignedByte();
			byte[] value = new byte[length - 1];
			in.readFully(value);
			if (type == FINAL_MSG_REP) {
				return value;
			}
			if (type == ERROR_MSG_REP) {
				throw new IOException("TSA error: " + new String(value, StandardCharsets.UTF_8));
			}
			throw new IOException("unsupported TSA message type " + type);
		}
	}

	@Override
	public String toString() {
		return "TsaTcpIpClient " + host + ":" + port;
	}
}
