/*
 * Holds the DSF client settings as static fields read from a classpath properties file and shared
 * with EpayDsfAPI for the endpoint, namespace, timeout and signing key. configVersion counts
 * loads: it starts at -1, and each successful loadConfig or setTerminalKey call adds one.
 */
package cn.elririo.dsf.ws.client;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 
 * <p>
 * elririo 银企代收付 接口配置<br>
 * </p>
 *
 */
public class EpayDsfAPIConfig {
	/**
	 * 记录器
	 */
	private static Logger logger = Logger.getLogger(EpayDsfAPIConfig.class);
	
	/**
	 * 命名空间URI
	 */
	public static String nameSpaceURI;
	
	/**
	 * 服务地址
	 */
	protected static String serviceEPR;
	
	/** 服务调用超时时间(毫秒) */
	public static int timeout;
	
	/**
	 * 终端号
	 */
	public static String terminalNo;	
	
	/**
	 * 终端密钥
	 */
	protected static String terminalKey;
	
	/**
	 * 商户号
	 */
	public static String merchantNo;	
		
	/**
	 * 配置文件路径
	 */
	protected static String confFile = "META-INF/EpayDsfConfig.properties";
	
	/**
	 * 签名附加值
	 */
	protected static final String	SIGN_KEY	= "SIGN_KEY_PLACEHOLDER";
	
	/**
	 * 配置文件加载次数控制(负数为未初始化成功，初始化后加1)
	 */
	public static int configVersion = -1;
	
	/**
	 * 
	 *<p>
	 * 加载配置文件
	 *</p>
	 * @return
	 */
	public static boolean loadConfig(){
		InputStream is = null;
		Properties p = null;
		try {
			// 获取资源
			is = EpayDsfAPIConfig.class.getClassLoader()
					.getResourceAsStream(confFile);
			// 加载资源
			if (null == is) {
				throw new Exception("The config file [" + confFile
						+ "] not found!");
			}

			p = new Properties();
			p.load(is);
			nameSpaceURI = p.getProperty("nameSpaceURI");
			serviceEPR = p.getProperty("serviceEPR");
			// A missing or non-numeric timeout throws NumberFormatException, which is caught
			// below: loadConfig returns false, configVersion stays -1, and fields already assigned
			// keep their new values.
			timeout = Integer.parseInt(p.getProperty("timeout"));
			terminalNo = p.getProperty("terminalNo");
			terminalKey = p.getProperty("terminalKey");
			merchantNo = p.getProperty("merchantNo");
			
			configVersion++;
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			return false;
		}finally{
			if(is!=null){
				try{
					is.close();
				}catch (Exception e) {
				}
			}
		}
		logger.info("加载Epaylinks银企互联客户端配置成功!");
		return true;
		
	}

	/**
	 * @param terminalKey the terminalKey to set
	 */
	public static void setTerminalKey(String terminalKey) {
		// Loading first means a later lazy load cannot overwrite the key set here. If that load
		// fails, the count still goes from -1 to 0, so callEpayDsf will not try loading again.
		if(configVersion == -1){
			loadConfig();
		}
		EpayDsfAPIConfig.terminalKey = terminalKey;
		configVersion++;
	}
	
}
