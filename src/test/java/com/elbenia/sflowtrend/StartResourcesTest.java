package com.elbenia.sflowtrend;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.elbenia.sflowtrend.support.MacVendor;
import com.elbenia.sflowtrend.support.ProtocolName;
import com.elbenia.sflowtrend.support.ProtocolName.ProtocolId;

/** The resources the server start reads: configuration, version, message bundle, protocol names. */
class StartResourcesTest {

	@BeforeAll
	static void start() throws Exception {
		// the start sets the home directory before Configuration2 is first read (it reads once per JVM)
		TestServer.start();
	}

	@Test
	void everySettingTheServerReadsIsDefined() throws Exception {
		for (Configuration2 c : Configuration2.values()) {
			try {
				assertNotNull(c.getString());
			} catch (IllegalArgumentException e) {
				// only the keyed groups (client.*, logging.*, samplingRate.*) have no plain value
				assertDoesNotThrow(() -> c.getKeys(), e.getMessage());
			}
		}
		assertEquals(512, Configuration2.samplingRate.getIntForKey("medium"));
		assertTrue(SFlowTrend.getRevision() > 0);
	}

	@Test
	void messagesAreFormattedFromTheServerBundle() throws Exception {
		assertEquals("10.0.0.1:6343", ServerResource.natReceiverIPv4Address.format("10.0.0.1", 6343));
		assertEquals("Bytes", ServerResource.valueUnit.formatKey(Locale.ENGLISH, "bytes"));
		// The bare valueUnit key has no message of its own; it only prefixes keyed entries such as
		// the one formatKey built above.
		assertThrows(java.util.MissingResourceException.class, () -> ServerResource.valueUnit.format());
		for (ServerResource r : ServerResource.values()) {
			// Keys ending in a dot are such prefixes; three arguments cover every message that
			// takes up to three placeholders.
			if (!r.getKey().endsWith(".")) assertNotNull(r.formatFor(Locale.ENGLISH, 1, 2, 3), r.getKey());
		}
		assertEquals(6, ProtocolName.getProtocolNumber(ProtocolId.IP, "TCP"));
		assertEquals("https", ProtocolName.getProtocolName(ProtocolId.TCP, 443));
		// The vendor lookup takes the 24-bit OUI, the first three bytes of a MAC address, as an
		// int.
		assertEquals("Cisco Systems, Inc", MacVendor.lookupVendor(0x00000C));
	}
}
