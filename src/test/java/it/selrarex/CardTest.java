/*
 * Tests how a known card description, either a CCIDCard or a HIDCard, decides through isEqual
 * whether it matches an inserted card. It also covers HexString parsing and the Externalizable
 * round trip of Info and MechanismInfo. inserted builds a card the way a reader reports it: a
 * reader name and ATR bytes parsed from hex. The known cards come from the other constructors,
 * whose ATR text may contain colons and whose mask, reader and library arguments drive the
 * matching rules checked here.
 */
package it.selrarex;

import static org.junit.jupiter.api.Assertions.*;

import it.selrarex.util.HexString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class CardTest {

	private static CCIDCard inserted(String reader, String atr) {
		return new CCIDCard(reader, HexString.parseHexString(atr));
	}

	@Test
	void atrWithoutMaskMustMatchEveryByteAndTheLength() {
		// Colons and spaces in ATR text are both accepted; without a mask, a byte of 02 against 01
		// fails, and so does a 3-byte ATR against a 4-byte one.
		CCIDCard known = new CCIDCard("", "3B:8F:80:01", "", "lib.so", "/usr/lib");
		assertTrue(known.isEqual(inserted("Any Reader 0", "3B 8F 80 01")));
		assertFalse(known.isEqual(inserted("Any Reader 0", "3B8F8002")));
		assertFalse(known.isEqual(inserted("Any Reader 0", "3B8F80")));
	}

	@Test
	void atrMaskIgnoresTheMaskedBits() {
		CCIDCard known = new CCIDCard(null, "3B:8F:80:01", "FF:FF:00:FF", "/usr/lib/lib.so");
		// The mask is applied to the stored ATR at construction: 80 AND 00 gives 00, so getATR
		// returns the masked bytes.
		assertArrayEquals(new byte[] {0x3B, (byte) 0x8F, 0x00, 0x01}, known.getATR());
		// The inserted 77 in the third byte is masked away like 80, but the last byte 02 still
		// differs from 01 under FF.
		assertTrue(known.isEqual(inserted("r", "3B8F7701")));
		assertFalse(known.isEqual(inserted("r", "3B8F7702")));
	}

	@Test
	void readerIsMatchedAsPartOfTheInsertedReaderName() {
		// The reader name is matched as a substring of the inserted reader name, so an empty
		// inserted name does not match.
		CCIDCard known = new CCIDCard("ACR38", "3B8F8001", null, "lib.so", true, false);
		assertTrue(known.isEqual(inserted("ACS ACR38U 00", "3B8F8001")));
		assertFalse(known.isEqual(inserted("Gemalto USB 00", "3B8F8001")));
		assertFalse(known.isEqual(inserted("", "3B8F8001")));
	}

	@Test
	void cardWithoutAtrIsMatchedByReaderAlone() {
		// An empty ATR accepts any ATR, leaving the reader to decide alone; the last check shows
		// the match is not symmetric, since a card with an ATR does not match one without.
		CCIDCard anyAtr = new CCIDCard("ACR38", "", null, "lib.so", "/usr/lib");
		assertTrue(anyAtr.isEqual(inserted("ACS ACR38U 00", "3B8F8001")));
		assertFalse(anyAtr.isEqual(inserted("Gemalto USB 00", "3B8F8001")));
		assertFalse(new CCIDCard(null, "3B8F8001", null, "lib.so", "/usr/lib").isEqual(anyAtr));
	}

	@Test
	void hidCardMatchesLibraryPathIgnoringCaseThenReader() {
		// The library paths are compared ignoring case, and the known reader text must also occur
		// in the inserted reader name; a null path or a CCIDCard does not match.
		HIDCard known = new HIDCard("Token", "lib.dll", "C:\\Windows\\System32\\lib.dll");
		assertTrue(known.isEqual(new HIDCard("USB Token 1", "lib.dll", "c:\\windows\\system32\\LIB.DLL")));
		assertFalse(known.isEqual(new HIDCard("USB Token 1", "lib.dll", "C:\\other\\lib.dll")));
		assertFalse(known.isEqual(new HIDCard("Reader 1", "lib.dll", "C:\\Windows\\System32\\lib.dll")));
		assertFalse(known.isEqual(new HIDCard("USB Token 1", "lib.dll", null)));
		assertFalse(known.isEqual(inserted("USB Token 1", "3B8F8001")));
	}

	@Test
	void hexStringRejectsOddOrForeignDigitsAndHexifies() {
		// An odd digit count and a non-hex digit both throw NumberFormatException; hexify writes
		// uppercase digits with no separators.
		assertThrows(NumberFormatException.class, () -> HexString.parseHexString("3B8"));
		assertThrows(NumberFormatException.class, () -> HexString.parseHexString("3G"));
		assertEquals("3B8F00", HexString.hexify(new byte[] {0x3B, (byte) 0x8F, 0x00}));
	}

	/**
	 * ObjectOutputStream calls writeExternal here; reading back in internalize needs a public
	 * no-argument constructor.
	 */
	private static byte[] externalize(Externalizable object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	private static Object internalize(byte[] bytes) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		}
	}

	@Test
	void infoAndMechanismInfoSurviveExternalization() throws Exception {
		Info info = new Info(new Version((byte) 2, (byte) 20), 1, "Software token", new Version((byte) 1, (byte) 3), "Elbedex");
		byte[] written = externalize(info);
		Info read = (Info) internalize(written);
		assertEquals("Software token", read.getLibraryDescription());
		assertEquals("Elbedex", read.getManufacturerID());
		assertEquals(1, read.getFlags());
		// Writing the read object again must give identical bytes, so readExternal restores
		// exactly what writeExternal wrote, field for field.
		assertArrayEquals(written, externalize(read));

		MechanismInfo mech = (MechanismInfo) internalize(externalize(new MechanismInfo(1024, 4096, 0x800)));
		assertEquals(1024, mech.getMinKeySize());
		assertEquals(4096, mech.getMaxKeySize());
		assertEquals(0x800, mech.getFlags());
	}

	@Test
	void infoWithoutDescriptionOrManufacturerIsExternalized() throws Exception {
		// A default Info has no description or manufacturer; after the round trip they come back
		// as empty strings, not null.
		Info read = (Info) internalize(externalize(new Info()));
		assertEquals("", read.getLibraryDescription());
		assertEquals("", read.getManufacturerID());
	}
}
