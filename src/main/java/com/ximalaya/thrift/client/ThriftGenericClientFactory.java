/*
 * Builds client connections: a socket, optionally framed, a protocol chosen by protocolType, and a
 * generated client constructed reflectively around that protocol. Each client is wrapped in a
 * ThriftConnectionImpl and in a proxy from ThriftServiceInvocationHandler that implements both
 * Iface and ThriftConnection. As a commons-pool factory, its makeObject, destroyObject,
 * validateObject, activateObject and passivateObject let the pool create, check and retire those
 * proxies. The eight-argument constructor creates a pool wired back to this factory. Configured
 * only through setters, the factory has no pool, so getConnection opens a fresh connection on each
 * call and closing it closes the transport.
 */
package com.ximalaya.thrift.client;

import com.ximalaya.thrift.ProtocolType;

import java.lang.reflect.Constructor;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

/**
 * client实际工厂类，兼容动态客户端生产，与支持连接池的工厂
 * 
 */
public class ThriftGenericClientFactory<T> extends BasePoolableObjectFactory implements ThriftConnectionFactory<T> {

	public static final String DEFAULT_HOST = "127.0.0.1";
	public static final int DEFAULT_PORT = 9090;
	public static final ProtocolType DEFAULT_PROTOCAL_TYPE = ProtocolType.compact;
	public static final boolean DEFAULT_FRAMED = true;
	/**
	 * This is passed to TSocket as its timeout; Java sockets treat 0 as waiting without limit.
	 */
	public static final int DEFAULT_SOTIMEOUT = 0;
	private Class<T> clientClass;
	/**
	 * Null means the proxy derives Iface from the client class; only the pooled constructor sets
	 * it.
	 */
	private Class<?> ifaceClass;
	private boolean framed = DEFAULT_FRAMED;
	private ProtocolType protocolType = DEFAULT_PROTOCAL_TYPE;
	private String host = DEFAULT_HOST;
	private int port = DEFAULT_PORT;
	private int soTimeout = DEFAULT_SOTIMEOUT;
	// 由带参构造方法创建的连接池，产生的连接归还到该池
	private ThriftGenericClientPool<T> thriftGenericClientPool;

	public ThriftGenericClientFactory() {
	}

	/**
	 * lib方式使用该对象，请调用该构造方法创建连接池
	 */
	public ThriftGenericClientFactory(String host, int port, int soTimeout, Class<T> clientClass, Class<?> ifaceClass,
			boolean framed, ProtocolType protocolType, ThriftClientPoolConfig clientPoolConfig) {
		this.host = host;
		this.port = port;
		this.framed = framed;
		this.protocolType = protocolType;
		this.clientClass = clientClass;
		this.soTimeout = soTimeout;
		// Passing this lets the pool call back into makeObject and the lifecycle methods below.
		thriftGenericClientPool = new ThriftGenericClientPool<T>(this, clientPoolConfig);
		this.ifaceClass = ifaceClass;
	}

	/* setter && getter */
	public Class<T> getClientClass() {
		return clientClass;
	}

	public void setClientClass(Class<T> clientClass) {
		this.clientClass = clientClass;
	}

	public boolean isFramedTransport() {
		return framed;
	}

	public void setFramedTransport(boolean framedTransport) {
		this.framed = framedTransport;
	}

	public String getProtocolType() {
		return protocolType.name();
	}

	public void setProtocolType(String protocolType) {
		// valueOf matches exactly and is case-sensitive: "compact" works, "COMPACT" throws
		// IllegalArgumentException, and null throws NullPointerException.
		this.protocolType = ProtocolType.valueOf(protocolType);
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getSoTimeout() {
		return soTimeout;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	/* factory method */

	protected TTransport createTransport(String host, int port, int timeout) throws Exception {
		TTransport transport = null;
		if (framed) {
			// Framing prefixes each message with its length, and the server must use the same
			// setting.
			transport = new TFramedTransport(new TSocket(host, port, timeout));
		} else {
			transport = new TSocket(host, port, timeout);
		}
		return transport;
	}

	protected T createClient(Class<T> clientClass, TTransport transport) throws Exception {
		// This needs a public constructor taking a TProtocol, as generated Thrift Client classes
		// have; otherwise it throws NoSuchMethodException.
		Constructor<T> ctor = clientClass.getConstructor(TProtocol.class);
		return ctor.newInstance(createProtocol(transport));
	}

	protected TProtocol createProtocol(TTransport transport) {
		TProtocol protocol = null;
		switch (protocolType) {
		case binary:
			protocol = new TBinaryProtocol(transport);
			break;
		case compact:
			protocol = new TCompactProtocol(transport);
			break;
		case json:
			protocol = new TJSONProtocol(transport);
			break;
		default:
			// With the three current constants this branch is reached only if a constant is added
			// without a case.
			throw new IllegalArgumentException(new StringBuilder("Unknow protocol type ").append(protocolType.name())
					.toString());
		}
		return protocol;
	}

	/*
	 * ObjectPool stuff
	 * 
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Object makeObject() throws Exception {
		// The objects are built in order: transport, client, wrapper, proxy, then open. The
		// wrapper needs the proxy before it is handed out, so close can return it.
		TTransport transport = createTransport(host, port, soTimeout);
		T client = createClient(clientClass, transport);
		ThriftConnectionImpl<T> connection = new ThriftConnectionImpl<T>(transport, thriftGenericClientPool);
		Object proxy = ThriftServiceInvocationHandler.createProxy(client, connection, ifaceClass);
		connection.setProxy((T) proxy);
		// If opening fails, a ThriftClientException is thrown and nothing reaches the pool or the
		// caller.
		connection.open();
		// The proxy is returned, not the wrapper, so the instanceof ThriftConnection checks below
		// and the cast in getConnection both hold.
		return proxy;
	}

	@Override
	public void destroyObject(Object obj) throws Exception {
		if (obj instanceof ThriftConnection) {
			@SuppressWarnings("unchecked")
			ThriftConnection<T> connection = (ThriftConnection<T>) obj;
			if (connection.isOpen()) {
				// The transport is closed directly, because connection.close() would route to the
				// wrapper and hand the object back to the pool again.
				connection.getTransport().close();
			}
		}
	}

	@Override
	public boolean validateObject(Object obj) {
		if (obj instanceof ThriftConnection) {
			// Validity means only that the transport is open; no request is sent to the server.
			return ((ThriftConnection<?>) obj).isOpen();
		}
		return false;
	}

	@Override
	public void activateObject(Object obj) throws Exception {
		if (obj instanceof ThriftConnection) {
			@SuppressWarnings("unchecked")
			ThriftConnection<T> wrapper = (ThriftConnection<T>) obj;
			// The borrowed flag is set on activation and cleared on passivation, so it mirrors
			// whether the pool has lent the object out.
			wrapper.setBorrowed(true);
		}
	}

	@Override
	public void passivateObject(Object obj) throws Exception {
		if (obj instanceof ThriftConnection) {
			@SuppressWarnings("unchecked")
			ThriftConnection<T> wrapper = (ThriftConnection<T>) obj;
			wrapper.setBorrowed(false);
		}
	}

	/**
	 * Borrows from the pool of the pooled constructor. Without a pool every call makes a new,
	 * opened connection.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ThriftConnection<T> getConnection() throws Exception {
		// In the pooled case, getClient's result comes from makeObject via the pool.
		if (thriftGenericClientPool != null) {
			return thriftGenericClientPool.getClient();
		}
		return (ThriftConnection<T>) makeObject();
	}

	public ThriftGenericClientPool<T> getThriftGenericClientPool() {
		return thriftGenericClientPool;
	}

}
