/*
 * DNParser is expected to match keys regardless of case and spacing, skip parts that have no '=',
 * keep the last value of a repeated key, and return an empty string for absent keys.
 */
package com.elbedex.pknet;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DNParserTest {

	@Test
	void parsesKeysCaseInsensitivelyKeepingTheLastValue() {
		DNParser dn = new DNParser("cn = Mario Rossi, O=Elbedex S.p.A.,SERIALNUMBER=TINIT-RSSMRA80A01H501U, junk, CN=Rossi Mario");
		assertEquals("Rossi Mario", dn.get("CN"));
		assertEquals("Elbedex S.p.A.", dn.get("O"));
		assertEquals("TINIT-RSSMRA80A01H501U", dn.get("SERIALNUMBER"));
		assertEquals("", dn.get("OU"));
		assertEquals("", dn.get("JUNK"));
	}
}
