/*
 * Writes server-side api.model objects with the server's ObjectMapper and reads the JSON back into
 * the desktop's config classes with the client mapper. The objects are an agent configuration, a
 * subnet given as address text and prefix length, and a list of metric names.
 */
package com.elbenia.sflowtrend.config;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.ServerResourceMapper;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.api.model.AgentConfigInfo;
import com.elbenia.sflowtrend.discovery.SnmpParams;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueField;

/** The server's model (api.model, Jackson 3) written as JSON is read by the desktop's model (config, Jackson 2). */
class ModelCrossingTest {

	@Test
	void clientReadsWhatTheServerWrites() throws Exception {
		SFlowTrend.createLocalisation();
		com.elbenia.sflowtrend.core.Localisation.init("resources/bundles/sFlowTrend");
		var server = SFlowTrend.createObjectMapper(null, false, true);
		var client = ServerResourceMapper.createMapper(null, false);

		// The agent config carries v2c SNMP parameters with community public, so the client side
		// can be checked for both addresses, the community and the enabled flag.
		AgentConfigInfo sent = new AgentConfigInfo(NetworkAddress.parse3("192.0.2.1"), NetworkAddress.parse3("192.0.2.2"),
				false, new SnmpParams(SnmpParams.SnmpVersion.v2c, "public", null), true, false);
		AgentConfig got = client.readValue(server.writeValueAsString(sent), AgentConfig.class);
		assertEquals(sent.getAgentAddress(), got.getAgentAddress());
		assertEquals(sent.getSnmpAddress(), got.getSnmpAddress());
		assertEquals("public", got.getSnmpParams().getCommunity());
		assertTrue(got.isEnabled());

		SubnetInfo subnet = client.readValue(server.writeValueAsString(
				new com.elbenia.sflowtrend.api.model.SubnetInfo("lab", "198.51.100.0", 24)), SubnetInfo.class);
		assertEquals(NetworkAddress.parse3("198.51.100.0"), subnet.getAddress());
		assertEquals(24, subnet.getMask());

		// metric names cross both ways through the two mappers' metric (de)serializers
		String fields = server.writeValueAsString(List.of(SFlowField.agentInterface, ValueField.bytesIn));
		// The list is read back as MetricDimension and written again by the client; equal strings
		// show that a dimension field and a value field keep the same JSON names on both sides.
		assertEquals(fields, client.writeValueAsString(client.readValue(fields,
				client.getTypeFactory().constructCollectionType(List.class, com.elbenia.sflowtrend.query.MetricDimension.class))));
	}
}
