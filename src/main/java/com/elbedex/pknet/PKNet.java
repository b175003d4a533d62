package com.elbedex.pknet;

import com.elbedex.pknet.gui.PINDialog;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

/**
 * Library-wide settings, tracing and user prompts.<br>
 * Every setting is read from {@link #m_properties}, which the caller fills before using the library.
 */
public class PKNet
{
	/** The library's settings. */
	public static Properties m_properties = new Properties();

	private static final String SECONDARY_AUTH_CLASS = "com.elbedex.security.SecAuth";

	/** Writes a trace line when the "Trace" setting is true. */
	public static void trace(String message)
	{
		if (getProperty("Trace", false))
			System.err.println("PKNet: " + message);
	}

	/** Writes an error trace line when the "Trace" setting is true. */
	public static void errorTrace(String message)
	{
		if (getProperty("Trace", false))
			System.err.println("PKNet error: " + message);
	}

	/** Writes an error trace line and the stack of its cause when the "Trace" setting is true. */
	public static void errorTrace(String message, Throwable cause)
	{
		if (getProperty("Trace", false)) {
			System.err.println("PKNet error: " + message);
			cause.printStackTrace();
		}
	}

	public static String getProperty(String key, String defaultValue)
	{
		return m_properties.getProperty(key, defaultValue);
	}

	/** The setting as an integer; the default when it is unset or not a number. */
	public static int getProperty(String key, int defaultValue)
	{
		String value = m_properties.getProperty(key);
		if (value == null)
			return defaultValue;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** The setting as a boolean ("true" in any case is true); the default when it is unset. */
	public static boolean getProperty(String key, boolean defaultValue)
	{
		String value = m_properties.getProperty(key);
		if (value == null)
			return defaultValue;
		return Boolean.parseBoolean(value.trim());
	}

	public static void setProperty(String key, String value)
	{
		m_properties.setProperty(key, value);
	}

	// the file that keeps the saved settings: the "SavedPropertiesFile" setting, else pknet.properties in the user's home
	private static File getSaveFile()
	{
		return new File(getProperty("SavedPropertiesFile",
		    new File(System.getProperty("user.home"), "pknet.properties").getPath()));
	}

	private static Properties loadSaved()
	{
		Properties saved = new Properties();
		File file = getSaveFile();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				saved.load(in);
			} catch (IOException e) {
				errorTrace("Cannot read the saved settings " + file + ": " + e.getMessage());
			}
		}
		return saved;
	}

	/** A setting saved between runs. */
	public static String getPropertySave(String key, String defaultValue)
	{
		return loadSaved().getProperty(key, defaultValue);
	}

	/** Saves a setting for later runs. */
	public static void setPropertySave(String key, String value)
	{
		Properties saved = loadSaved();
		saved.setProperty(key, value);
		File file = getSaveFile();
		try (OutputStream out = new FileOutputStream(file)) {
			saved.store(out, null);
		} catch (IOException e) {
			errorTrace("Cannot write the saved settings " + file + ": " + e.getMessage());
		}
	}

	public static ResourceBundle getBundle(String name)
	{
		return ResourceBundle.getBundle(name);
	}

	/** The frame the dialogs are centred on; the library has no window of its own. */
	public static Frame getWindowsParent()
	{
		return null;
	}

	public static String getPIN() throws PKNetException
	{
		return getPIN(PINDialog.tokenPIN);
	}

	public static String getPIN(int type) throws PKNetException
	{
		return getPIN(type, false);
	}

	/**
	 * Asks the user for a PIN of the given PINDialog type.
	 * @throws PKNetException 271 when the user gives none
	 */
	public static String getPIN(int type, boolean supportsBypass) throws PKNetException
	{
		String pin = new PINDialog().getPIN(getWindowsParent(), type, supportsBypass);
		if (pin == null)
			throw new PKNetException(271, "No PIN entered");
		return pin;
	}

	/** Reads the secondary authentication PIN: the first line of the "PINURL" setting's document. */
	public static String getPINFromURL() throws IOException
	{
		String location = getProperty("PINURL", null);
		if (location == null)
			throw new IOException("PINURL setting missing");
		try (BufferedReader in = new BufferedReader(
		    new InputStreamReader(new URL(location).openStream(), StandardCharsets.UTF_8))) {
			String pin = in.readLine();
			if (pin == null)
				throw new IOException("No PIN at " + location);
			return pin.trim();
		}
	}

	/** Loads the secondary authentication class, which sets the PIN in SecondaryAuthentication. */
	public static boolean loadClassSecAuth()
	{
		try {
			Class.forName(SECONDARY_AUTH_CLASS).getDeclaredConstructor().newInstance();
			return true;
		} catch (Exception e) {
			errorTrace("Cannot load " + SECONDARY_AUTH_CLASS + ": " + e.getMessage());
			return false;
		}
	}

	/** Installs the token drivers; no installer ships with this library. */
	public static void install() throws PKNetException
	{
		throw new PKNetException(272, "No driver installer available");
	}

	public static boolean isTokenPresent() throws PKNetException
	{
		return Credentials.isTokenPresent();
	}

	public static ICredentials GetCredentials() throws PKNetException
	{
		return PKNetConfig.createCredentials();
	}

	/** Compares two byte ranges as unsigned bytes, like memcmp: 0 when equal. */
	public static int arraycompare(byte[] a, int aOffset, int aLength, byte[] b, int bOffset, int bLength)
	{
		int n = Math.min(aLength, bLength);
		for (int i = 0; i < n; i++) {
			int diff = (a[aOffset + i] & 0xFF) - (b[bOffset + i] & 0xFF);
			if (diff != 0)
				return diff;
		}
		return aLength - bLength;
	}

	/** Keeps the cookies a server sets in the "Cookie" setting, for the next request. */
	public static void updateCookie(URLConnection connection)
	{
		List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
		if (cookies == null || cookies.isEmpty())
			return;
		StringBuilder cookie = new StringBuilder();
		for (String setCookie : cookies) {
			if (cookie.length() > 0)
				cookie.append("; ");
			cookie.append(setCookie.split(";", 2)[0].trim());
		}
		setProperty("Cookie", cookie.toString());
	}

	public static String getCustomerName()
	{
		return getProperty("CustomerName", "");
	}

	/** The dialogs' background image. */
	public static BufferedImage getPkNetImage()
	{
		try (InputStream in = PKNet.class.getResourceAsStream("gui/pknet.png")) {
			return in == null ? null : ImageIO.read(in);
		} catch (IOException e) {
			errorTrace("Cannot read the dialog image: " + e.getMessage());
			return null;
		}
	}

	public static boolean isExternalGUIEnabled()
	{
		return getProperty("ExternalGUI", false);
	}

	public static boolean isRequiredDriversEnabled()
	{
		return getProperty("RequiredDrivers", false);
	}

	public static boolean changePINRequired()
	{
		return getProperty("ChangePINRequired", false);
	}

	// Enablement checks of the product's optional modules (keychain, software token, remote
	// signing); no setting opens them.
	public static boolean isMACEnabled()
	{
		return false;
	}

	public static boolean isSuppFirSoftware()
	{
		return false;
	}

	public static boolean q()
	{
		return false;
	}
}
