package com.ximalaya.thrift.client;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * 连接池配置，即commons-pool的GenericObjectPool配置
 */
public class ThriftClientPoolConfig extends GenericObjectPool.Config {

}
