/*
 * Checks that addresses parse into the IPv4 or IPv6 type and that masking keeps only the prefix
 * bits. It also checks that addresses and UUIDs, null ones included, come back unchanged from one
 * shared binary stream read in write order.
 */
package com.elbenia.sflowtrend.address;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.elbenia.sflowtrend.support.UuidCodec;

/** Address parsing, masking and the binary form the stored records rest on. */
class NetworkAddressTest {

	@Test
	void parsesMasksAndRoundTripsAddresses() throws Exception {
		NetworkAddress v4 = NetworkAddress.parse3("10.1.2.3");
		assertInstanceOf(IPv4Address.class, v4);
		assertEquals(NetworkAddress.parse3("10.1.2.0"), v4.mask(24));
		NetworkAddress v6 = NetworkAddress.parse3("2001:db8::1");
		assertInstanceOf(Ipv6Address.class, v6);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		NetworkAddress.writeAddress(v4, out);
		NetworkAddress.writeAddress(v6, out);
		NetworkAddress.writeAddress(null, out);
		UUID uuid = UUID.randomUUID();
		UuidCodec.writeUuid(out, uuid);
		UuidCodec.writeUuid(out, null);

		// Reads must follow the write order exactly; the final hasRemaining check shows each
		// reader consumed all the bytes its writer produced, nulls included.
		ByteBuffer in = ByteBuffer.wrap(bytes.toByteArray());
		assertEquals(v4, NetworkAddress.readFrom(in));
		assertEquals(v6, NetworkAddress.readFrom(in));
		assertNull(NetworkAddress.readFrom(in));
		assertEquals(uuid, UuidCodec.readUuid(in));
		assertNull(UuidCodec.readUuid(in));
		assertFalse(in.hasRemaining());
	}
}
