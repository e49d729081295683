/*
 * Unit tests for the client's static helpers, run against the shipped configuration. They cover
 * signing, DES with the terminal key, response parsing, refusal of a doctype and the sequence
 * number format. Every test first reloads the configuration. Tests that change the terminal key
 * restore it in a finally block, because the settings are static and shared by all tests.
 */
package cn.elririo.dsf.ws.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class EpayDsfAPITest {
	
	/**
	 * Canned response with header fields, one body field and two tran entries, parsed by
	 * parsesResponse.
	 */
	private static final String RESP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>"
			+ "<header><terminalNo>T0000001</terminalNo><respCode>0000</respCode></header>"
			+ "<dataBody><batchNo>B01</batchNo><trans>"
			+ "<tran><sn>1</sn><amount>100.00</amount></tran>"
			+ "<tran><sn>2</sn><amount>25.50</amount></tran>"
			+ "</trans></dataBody></root>";
	
	@Before
	public void load() {
		// Fails each test early when loadConfig reports that the configuration could not be read.
		assertTrue(EpayDsfAPIConfig.loadConfig());
	}
	
	@Test
	public void loadsShippedSettings() {
		assertEquals("T0000001", EpayDsfAPIConfig.terminalNo);
		assertEquals("M000000000001", EpayDsfAPIConfig.merchantNo);
		assertEquals(30000, EpayDsfAPIConfig.timeout);
		assertTrue(EpayDsfAPIConfig.configVersion >= 0);
	}
	
	@Test
	public void signIgnoresOldSignAndFollowsBodyAndKey() {
		// The first three inputs differ only in how the sign element is written, empty or filled.
		// Equal results show its content is left out of the hash, while changing dataBody or the
		// key must change the result.
		String sign = EpayDsfAPI.caculateSign("<root><header><sign/></header><dataBody>1</dataBody></root>");
		assertTrue(sign.matches("[0-9a-fA-F]{32}"));
		assertEquals(sign, EpayDsfAPI.caculateSign("<root><header><sign></sign></header><dataBody>1</dataBody></root>"));
		assertEquals(sign, EpayDsfAPI.caculateSign("<root><header><sign>ABC</sign></header><dataBody>1</dataBody></root>"));
		assertNotEquals(sign, EpayDsfAPI.caculateSign("<root><header><sign/></header><dataBody>2</dataBody></root>"));
		try {
			// The new key is set through the static config, and the finally block restores the
			// shipped key even if the assertion fails.
			EpayDsfAPIConfig.setTerminalKey("FEDCBA98765432100123456789ABCDEF");
			assertNotEquals(sign, EpayDsfAPI.caculateSign("<root><header><sign/></header><dataBody>1</dataBody></root>"));
		} finally {
			EpayDsfAPIConfig.loadConfig();
		}
	}
	
	@Test
	public void desEncryptsWithTerminalKey() {
		// openssl enc -des-ecb -K 0123456789ABCDEF
		assertEquals("B4CC3FD9D8D95214086F9A1D74C94D4E", EpayDsfAPI.desEncrypt("1122334455667788").toUpperCase());
	}
	
	@Test
	public void parsesResponse() {
		// Header and body fields come back as flat maps, and each tran comes back as its own map
		// in document order, so index 1 is the second tran.
		assertEquals("T0000001", EpayDsfAPI.parseXmlHeader(RESP).get("terminalNo"));
		assertEquals("B01", EpayDsfAPI.parseXmlBody(RESP).get("batchNo"));
		assertEquals("B01", EpayDsfAPI.parseXmlResp(RESP).get("batchNo"));
		assertEquals("0000", EpayDsfAPI.parseXmlRespCode(RESP));
		List<Map<String, String>> trans = EpayDsfAPI.parseXmlBodyDetail(RESP);
		assertEquals(2, trans.size());
		assertEquals("25.50", trans.get(1).get("amount"));
	}
	
	@Test
	public void refusesDoctype() {
		String xml = "<?xml version=\"1.0\"?><!DOCTYPE root [<!ENTITY x \"0000\">]>"
				+ "<root><header><respCode>&x;</respCode></header><dataBody/></root>";
		// A DOCTYPE declaring an internal entity must make parsing return null, instead of
		// expanding &x; into a success code.
		assertNull(EpayDsfAPI.parseXmlResp(xml));
		assertNull(EpayDsfAPI.parseXmlRespCode(xml));
	}
	
	@Test
	public void seqNoIsTimeStampAndSuffix() {
		// Expects exactly 13 digits followed by one to three more digits.
		assertTrue(EpayDsfAPI.getSeqNo().matches("\\d{13}\\d{1,3}"));
	}
}
