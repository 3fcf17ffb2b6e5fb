/*
 * Plain holder that user_get_high_speed_capacity fills from the reply's total and used fields.
 */
package com.cyvolio.common.member;

/**
 * 高速通道流量（字节）。
 */
public class xl_hspeed_capacity {
	public long total_capacity;
	public long used_capacity;
}
