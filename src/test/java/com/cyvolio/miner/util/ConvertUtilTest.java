package com.cyvolio.miner.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConvertUtilTest {

    @Test
    public void speedTakesTheUnitItReachesAndTruncates() {
        assertArrayEquals(new String[] { "0", "B/s" }, ConvertUtil.convertSpeedMinerRules(0));
        assertArrayEquals(new String[] { "1023", "B/s" }, ConvertUtil.convertSpeedMinerRules(1023));
        assertArrayEquals(new String[] { "1", "KB/s" }, ConvertUtil.convertSpeedMinerRules(1024));
        assertArrayEquals(new String[] { "1", "KB/s" }, ConvertUtil.convertSpeedMinerRules(2047));
        assertArrayEquals(new String[] { "1023", "KB/s" }, ConvertUtil.convertSpeedMinerRules(1048575));
        assertArrayEquals(new String[] { "1.00", "MB/s" }, ConvertUtil.convertSpeedMinerRules(1048576));
        assertArrayEquals(new String[] { "1.50", "MB/s" }, ConvertUtil.convertSpeedMinerRules(1572864));
        assertArrayEquals(new String[] { "1.99", "MB/s" }, ConvertUtil.convertSpeedMinerRules(2097151));
        assertArrayEquals(new String[] { "100.00", "MB/s" }, ConvertUtil.convertSpeedMinerRules(104857600));
        assertArrayEquals(new String[] { "2047.99", "MB/s" },
                ConvertUtil.convertSpeedMinerRules(Integer.MAX_VALUE));
    }

    @Test
    public void ipReadsTheHighByteFirst() {
        assertEquals("192.168.1.1", ConvertUtil.longToIP(3232235777L));
        assertEquals("0.0.0.0", ConvertUtil.longToIP(0));
        assertEquals("255.255.255.255", ConvertUtil.longToIP(4294967295L));
    }

    @Test
    public void fileSizeKeepsTheGivenDecimals() {
        assertEquals("1023 B", ConvertUtil.convertFileSize(1023, 2));
        assertEquals("1.00 KB", ConvertUtil.convertFileSize(1024, 2));
        assertEquals("1.5 KB", ConvertUtil.convertFileSize(1536, 1));
        assertEquals("1024.00 KB", ConvertUtil.convertFileSize(1048575, 2));
        assertEquals("953.67 MB", ConvertUtil.convertFileSize(1000000000L, 2));
        assertEquals("1.50 GB", ConvertUtil.convertFileSize(1610612736L, 2));
        assertEquals("2048 TB", ConvertUtil.convertFileSize(2251799813685248L, 0));
    }
}
