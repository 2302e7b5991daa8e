/*
 * Holds a transport, an optional pool and the proxy that is built around this object. close and
 * destroy hand the proxy back to the pool rather than this object, because the pool stores the
 * proxies that makeObject returns. Without a pool, both close the transport directly. setProxy
 * must run before close, destroy or getClient, or they pass on or return null.
 */
package com.ximalaya.thrift.client;

import com.ximalaya.thrift.client.exception.ThriftClientException;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * 连接接口的实现类，实际提供客户端服务。
 * 由{@link ThriftGenericClientFactory}创建，close()/destroy()将连接归还对象池，
 * isBorrowed用来标识当前连接是否已被借出。
 * 
 */
public class ThriftConnectionImpl<T> implements ThriftConnection<T> {

	private ThriftGenericClientPool<T> pool;
	private boolean isBorrowed;
	private TTransport transport;
	/**
	 * This is the object that callers and the pool actually hold; getClient returns it, so calls
	 * go through the error-handling proxy.
	 */
	private volatile T proxy;

	public ThriftConnectionImpl(TTransport transport, ThriftGenericClientPool<T> thriftGenericClientPool) {
		this.pool = thriftGenericClientPool;
		this.transport = transport;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void close() {
		if (pool != null) {
			try {
				// If returning fails, the catch below retries as broken, so the pool gets the
				// object back either way.
				pool.returnClient((ThriftConnection<T>) this.proxy);
			} catch (Exception ex) {
				// 归还失败时，作为损坏连接归还
				pool.returnBrokenClient((ThriftConnection<T>) this.proxy);
			}
		}
		if (pool == null) {
			// 对于非连接池连接，主动关闭
			if (transport != null) {
				transport.close();
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void destroy() {
		if (pool != null) {
			// 通过ObjectPool归还该实例
			try {
				// destroy always reports the connection as broken, and it drops any failure while
				// doing so.
				pool.returnBrokenClient((ThriftConnection<T>) this.proxy);
			} catch (Exception e) {
			}
		}
		if (pool == null) {
			// 对于非连接池连接，主动关闭
			if (transport != null) {
				try {
					transport.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	@Override
	public void setBorrowed(boolean isBorrowed) {
		this.isBorrowed = isBorrowed;
	}

	@Override
	public boolean isBorrowed() {
		return isBorrowed;
	}

	public void setClientPool(ThriftGenericClientPool<T> thriftGenericClientPool) {
		this.pool = thriftGenericClientPool;
	}

	public TTransport getTransport() {
		return transport;
	}

	public void setTransport(TTransport transport) {
		this.transport = transport;
	}

	public ThriftGenericClientPool<T> getClientPool() {
		return pool;
	}

	public boolean isOpen() {
		return transport.isOpen();
	}

	@Override
	public void open() {
		try {
			transport.open();
		} catch (TTransportException e) {
			// The transport failure is rethrown unchecked, tagged CONNECTION_ERROR.
			throw new ThriftClientException(e.getMessage(), e, ThriftClientException.CONNECTION_ERROR);
		}
	}

	public void setProxy(T proxy) {
		this.proxy = proxy;
	}

	@Override
	public T getClient() {
		return proxy;
	}

}
