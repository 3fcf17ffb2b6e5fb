/*
 * Plain holder that UserOAuthTask fills from the token, expires and message fields of the reply.
 */
package com.cyvolio.common.member;

/**
 * 授权结果：令牌、有效期（秒）和服务器附带的信息。
 */
public class XLOAuthInfo {
	public String oau_token;
	public long oau_expires;
	public String oau_message;
}
