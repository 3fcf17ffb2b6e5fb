/*
 * Plain holder that user_get_lixian_capacity fills from the reply's total and used fields.
 */
package com.cyvolio.common.member;

/**
 * 离线下载空间（字节）。
 */
public class xl_lixian_capacity {
	public long total_capacity;
	public long used_capacity;
}
