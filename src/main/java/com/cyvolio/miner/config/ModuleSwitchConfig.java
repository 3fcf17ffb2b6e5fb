/*
 * Holds no fields or methods, so it carries no configuration.
 */
package com.cyvolio.miner.config;

public class ModuleSwitchConfig {

}
