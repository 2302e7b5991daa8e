/*
 * Supplies connections that double as the service's Iface proxy, and names the generated client
 * class they wrap.
 */
package com.ximalaya.thrift.client;

/**
 * 连接工厂接口，每次调用提供一个连接
 */
public interface ThriftConnectionFactory<T> {

	/**
	 * The returned connection is also the proxy of the service's Iface. Give it back with close().
	 */
	public ThriftConnection<T> getConnection() throws Exception;

	public Class<T> getClientClass();

}
