/*
 * Stand-in for a Cloud Signature Consortium (CSC API v1) signing service: a small HTTP server on
 * loopback serving only the endpoints com.elbedex.CSCClient calls, answering from its own state: the
 * bearer it issued, one credential (a key it holds, its certificate chain, a PIN, an online OTP),
 * the OTP it "sent", the SADs it granted. Errors are CSC-style JSON ({"error", "error_description"}).
 *
 * Start: java -cp <classpath> cscservice.CSCService <port> <PKCS#12 file> <password = credential PIN>
 * It prints the base URL (the CSCBaseURL setting) and the bearer (the CSCBearer setting).
 */
package cscservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

public class CSCService {
	public static final String CREDENTIAL_ID = "credential-1";

	private final SecureRandom random = new SecureRandom();
	private final HttpServer server;
	private final String bearer;
	private final String pin;
	private final PrivateKey key;
	private final Certificate[] chain;
	private String sentOTP;
	// granted SADs and the signatures each still allows
	private final Map<String, Integer> sads = new HashMap<String, Integer>();

	public CSCService(int port, String pin, PrivateKey key, Certificate[] chain) throws IOException {
		this.pin = pin;
		this.key = key;
		this.chain = chain;
		this.bearer = token(16);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/csc/v1/", this::handle);
		server.start();
	}

