/*
 * Commons-pool pool of ThriftConnection proxies, whose object factory is the
 * ThriftGenericClientFactory that creates them. getClient borrows a connection. returnClient puts
 * a connection back to idle only while it is still marked borrowed. returnBrokenClient clears that
 * mark and invalidates the connection, so the pool hands it to the factory to destroy instead of
 * keeping it.
 */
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

	/**
	 * Only a borrowed connection is taken back, so a connection already returned or destroyed
	 * never goes back to the idle list.
	 */
	public void returnClient(ThriftConnection<T> client) throws Exception {
		if (client.isBorrowed()) {
			returnObject(client);
		}
	}

	/**
	 * Discards a borrowed connection; once destroyed it is no longer borrowed.
	 */
	public void returnBrokenClient(ThriftConnection<T> client) {
		if (!client.isBorrowed()) {
			return;
		}
		// The flag is cleared before invalidating, so a second call, or a later returnClient on
		// the same connection, skips it even if invalidateObject throws.
		client.setBorrowed(false);
		try {
			invalidateObject(client);
		} catch (Exception e) {
			// The checked pool failure is rethrown unchecked with code CONNECTION_ERROR, so
			// callers see the same kind as a transport failure.
			throw new ThriftClientException(e.getMessage(), e, ThriftClientException.CONNECTION_ERROR);
		}
	}

}
