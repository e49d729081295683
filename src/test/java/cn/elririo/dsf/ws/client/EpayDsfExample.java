/*
 * Builds request XML from "account:amount" strings, numbering each tran from 1 and filling the
 * header from the static config. From main it calls the service named by the first argument and
 * prints respCode, the header and each tran.
 */
package cn.elririo.dsf.ws.client;

import java.util.Arrays;
import java.util.Map;

/**
 * 
 * <p>
 * 调用示例(需先启动 stubs/ 下的服务替身)<br>
 * 参数：接口服务名称 明细1 明细2 ...，明细格式为 账号:金额
 * </p>
 *
 */
public class EpayDsfExample implements EpayDsfReqAdapter {
	
	private String[] items;
	
	public EpayDsfExample(String... items) {
		this.items = items;
	}
	
	public String toEpayDsfReqXml() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><header>");
		xml.append("<terminalNo>").append(EpayDsfAPIConfig.terminalNo).append("</terminalNo>");
		xml.append("<merchantNo>").append(EpayDsfAPIConfig.merchantNo).append("</merchantNo>");
		// The sign element is left empty here. The signing tests show its content is ignored when
		// the signature is computed.
		xml.append("<seqNo>").append(EpayDsfAPI.getSeqNo()).append("</seqNo><sign/></header><dataBody><trans>");
		for (int i = 0; i < items.length; i++) {
			// "6222000011112222:100.00" splits into the account and "100.00". An item without a
			// colon throws ArrayIndexOutOfBoundsException at item[1], and values are appended
			// without XML escaping.
			String[] item = items[i].split(":");
			xml.append("<tran><sn>").append(i + 1).append("</sn><accNo>").append(item[0])
					.append("</accNo><amount>").append(item[1]).append("</amount></tran>");
		}
		return xml.append("</trans></dataBody></root>").toString();
	}
	
	public static void main(String[] args) {
		EpayDsfAPIConfig.loadConfig();
		// The first argument is the service name and the rest are items. With no arguments args[0]
		// throws, and with only one the request has an empty trans element.
		String resp = new EpayDsfAPI().callEpayDsf(args[0], new EpayDsfExample(Arrays.copyOfRange(args, 1, args.length)));
		System.out.println("respCode: " + EpayDsfAPI.parseXmlRespCode(resp));
		System.out.println("header: " + EpayDsfAPI.parseXmlHeader(resp));
		for (Map<String, String> tran : EpayDsfAPI.parseXmlBodyDetail(resp)) {
			System.out.println("tran: " + tran);
		}
	}
}
