/*
 * The contract for one Thrift connection: transport lifecycle, a borrowed flag that the pool
 * factory toggles, and the client that calls run through.
 */
package com.ximalaya.thrift.client;

import org.apache.thrift.transport.TTransport;

/**
 * 连接接口，实际提供客户端服务
 * 
 */
public interface ThriftConnection<T> {

	/**
	 * 是否连接开启
	 */
	public boolean isOpen();

	/**
	 * 打开连接
	 */
	public void open();

	/**
	 * 关闭连接
	 */
	public void close();

	/**
	 * 关闭连接并且销毁资源
	 */
	public void destroy();

	public TTransport getTransport();

	public boolean isBorrowed();

	public void setBorrowed(boolean b);

	public T getClient();

}