	public String getBaseURL() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/csc/v1/";
	}

	public String getBearer() {
		return bearer;
	}

	/** The OTP last sent to the user (what the user would read on the phone). */
	public synchronized String getSentOTP() {
		return sentOTP;
	}

	public void stop() {
		server.stop(0);
	}

	private String token(int bytes) {
		byte[] value = new byte[bytes];
		random.nextBytes(value);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
	}

	/** Thrown to answer with an error. */
	private static class CSCError extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;
		final String error;

		CSCError(int status, String error, String description) {
			super(description);
			this.status = status;
			this.error = error;
		}
	}

	private static CSCError error(int status, String error, String description) {
		return new CSCError(status, error, description);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject answer;
		try {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !auth.equals("Bearer " + bearer))
				throw error(401, "invalid_session_key", "The bearer is not valid");
			Object request;
			try (InputStream in = exchange.getRequestBody()) {
				request = JSONValue.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			if (!(request instanceof JSONObject))
				throw error(400, "invalid_request", "The request is not a JSON object");
			answer = call(exchange.getRequestURI().getPath().substring("/csc/v1/".length()), (JSONObject) request);
		} catch (CSCError e) {
			status = e.status;
			answer = new JSONObject();
			answer.put("error", e.error);
			answer.put("error_description", e.getMessage());
		}
		byte[] body = answer == null ? new byte[0] : answer.toJSONString().getBytes(StandardCharsets.UTF_8);
		if (answer == null)
			status = 204;
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String text(JSONObject request, String name) throws CSCError {
		Object value = request.get(name);
		if (!(value instanceof String))
			throw error(400, "invalid_request", "Missing (or invalid type) string parameter " + name);
		return (String) value;
	}

	private static JSONArray array(JSONObject request, String name) throws CSCError {
		Object value = request.get(name);
		if (!(value instanceof JSONArray) || ((JSONArray) value).isEmpty())
			throw error(400, "invalid_request", "Missing (or invalid type) array parameter " + name);
		return (JSONArray) value;
	}

	private synchronized JSONObject call(String method, JSONObject request) throws CSCError {
		JSONObject answer = new JSONObject();
		if (method.equals("credentials/list")) {
			JSONArray ids = new JSONArray();
			ids.add(CREDENTIAL_ID);
			answer.put("credentialIDs", ids);
			return answer;
		}
		if (!CREDENTIAL_ID.equals(text(request, "credentialID")))
			throw error(400, "invalid_request", "Invalid parameter credentialID");
		switch (method) {
		case "credentials/info":
			return info();
		case "credentials/sendOTP":
			sentOTP = String.format("%06d", random.nextInt(1000000));
			return null;
		case "credentials/authorize":
			if (!pin.equals(request.get("PIN")))
				throw error(400, "invalid_pin", "The PIN is invalid");
			if (sentOTP == null || !sentOTP.equals(request.get("OTP")))
				throw error(400, "invalid_otp", "The OTP is invalid");
			sentOTP = null;
			String sad = token(24);
			Object count = request.get("numSignatures");
			sads.put(sad, count instanceof Number ? ((Number) count).intValue() : 1);
			answer.put("SAD", sad);
			// expiresIn is answered as 3600, but this stub never checks a SAD's age, so a SAD
			// stays usable until its signature count is spent; in the CSC API, a SAD expires after
			// expiresIn seconds.
			answer.put("expiresIn", 3600);
			return answer;
		case "signatures/signHash":
			JSONArray hashes = array(request, "hash");
			useSAD(text(request, "SAD"), hashes.size());
			// signAlgo is never read: every hash is signed as RSA PKCS#1 v1.5 over a DigestInfo
			// with NULL parameters, whereas the CSC API takes the signature algorithm from the
			// required signAlgo parameter.
			ASN1ObjectIdentifier hashAlgo = new ASN1ObjectIdentifier(text(request, "hashAlgo"));
			JSONArray signatures = new JSONArray();
			for (Object hash : hashes)
				signatures.add(sign(new DigestInfo(new AlgorithmIdentifier(hashAlgo, DERNull.INSTANCE),
						Base64.getDecoder().decode((String) hash))));
			answer.put("signatures", signatures);
			return answer;
		case "signatures/decipher":
			JSONArray data = array(request, "data");
			useSAD(text(request, "SAD"), data.size());
			JSONArray plain = new JSONArray();
			for (Object value : data)
				plain.add(decipher(Base64.getDecoder().decode((String) value)));
			answer.put("data", plain);
			return answer;
		default:
			throw error(404, "invalid_request", "Unknown method " + method);
		}
	}

	private JSONObject info() throws CSCError {
		JSONObject info = new JSONObject();
		JSONObject keyInfo = new JSONObject();
		keyInfo.put("status", "enabled");
		info.put("key", keyInfo);
		JSONObject cert = new JSONObject();
		cert.put("status", "valid");
		JSONArray certificates = new JSONArray();
		try {
			for (Certificate c : chain)
				certificates.add(Base64.getEncoder().encodeToString(c.getEncoded()));
		} catch (Exception e) {
			throw error(500, "server_error", e.getMessage());
		}
		cert.put("certificates", certificates);
		info.put("cert", cert);
		info.put("authMode", "explicit");
		JSONObject pinInfo = new JSONObject();
		pinInfo.put("presence", "true");
		info.put("PIN", pinInfo);
		JSONObject otpInfo = new JSONObject();
		otpInfo.put("presence", "true");
		otpInfo.put("type", "online");
		info.put("OTP", otpInfo);
		return info;
	}

	private void useSAD(String sad, int signatures) throws CSCError {
		Integer left = sads.get(sad);
		if (left == null || left < signatures)
			throw error(400, "invalid_request", "Invalid SAD");
		sads.put(sad, left - signatures);
	}

	private String sign(DigestInfo digestInfo) throws CSCError {
		try {
			Signature signature = Signature.getInstance("NONEwithRSA");
			signature.initSign(key);
			signature.update(digestInfo.getEncoded());
			return Base64.getEncoder().encodeToString(signature.sign());
		} catch (Exception e) {
			throw error(400, "invalid_request", "Cannot sign: " + e.getMessage());
		}
	}

	private String decipher(byte[] data) throws CSCError {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return Base64.getEncoder().encodeToString(cipher.doFinal(data));
		} catch (Exception e) {
			throw error(400, "invalid_request", "Cannot decipher: " + e.getMessage());
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: cscservice.CSCService <port> <PKCS#12 file> <password>");
			System.exit(2);
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[1])) {
			store.load(in, args[2].toCharArray());
		}
		String alias = null;
		for (String entry : java.util.Collections.list(store.aliases()))
			if (store.isKeyEntry(entry))
				alias = entry;
		CSCService service = new CSCService(Integer.parseInt(args[0]), args[2],
				(PrivateKey) store.getKey(alias, args[2].toCharArray()), store.getCertificateChain(alias));
		System.out.println("CSCBaseURL=" + service.getBaseURL());
		System.out.println("CSCBearer=" + service.getBearer());
	}
}
