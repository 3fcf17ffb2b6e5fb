/*
 * Plain holder that UserOAuthGetListTask fills from the id and name of each entry in the reply's
 * scopes array.
 */
package com.cyvolio.common.member;

/**
 * 第三方应用可申请的一项授权范围。
 */
public class XLUserScope {
	public int scope_id;
	public String scope_name;
}
