/*
 * Lists the signing credentials a CSC service holds for the configured bearer, turning each
 * credential ID into a Credential with its certificate chain and a CSCRSAPrivKey that carries the
 * client, bearer, policy and the stored PIN. The PIN is kept in m_pin by getList or makeLogin and
 * handed to keys built afterwards, and Finalize clears it. Settings are read on every call, and
 * failures surface as PKNetException 275 (missing setting), 277 (service or parsing error) or 269
 * (no credentials).
 */
package com.elbedex.pknet;

import com.elbedex.CSCClient;
import com.elbedex.pknet.security.rsa.CSCRSAPrivKey;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.interfaces.RSAPublicKey;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Cloud Signature Consortium credentials.<br>
 * Credentials held by a CSC service, reached at the "CSCBaseURL" setting with the bearer of the
 * "CSCBearer" setting; "CustomerInfo" goes along as client data.
 */
public class CSCCredentials extends Filter implements ICredentials {
	/**
	 * Passed to every key getList builds, so keys listed after Finalize get null unless a PIN is
	 * given again.
	 */
	protected String m_pin = null;
	/**
	 * Copied into each listed credential, so setSendOTPRequired only affects lists made after it.
	 */
	protected int m_sendOTPRequired = noSendOTPRequired;

	private static String setting(String name) throws PKNetException {
		String value = PKNet.getProperty(name, null);
		// A whitespace-only value counts as missing, like an unset one.
		if (value == null || "".equals(value.trim())) {
			PKNet.errorTrace("CSC setting " + name + " missing");
			throw new PKNetException(275, "CSC session unavailable");
		}
		return value;
	}

	private static JSONObject checked(JSONObject answer, String call) throws PKNetException {
		// A null answer, which the client returns for a success without body, is also an error,
		// since every caller reads members of it.
		if (answer == null || CSCClient.isErrorResponse(answer)) {
			PKNet.errorTrace("CSC " + call + " error: " + answer);
			throw new PKNetException(277, "CSC " + call + " error: " + (answer == null ? null : answer.get("error")));
		}
		return answer;
	}

	// "true" in a CSC authorization info member
	private static boolean isTrue(JSONObject info, String member, String field) {
		Object object = info.get(member);
		// Only the string "true" inside a nested object counts; an absent member or a non-object
		// value gives false.
		return object instanceof JSONObject && "true".equals(((JSONObject) object).get(field));
	}

	public Credential[] getList(String pin) throws PKNetException {
		// A null or empty PIN keeps the one stored before.
		if (pin != null && pin.length() > 0)
			m_pin = pin;
		String bearer = setting("CSCBearer");
		CSCClient client = new CSCClient(setting("CSCBaseURL"));
		String customerInfo = PKNet.getProperty("CustomerInfo", null);
		try {
			JSONArray ids = (JSONArray) checked(client.credentialsList(bearer, customerInfo), "credentials/list").get("credentialIDs");
			// Error 269 is thrown before any credentials/info call is made.
			if (ids == null || ids.isEmpty())
				throw new PKNetException(269, "No credentials found.");
			Credential[] credentials = new Credential[ids.size()];
			for (int i = 0; i < credentials.length; i++) {
				String id = (String) ids.get(i);
				JSONObject info = checked(client.credentialsInfo(bearer, id, customerInfo), "credentials/info");
				// A missing cert or certificates member raises a NullPointerException, which the
				// generic catch turns into 277.
				JSONArray certificates = (JSONArray) ((JSONObject) info.get("cert")).get("certificates");
				X509Certificate[] chain = new X509Certificate[certificates.size()];
				for (int j = 0; j < chain.length; j++)
					chain[j] = new X509Certificate(Util.Base64Decode(((String) certificates.get(j)).getBytes("US-ASCII")));
				// OTP presence wins: with both OTP and PIN present the policy is otpPolicy.
				int policy = isTrue(info, "OTP", "presence") ? Credential.otpPolicy
						: isTrue(info, "PIN", "presence") ? Credential.pinPolicy : Credential.noPolicy;
				boolean onlineOTP = info.get("OTP") instanceof JSONObject && "online".equals(((JSONObject) info.get("OTP")).get("type"));
				boolean valid = "enabled".equals(((JSONObject) info.get("key")).get("status"))
						&& "valid".equals(((JSONObject) info.get("cert")).get("status"));
				// chain[0] must hold an RSA key; any other key type fails the cast and ends as
				// 277.
				CSCRSAPrivKey key = new CSCRSAPrivKey(client, bearer, id, customerInfo, policy, onlineOTP, valid,
						((RSAPublicKey) chain[0].getPublicKey()).getModulus(), m_pin);
				credentials[i] = new Credential(id.getBytes("UTF-8"), id, key, false, true);
				credentials[i].setCertificate(chain[0]);
				credentials[i].setChain(chain);
				credentials[i].setSendOTPRequired(m_sendOTPRequired);
			}
			return filter(credentials);
		} catch (PKNetException e) {
			throw e;
		} catch (Exception e) {
			PKNet.errorTrace("CSC credential listing error", e);
			throw new PKNetException(277, "CSC credential listing error: " + e.getMessage());
		}
	}

