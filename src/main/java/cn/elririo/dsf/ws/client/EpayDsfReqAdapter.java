/*
 * Lets request objects supply their own XML for EpayDsfAPI to sign and send.
 */
package cn.elririo.dsf.ws.client;

/**
 * 
 * <p>
 * 请求实体适配接口<br>
 * </p>
 *
 */
public interface EpayDsfReqAdapter {
	public String toEpayDsfReqXml();
}
