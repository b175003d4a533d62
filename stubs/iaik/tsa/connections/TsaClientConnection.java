/*
 * Stand-in for IAIK-TSP iaik.tsa.connections.TsaClientConnection: a transport that sends an encoded
 * time-stamp request to a TSA and returns its encoded response.
 */
package iaik.tsa.connections;

import java.io.IOException;

public interface TsaClientConnection {

	/** Sends the DER encoded TimeStampReq and returns the TSA's DER encoded TimeStampResp. */
	byte[] sendAndReceiveData(byte[] request) throws IOException;
}
