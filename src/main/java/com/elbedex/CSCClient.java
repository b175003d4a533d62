package com.elbedex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * REST client of the Cloud Signature Consortium API (v1): JSON requests POSTed to
 * <code>baseURL + method</code> with a bearer token. Error answers are returned as they are
 * (see {@link #isErrorResponse(JSONObject)}).
 */
public class CSCClient
{
	private final String baseURL;

	/**
	 * @param baseURL the service's API root, e.g. https://service.example/csc/v1/
	 */
	public CSCClient(String baseURL)
	{
		this.baseURL = baseURL.endsWith("/") ? baseURL : baseURL + "/";
	}

	/** Whether the service answered with an error ("error" member). */
	public static boolean isErrorResponse(JSONObject response)
	{
		return response.get("error") != null;
	}

	// puts the value unless it is null
	private static void put(JSONObject request, String key, Object value)
	{
		if (value != null)
			request.put(key, value);
	}

	private static JSONArray array(String[] values)
	{
		if (values == null)
			return null;
		JSONArray array = new JSONArray();
		array.addAll(Arrays.asList(values));
		return array;
	}

	// the answer's JSON object, or null for a success without body
	private JSONObject post(String method, String bearer, JSONObject request) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(baseURL + method).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		if (bearer != null)
			connection.setRequestProperty("Authorization", "Bearer " + bearer);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(request.toJSONString().getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		if (in == null)
			throw new IOException(method + ": HTTP " + status + " without body");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream stream = in) {
			stream.transferTo(body);
		}
		if (body.size() == 0 && status < 400)
			return null;  // e.g. 204 No Content
		Object json = JSONValue.parse(body.toString(StandardCharsets.UTF_8));
		if (!(json instanceof JSONObject))
			throw new IOException(method + ": HTTP " + status + ", not a JSON object");
		return (JSONObject) json;
	}

	/** credentials/list: the user's credential IDs ("credentialIDs"). */
	public JSONObject credentialsList(String bearer, String clientData) throws IOException
	{
		JSONObject request = new JSONObject();
		put(request, "clientData", clientData);
		return post("credentials/list", bearer, request);
	}

	/** credentials/info with the certificate chain and the authorization info. */
	public JSONObject credentialsInfo(String bearer, String credentialID, String clientData) throws IOException
	{
		JSONObject request = new JSONObject();
		request.put("credentialID", credentialID);
		request.put("certificates", "chain");
		request.put("authInfo", Boolean.TRUE);
		put(request, "clientData", clientData);
		return post("credentials/info", bearer, request);
	}

	/** credentials/authorize: the answer holds the SAD. */
	public JSONObject credentialsAuthorize(String bearer, String credentialID, int numSignatures, String[] hash,
	                                       String PIN, String OTP, String description, String clientData) throws IOException
	{
		JSONObject request = new JSONObject();
		request.put("credentialID", credentialID);
		request.put("numSignatures", numSignatures);
		put(request, "hash", array(hash));
		put(request, "PIN", PIN);
		put(request, "OTP", OTP);
		put(request, "description", description);
		put(request, "clientData", clientData);
		return post("credentials/authorize", bearer, request);
	}

	/** signatures/signHash: the answer holds the base64 signatures. */
	public JSONObject signaturesSignHash(String bearer, String credentialID, String SAD, String[] hash, String hashAlgo,
	                                     String signAlgo, String signAlgoParams, String clientData) throws IOException
	{
		JSONObject request = new JSONObject();
		request.put("credentialID", credentialID);
		request.put("SAD", SAD);
		request.put("hash", array(hash));
		put(request, "hashAlgo", hashAlgo);
		request.put("signAlgo", signAlgo);
		put(request, "signAlgoParams", signAlgoParams);
		put(request, "clientData", clientData);
		return post("signatures/signHash", bearer, request);
	}

	/** signatures/decipher: the answer holds the base64 deciphered values. */
	public JSONObject signaturesDecipher(String bearer, String credentialID, String SAD, String[] data, String encAlgo,
	                                     String clientData) throws IOException
	{
		JSONObject request = new JSONObject();
		request.put("credentialID", credentialID);
		request.put("SAD", SAD);
		request.put("data", array(data));
		request.put("encAlgo", encAlgo);
		put(request, "clientData", clientData);
		return post("signatures/decipher", bearer, request);
	}

	/** credentials/sendOTP: asks the service to send the user an OTP. */
	public JSONObject credentialsSendOTP(String bearer, String credentialID, String clientData) throws IOException
	{
		JSONObject request = new JSONObject();
		request.put("credentialID", credentialID);
		put(request, "clientData", clientData);
		return post("credentials/sendOTP", bearer, request);
	}
}
