package com.ge.dspmicro.databus.api.config;

/**
 * ConfigDescriptor describes the configuration entity. It is delivered to listeners
 * subscribed for a configuration item.
 *
 */
public class ConfigDescriptor {
}
