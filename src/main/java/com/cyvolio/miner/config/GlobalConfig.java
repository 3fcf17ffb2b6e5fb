package com.cyvolio.miner.config;

/**
 * Holds a private singleton instance and no settings.
 */
public class GlobalConfig {

    // instance
    static private GlobalConfig instanceConfig = new GlobalConfig();

}
