package com.ximalaya.thrift.client;

import com.ximalaya.thrift.client.exception.ThriftClientException;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * 连接池，保存由{@link ThriftGenericClientFactory}创建的连接（代理对象）
 */
public class ThriftGenericClientPool<T> extends GenericObjectPool {

	public ThriftGenericClientPool(ThriftGenericClientFactory<T> factory, ThriftClientPoolConfig config) {
		super(factory, config);
	}

	@SuppressWarnings("unchecked")
	public ThriftConnection<T> getClient() throws Exception {
		return (ThriftConnection<T>) borrowObject();
	}

	public void returnClient(ThriftConnection<T> client) throws Exception {
		returnObject(client);
	}

	public void returnBrokenClient(ThriftConnection<T> client) {
		try {
			invalidateObject(client);
		} catch (Exception e) {
			throw new ThriftClientException(e.getMessage(), e, ThriftClientException.CONNECTION_ERROR);
		}
	}

}
