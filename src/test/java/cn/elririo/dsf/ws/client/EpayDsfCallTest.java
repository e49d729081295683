/*
 * Integration tests that start the service stub as a separate JVM, wait until its port accepts
 * connections, send real requests through EpayDsfAPI and check the parsed replies. The port comes
 * from serviceEPR, so the configuration must be loaded before polling starts. The stub answers
 * with the request XML plus a respCode, which is why request values can be asserted in the
 * response. The process is destroyed after all tests have run.
 */
package cn.elririo.dsf.ws.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 通过 stubs/ 下的服务替身调用接口
 */
public class EpayDsfCallTest {
	
	private static Process stub;
	
	@BeforeClass
	public static void startStub() throws Exception {
		EpayDsfAPIConfig.loadConfig();
		// Runs the running JDK's own java launcher in source-file mode on a relative path, so the
		// tests must run from the project root.
		stub = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"stubs/EpayDsfServiceStub.java").inheritIO().start();
		int port = URI.create(EpayDsfAPIConfig.serviceEPR).getPort();
		// Polls up to 150 times at 200 ms intervals, about 30 seconds, before failing the class
		// setup.
		for (int i = 0; i < 150; i++) {
			// A successful connect only proves the stub is listening, and the socket closes at
			// once.
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
		throw new IllegalStateException("stub did not start");
	}
	
	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}
	
	@Test
	public void callsServiceWithSignedRequest() {
		String resp = new EpayDsfAPI().callEpayDsf("payBatch", new EpayDsfExample("6222000011112222:100.00", "6222000033334444:25.50"));
		assertEquals("0000", EpayDsfAPI.parseXmlRespCode(resp));
		assertEquals(EpayDsfAPIConfig.terminalNo, EpayDsfAPI.parseXmlHeader(resp).get("terminalNo"));
		List<Map<String, String>> trans = EpayDsfAPI.parseXmlBodyDetail(resp);
		assertEquals(2, trans.size());
		// The stub returns the request body unchanged, so the second item's account number appears
		// at index 1.
		assertEquals("6222000033334444", trans.get(1).get("accNo"));
	}
	
	@Test
	public void wrongKeyIsRefused() {
		try {
			// With a key the stub does not use, the signatures differ and the stub sets a code
			// other than "0000". The finally block restores the shipped key.
			EpayDsfAPIConfig.setTerminalKey("FEDCBA98765432100123456789ABCDEF");
			String resp = new EpayDsfAPI().callEpayDsf("payBatch", new EpayDsfExample("6222000011112222:100.00"));
			assertNotEquals("0000", EpayDsfAPI.parseXmlRespCode(resp));
		} finally {
			EpayDsfAPIConfig.loadConfig();
		}
	}
}
