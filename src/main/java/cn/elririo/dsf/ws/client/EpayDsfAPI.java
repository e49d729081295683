/*
 * Sends signed XML requests to the DSF web service over Axis2 RPC and turns its XML replies into
 * string maps. callEpayDsf loads EpayDsfAPIConfig if needed and computes an MD5 signature over the
 * request with its sign element removed and a key suffix appended. It writes that signature into
 * the sign element and passes the XML to callWs, which makes one blocking call and returns the
 * reply text. The parse methods share parseText, which refuses DOCTYPE declarations, and read the
 * children of header, dataBody or dataBody/trans/tran into maps keyed by element name. Signing and
 * DES encryption both read the shared static terminalKey from the config class.
 */
package cn.elririo.dsf.ws.client;

import cn.elririo.dsf.ws.client.utils.HexStr;
import cn.elririo.dsf.ws.client.utils.SecurityHelper;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.rpc.client.RPCServiceClient;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 
 * <p>
 * elririo 银企 代收付请求接口<br>
 * </p>
 *
 */
public class EpayDsfAPI {
	/**
	 * 记录器
	 */
	private static Logger logger = Logger.getLogger(EpayDsfAPI.class);
	
	public  static  SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	
	/**
	 * 
	 *<p>
	 * 调用接口服务
	 * </p>
	 * @param operation 接口服务名称
	 * @param params 接口服务参数
	 * @return
	 */
	public static String callWs(String operation , Object[] params ){
		// Stays empty if the call throws AxisFault, so callers get an empty string rather than
		// null after a transport or service fault.
		String resp = "";
		RPCServiceClient serviceClient = null;
		try{
			// params[0] is logged, so params must hold at least one element; callEpayDsf always
			// passes exactly the request XML.
			logger.info("[Call "+operation+"]请求xml:" + params[0]);
			serviceClient = new RPCServiceClient();
			Options options = serviceClient.getOptions();

			// The endpoint and namespace come from static config, and this method does not load it
			// itself, so loadConfig must already have run, as callEpayDsf ensures.
			EndpointReference targetEPR = new EndpointReference(EpayDsfAPIConfig.serviceEPR);

			options.setTo(targetEPR);

			// Declares the expected return type so invokeBlocking turns the single reply element
			// into a String, which index 0 then picks out.
			Class[] classes = new Class[] { String.class };
			QName opQName = new QName(EpayDsfAPIConfig.nameSpaceURI, operation);
			// 设置服务调用超时时间(单位毫秒)
			options.setTimeOutInMilliSeconds(EpayDsfAPIConfig.timeout);
			resp = (String) serviceClient.invokeBlocking(opQName, params, classes)[0];
			logger.info("[Call "+operation+"]响应xml:" + resp);
		}catch (AxisFault e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}finally{
			// 释放连接及客户端的配置上下文
			if(serviceClient != null){
				// Runs on success and failure alike, releasing the transport connection and then
				// the client's configuration context; an AxisFault here is only logged and leaves
				// resp unchanged.
				try{
					serviceClient.cleanupTransport();
					serviceClient.cleanup();
				}catch (AxisFault e) {
					logger.error(e.getMessage(),e);
				}
			}
		}
		return resp;
	}
	
