import com.elbedex.pknet.DNParser;
import com.elbedex.pknet.PKNet;
import com.elbedex.pknet.PKNetException;
import com.elbedex.pknet.SelrarexCredentials;
import com.elbedex.pknet.provider.CMSSelrarexProvider;
import com.elbedex.pknet.security.rsa.RSAPrivKey;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import it.selrarex.Selrarex;
import it.selrarex.SelrarexObject;
import it.selrarex.Session;

import java.security.MessageDigest;
import java.security.Signature;

/**
 * Plays the caller's part on the software token stand-in: token presence, login (first with a wrong
 * PIN), a CMS signature with the token key checked against the token certificate, a PIN change, and
 * the certificate subject read with DNParser.
 * Usage: java -cp ... example/PKNetExample.java <token.p12> <PIN> <new PIN>
 */
public class PKNetExample {
	public static void main(String[] args) throws Exception {
		String pin = args[1], newPin = args[2];
		PKNet.setProperty("SelrarexTokenFile", args[0]);
		PKNet.setProperty("ExternalGUI", "true");  // the PINs come from here, not from a dialog
		SelrarexCredentials token = new SelrarexCredentials();

		System.out.println("token present: " + token.isTokenPresent());
		try {
			token.makeLogin("0000");
		} catch (PKNetException e) {
			System.out.println("login with a wrong PIN: error " + e.getErrorCode() + " " + e.getMessage());
		}
		token.makeLogin(pin);
		System.out.println("login with the PIN: ok");

		// the token's objects, read with the template of the credential listing: class, key type, id, label, value
		Session session = Selrarex.J_GetSlot(1).J_OpenSession(null, 6);
		RSAPrivKey key = null;
		X509Certificate cert = null;
		for (SelrarexObject object : session.J_FindObjects(null, new int[] { 0, 256, 258, 3, 17 })) {
			int objectClass = object.getAttributes()[0].getIntValue();
			if (objectClass == 3)
				key = new RSAPrivKey(session, object.getHandle(), object.getAttributes()[2].getByteValue(), 2048, false);
			else if (objectClass == 1 && object.getAttributes()[3].getByteValue() != null)
				cert = new X509Certificate(object.getAttributes()[4].getByteValue());
		}
		byte[] data = "PKNet example".getBytes("UTF-8");
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
		byte[] signature = new CMSSelrarexProvider().calculateSignatureFromHash(null, AlgorithmID.sha256, key, hash);
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(cert.getPublicKey());
		verifier.update(data);
		System.out.println("signature of " + signature.length + " bytes verifies with the token certificate: " + verifier.verify(signature));
		session.J_CloseSession();

		token.changePin(pin, newPin, null);
		token.Finalize();
		token.makeLogin(newPin);
		System.out.println("PIN changed, login with the new PIN: ok");
		token.Finalize();

		DNParser subject = new DNParser(cert.getSubjectDN().getName());
		System.out.println("certificate subject: CN=" + subject.get("CN") + ", O=" + subject.get("O") + ", C=" + subject.get("C"));
	}
}
