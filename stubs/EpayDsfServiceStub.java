/*
 * 代收付服务替身(stand-in)：本机上代替银行的代收付 web service，仅供示例与测试使用。
 * 只用 JDK，启动：java stubs/EpayDsfServiceStub.java (在项目根目录下)
 * 监听 src/main/resources/META-INF/EpayDsfConfig.properties 中 serviceEPR 的本机端口，
 * 校验请求的 sign，并按请求的 header 与 dataBody 生成响应。
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class EpayDsfServiceStub {
	
	/** 签名附加值(与客户端相同) */
	private static final String SIGN_KEY = "SIGN_KEY_PLACEHOLDER";
	
	private static String terminalKey;
	
	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		try (InputStream is = new FileInputStream("src/main/resources/META-INF/EpayDsfConfig.properties")) {
			p.load(is);
		}
		terminalKey = p.getProperty("terminalKey");
		URI epr = URI.create(p.getProperty("serviceEPR"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", epr.getPort()), 0);
		server.createContext(epr.getPath(), EpayDsfServiceStub::handle);
		server.start();
		System.out.println("EpayDsfServiceStub listening on " + epr);
	}
	
	private static void handle(HttpExchange ex) {
		try {
			Document soap = parse(new InputSource(ex.getRequestBody()));
			Element body = firstChild(soap.getDocumentElement(), "Body");
			Element op = firstChild(body, null);
			String reqXml = firstChild(op, null).getTextContent();
			
			Document resp = parse(new InputSource(new StringReader(reqXml)));
			Element header = firstChild(resp.getDocumentElement(), "header");
			Element respCode = resp.createElement("respCode");
			respCode.setTextContent(signOk(reqXml, header) ? "0000" : "9001");
			header.appendChild(respCode);
			
			// SOAP 1.1 响应：<opResponse><return>响应xml</return></opResponse>
			Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			String env = soap.getDocumentElement().getNamespaceURI();
			Element envelope = out.createElementNS(env, "soapenv:Envelope");
			Element outBody = out.createElementNS(env, "soapenv:Body");
			Element outOp = out.createElementNS(op.getNamespaceURI(), "ns:" + op.getLocalName() + "Response");
			Element ret = out.createElementNS(op.getNamespaceURI(), "ns:return");
			ret.setTextContent(toXml(resp));
			out.appendChild(envelope).appendChild(outBody).appendChild(outOp).appendChild(ret);
			
			byte[] bytes = toXml(out).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			ex.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}
	
	/** MD5(去掉sign的请求xml + 签名附加值 + 终端密钥)，不区分大小写比较 */
	private static boolean signOk(String reqXml, Element header) throws Exception {
		Element sign = firstChild(header, "sign");
		String data = reqXml.replaceAll("<sign>[0-9a-zA-Z]*</sign>|<sign\\s*/>", "") + SIGN_KEY + terminalKey;
		byte[] md5 = MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : md5) {
			hex.append(String.format("%02x", b));
		}
		return sign != null && hex.toString().equalsIgnoreCase(sign.getTextContent().trim());
	}
	
	private static Document parse(InputSource in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(in);
	}
	
	/** 第一个(名为localName的)子元素 */
	private static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}
	
	private static String toXml(Document doc) throws Exception {
		StringWriter w = new StringWriter();
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.transform(new DOMSource(doc), new StreamResult(w));
		return w.toString();
	}
}
