/*
 * Time-stamp client that passes the service URL and both credential strings straight to iText's
 * Bouncy Castle TSA client, adding nothing else.
 */
package com.talrinor.aks.pdf.util;

import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

/**
 * RFC 3161时间戳客户端，appId和appSecret作为访问时间戳服务的凭据
 */
public class TSAClientImpl extends TSAClientBouncyCastle {

	public TSAClientImpl(String url, String appId, String appSecret) {
		super(url, appId, appSecret);
	}
}