	/**
	 * 
	 *<p>
	 * 调用接口方法Fn
	 * </p>
	 * @param operation
	 * @param xml 
	 * @return
	 */
	public  String callEpayDsf(String operation,String xml){
		String respXml = null;
		
		// -1 means no load has succeeded yet, so a failed load is tried again on the next call.
		if(EpayDsfAPIConfig.configVersion == -1){
			EpayDsfAPIConfig.loadConfig();
		}
		// 签名
		String sign = caculateSign(xml);
		xml = xml.replaceAll("<sign>[0-9a-zA-Z]*</sign>|<sign\\s*/>","<sign>" + sign +"</sign>");
		
		// 发送服务器
		try {
			// Exceptions from the call or from parsing the reply are printed and not rethrown;
			// respXml is returned either way, possibly empty.
			respXml = EpayDsfAPI.callWs(operation,new Object[] {xml});
			// 响应码
			EpayDsfAPI.parseXmlRespCode(respXml);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return respXml;
	}
	
	/**
	 * 
	 *<p>
	 * 调用接口
	 *</p>
	 * @param operation 服务名称
	 * @param req 请求实体适配器
	 * @return 响应xml
	 */
	public  String callEpayDsf(String operation,EpayDsfReqAdapter req){
		// The adapter only supplies the XML; signing and sending are shared with the string
		// overload.
		return callEpayDsf(operation,req.toEpayDsfReqXml());
	}
	
	/**
	 * 
	 *<p>
	 * 生成序列号(精度毫秒，加随机后缀三位)
	 *</p>
	 * @return
	 */
	public static String getSeqNo() {
		SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmssSSS");
		// The suffix is 0 to 999 with no zero padding. For example, a random value of 0.042 gives
		// 42, so the 13-digit timestamp becomes a 15-character result; lengths range from 14 to
		// 16.
		return sdf.format(new Date()) + (int) (Math.random() * 1000);
	}
	
	/**
	 * 
	 *<p>
	 * 把xml请求中的sign删除并在尾部加上签名秘钥
	 *</p>
	 * @param xml
	 * @return
	 */
	public static String toStringWithoutSign(String xml) {
		// Null input yields an empty string with no key appended, so the signature becomes the MD5
		// of zero bytes.
		if(xml == null)return "";
		//把<sign>123</sign> 或 <sign/> 全部用空字符串替换掉           注意：正则表达式语法
		return xml.replaceAll("<sign>[0-9a-zA-Z]*</sign>|<sign\\s*/>","") + "SIGN_KEY_PLACEHOLDER" + EpayDsfAPIConfig.terminalKey;
	}
	
	/**
	 * 
	 *<p>
	 * 签名（UTF-8编码再MD5）
	 *</p>
	 * @param xml
	 * @return
	 */
	public static String caculateSign(String xml) {
		String data = toStringWithoutSign(xml);
		try {
			return SecurityHelper.getMd5Hex(data.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			//never happen
			return "00000000";
		}
	}
	
	/**
	 * 
	 *<p>
	 * 使用DES加密hex字符串
	 *</p>
	 * @param hexData
	 * @return
	 */
	public static String desEncrypt (String hexData) {
		// The first 16 hex characters of terminalKey, i.e. 8 bytes, form the DES key, so
		// terminalKey must have at least 16 characters or substring throws; the data is decoded
		// from hex before encryption and encoded back after.
		byte[] encryptBytes = SecurityHelper.encryptDES(HexStr.hexToBuffer(hexData), HexStr.hexToBuffer(EpayDsfAPIConfig.terminalKey.substring(0, 16)));
		return HexStr.bufferToHex(encryptBytes);
	}
	
	/**
	 * 解析xml文本，不允许DOCTYPE声明(防止外部实体注入)
	 */
	private static Document parseText(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException e) {
			// Rethrowing as DocumentException lets the callers' existing catch blocks handle a
			// parser that rejects the feature.
			throw new DocumentException(e.getMessage(), e);
		}
		return reader.read(new StringReader(xml));
	}
	
	public static Map<String,String> parseXmlHeader(String xml){
		Map<String,String> m = new HashMap<String,String>();
		try {
			Document doc = parseText(xml);
			Element root = doc.getRootElement();
			// Only DocumentException is caught, so XML without a header element makes element
			// return null and throws NullPointerException to the caller; repeated child names keep
			// the last text.
			List<Element> list = root.element("header").elements();// 获取下一级的元素
			for (Element e : list) {
				m.put(e.getName(), e.getTextTrim());
			}
			return m;
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return m;
	}
	
	public static String parseXmlRespCode(String xml){
		Map<String,String> m = parseXmlResp(xml);
		// parseXmlResp returns null when the reply cannot be parsed, and this passes that null on.
		return m == null ? null : m.get("respCode");
	}
	
	public static Map<String,String> parseXmlBody(String xml){
		Map<String,String> m = new HashMap<String,String>();
		try {
			Document doc = parseText(xml);
			Element root = doc.getRootElement();
			List<Element> list = root.element("dataBody").elements();// 获取下一级的元素
			for (Element e : list) {
				
				m.put(e.getName(), e.getTextTrim());
			}
			return m;
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return m;
	}
	
	/**
	 * 
	 *<p>
	 *  查询批量或批量明细返回xml解析成list<map>
	 *</p>
	 * @param xml
	 * @return
	 */
	
	public static List<Map<String,String>> parseXmlBodyDetail(String xml){
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		try {
			Document doc = parseText(xml);
			Element root = doc.getRootElement();
			// A missing trans gives an empty list, while a missing dataBody throws
			// NullPointerException to the caller.
			Element trans = root.element("dataBody").element("trans");// 获取下一级的元素
			if(trans == null){
				return list;
			}
			// Only children named tran are taken; each becomes one map of its child elements,
			// added in document order.
			List<Element> tranList = trans.elements("tran");
			Map<String,String> m = null;
			for(Element tran : tranList){
				List<Element> l = tran.elements();
				m = new HashMap<String,String>();
				for (Element e : l) {
					m.put(e.getName(), e.getTextTrim());
				}
				list.add(m);
			}
			return list;
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public static Map<String,String> parseXmlResp(String xml){
		Map<String,String> m = new HashMap<String,String>();
		try {
			Document doc = parseText(xml);
			Element root = doc.getRootElement();
			List<Element> listHeader = root.element("header").elements();// 获取下一级的元素
			for (Element e : listHeader) {
				m.put(e.getName(), e.getTextTrim());
			}
			// Body fields are put after header fields, so a name present in both keeps the
			// dataBody value.
			List<Element> listBody = root.element("dataBody").elements();// 获取下一级的元素
			for (Element e : listBody) {
				m.put(e.getName(), e.getTextTrim());
			}
			return m;
		} catch (DocumentException e) {
			logger.error(e.getMessage(),e);
		}
		// Unlike the other parsers, a parse failure here returns null instead of an empty map.
		return null;
	}
	
}