	public Credential[] getList() throws PKNetException {
		return getList((String) null);
	}

	/**
	 * @param otp the OTP, given to every listed credential that asks for one
	 */
	public Credential[] getList(String pin, String otp) throws PKNetException {
		Credential[] list = getList(pin);
		// A null or blank OTP leaves the credentials untouched.
		if (list != null && otp != null && otp.trim().length() > 0)
			for (int i = 0; i < list.length; i++)
				if (list[i] != null)
					list[i].askForCredPin(otp);
		return list;
	}

	public String getTokenType() throws PKNetException {
		return "CSC";
	}

	/** The service is there when it lists the credentials of the bearer. */
	public boolean isTokenPresent() throws PKNetException {
		try {
			JSONObject answer = new CSCClient(setting("CSCBaseURL")).credentialsList(setting("CSCBearer"), PKNet.getProperty("CustomerInfo", null));
			return answer != null && !CSCClient.isErrorResponse(answer);
		} catch (PKNetException e) {
			throw e;
		} catch (Exception e) {
			PKNet.errorTrace("CSC service not reachable: " + e.getMessage());
			return false;
		}
	}

	public boolean AskPIN() throws PKNetException {
		return true;
	}

	/** Keeps the PIN that authorizes the keys listed afterwards. */
	public void makeLogin(String pin) throws PKNetException {
		// Without the external GUI setting the argument is ignored and the PIN dialog asks; a null
		// PIN also falls back to the dialog.
		if (!PKNet.isExternalGUIEnabled() || pin == null)
			pin = PKNet.getPIN();
		m_pin = pin;
	}

	public void changePin(String currentPIN, String newPIN, String confirmNewPIN) throws PKNetException {
		throw new PKNetException(261, "Unsupported method");
	}

	/** Sends the OTP when the service does, then asks the user for it when the key needs one. */
	public void makeCredentialLogin(Credential credential) throws PKNetException {
		// Only keys built by getList are accepted; any other key is error 295.
		if (!(credential.getPrivateKey() instanceof CSCRSAPrivKey))
			throw new PKNetException(295, "Invalid key type");
		if (credential.isSendOTPRequired() && credential.getSendOTPRequired() != noSendOTPRequired)
			credential.sendOTP();
		if (credential.askForCredPin())
			credential.askForCredPin(PKNet.getPIN(credential.getPolicyAuthType()));
	}

	public Credential selectSignCredential(String pin) throws PKNetException {
		return selectSignCredential(pin, null);
	}

	public Credential selectSignCredential(String pin, String otp) throws PKNetException {
		return selectFromList(getList(pin, otp));
	}

	public void remove(String fullname, Credential credential) throws PKNetException {
		throw new PKNetException(261, "Unsupported method");
	}

	public void importFromPFX(String alias, byte[] pfx, String password) throws PKNetException {
		throw new PKNetException(261, "Unsupported method");
	}

	public void Finalize() {
		m_pin = null;
	}

	/** The OTP a key under OTP policy needs as second factor. */
	public void make2ndAuthLogin(Credential credential) throws PKNetException {
		// A null credential, or one that needs no second factor, is left as is.
		if (credential != null && credential.askFor2ndAuth())
			makeCredentialLogin(credential);
	}

	public boolean isChangePINRequired() throws PKNetException {
		return false;
	}

	public void setSendOTPRequired(int sendOTPRequired) {
		m_sendOTPRequired = sendOTPRequired;
	}
}
