package com.talrinor.aks.security.api;

import com.talrinor.aks.security.api.model.AlgEnum;
import com.talrinor.aks.security.api.model.DigestAlgEnum;
import com.talrinor.aks.security.api.model.ModeEnum;
import com.talrinor.aks.security.api.model.PaddingEnum;

import java.util.List;

/**
 * Crypto operations that take raw key bytes and Base64 certificates. In AksClientServiceImpl the
 * two-argument encrypt and decrypt take the key first, while the six-argument forms take the data
 * first. p1_sign returns raw signature bytes, and p1_verify takes them raw. p7_verify and
 * verifyEnvelop split the verifier's result on '|' and return one list element per field.
 * signEnvelop envelopes an attached P7, so verifyEnvelop needs no source data. decryptEnvelop
 * returns the plaintext Base64-encoded.
 */
public interface AksClientService {
	
	/**
	 * 对称加密数据
	 * @param key 密钥
	 * @param data 待加密数据
	 * @return 密文结果字节数组
	 * @throws Exception
	 */
	public byte[] encrypt(byte[] key, byte[] data) throws Exception;
	
	/**
	 * 对称加密数据，输出base64编码字符串
	 * @param key 密钥
	 * @param srcData 待加密数据
	 * @return 密文结果Base64编码字符串
	 * @throws Exception
	 */
	public String encryptString(byte[] key, byte[] srcData) throws Exception;
	
	/**
	 * 对称解密数据
	 * @param key 密钥
	 * @param envData 待解密数据
	 * @return 明文结果字节数组
	 * @throws Exception
	 */
	public byte[] decrypt(byte[] key, byte[] envData) throws Exception;

	/**
	 * 使用对称密钥加密数据，支持指定算法、工作模式、填充方式、初始向量
	 * @param data 待加密数据
	 * @param key 密钥
	 * @param algEnum 加密算法
	 * @param modeEnum 加密工作模式
	 * @param paddingEnum 填充方式
	 * @param iv 加密初始向量
	 * @return 密文结果字节数组
	 */
	public byte[] encrypt(byte[] data, byte[] key, AlgEnum algEnum, ModeEnum modeEnum, PaddingEnum paddingEnum, byte[] iv) throws Exception;
	
	/**
	 * 使用对称密钥解密数据，支持指定算法、工作模式、填充方式、初始向量
	 * @param data 待解密数据
	 * @param key 密钥
	 * @param algEnum 加密算法
	 * @param modeEnum 加密工作模式
	 * @param paddingEnum 填充方式
	 * @param iv 加密初始向量
	 * @return 明文结果字节数组
	 * @throws Exception
	 */
	public byte[] decrypt(byte[] data, byte[] key, AlgEnum algEnum, ModeEnum modeEnum, PaddingEnum paddingEnum, byte[] iv) throws Exception;
	
	/**
	 * 使用证书公钥对数据进行加密
	 * @param certB64 证书
	 * @param srcData 待加密数据
	 * @return 密文结果字节数组
	 * @throws Exception
	 */
	public byte[] public_cert_encrypt(String certB64, byte[] srcData) throws Exception;
	
	/**
	 * 使用公钥对数据进行加密
	 * @param publicKeyB64  Base64编码的公钥字符串
	 * @param srcData 待加密数据
	 * @return 密文结果字节数组
	 * @throws Exception
	 */
	public byte[] public_encrypt(String publicKeyB64, byte[] srcData) throws Exception;
	
	/**
	 * 使用私钥解密数据
	 * @param privateKeyBytes 私钥
	 * @param envData 待解密数据
	 * @param isSM 是否国密算法
	 * @return 明文结果字节数组
	 * @throws Exception
	 */
	public byte[] private_decrypt(byte[] privateKeyBytes ,byte[] envData,boolean isSM)throws Exception;


	/**
	 * 私钥对数据签名
	 * @param privateKey 私钥
	 * @param srcData 待签名数据
	 * @param isSM 是否国密算法
	 * @return 签名结果字节数组
	 * @throws Exception
	 */
	public byte[] p1_sign(byte[] privateKey,byte[] srcData,boolean isSM) throws Exception;

	/**
	 * 使用证书公钥验签
	 * @param certB64  证书
	 * @param srcData 待验签数据
	 * @param p1Data 签名结果
	 * @return 验签结果
	 */
	public boolean p1_verify(String certB64, byte[] srcData, byte[] p1Data) throws Exception;
		
	/**
	 * P7签名
	 * @param privateKey 私钥
	 * @param certB64  证书
	 * @param attachFlag 是否带原文,true 表示 带原文,false 表示不带原文
	 * @param srcData 待签名数据
	 * @return P7签名结果，Base64字符串。如果是合离P7，原文和签名以“|”分隔。
	 */
	public String p7_sign(byte[] privateKey, String certB64, boolean attachFlag, byte[] srcData) throws Exception;
	
	/**
	 * P7验签
	 * @param attachFlag 是否带原文,true 表示 带原文,false 表示不带原文
	 * @param signedData P7签名结果
	 * @param srcData 原文数据,为空表示签名原文在P7中
	 * @return 验签结果及签名证书信息。证书序列号和认证串，以“|”分隔。例如：certInfoStr=1|test|MIIBKgIBAKBzMGwCAQA
	 * @throws Exception
	 */
	public List<String> p7_verify(boolean attachFlag, String signedData, byte[] srcData) throws Exception;
	
	/**
	 * 信封加密
	 * @param  certBase64  证书
	 * @param srcData 待加密的数据内容
	 * @return 密文
	 * @throws Exception
	 */
	public String encryptEnvelop(String certBase64, byte[] srcData) throws Exception;

	/**
	 * 解信封
	 * @param privateKey 私钥
	 * @param envelopB64 密文
	 * @return 明文
	 * @throws Exception
	 */
	public String decryptEnvelop(byte[] privateKey, String envelopB64) throws Exception;

	/**
	 * 签名封装
	 * @param signCert 签名私钥证书，base64格式
	 * @param password 签名私钥密码
	 * @param envelopCert 加密公钥证书，base64格式
	 * @param srcData 原文数据
	 * @return 密文
	 */
	public String signEnvelop(String signCert, String password, String envelopCert, byte[] srcData) throws Exception;

	/**
	 * 解封验签
	 * @param privateKey 私钥
	 * @param envelopData 密文
	 * @return 验签结果，以“|”分隔
	 */
	public List<String> verifyEnvelop(byte[] privateKey,String envelopData) throws Exception;

	/**
	 * 消息摘要
	 * @param digestAlg 摘要算法
	 * @param srcData 原文数据
	 * @return 16进制字符串
	 */
	public String digest(DigestAlgEnum digestAlg, byte[] srcData) throws Exception;
	
}
