/*
 * A dynamic proxy that joins a generated Iface with ThriftConnection. Calls whose method name
 * belongs to ThriftConnection go to the connection wrapper, and everything else goes to the real
 * Thrift client. Client failures are sorted into three kinds. A transport error destroys the
 * connection and becomes ThriftConnectionException, a protocol error becomes
 * ThriftProtocalException, and any other error becomes ThriftApplicationException. Because routing
 * goes by name alone, the constructor rejects any Iface whose method names clash with the
 * connection's.
 */
package com.ximalaya.thrift.client;

import com.nali.lang.CollectionUtils;
import com.ximalaya.thrift.client.exception.ThriftApplicationException;
import com.ximalaya.thrift.client.exception.ThriftConnectionException;
import com.ximalaya.thrift.client.exception.ThriftProtocalException;
import com.ximalaya.thrift.util.ThriftExtUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;

import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy that handles the method invocation on the real thrift client.
 * <p>
 * If a transport exception happens, this will destroy the connection
 * automatically.
 * <p>
 * The API methods defined by the {@link ThriftConnection} interface won't be
 * redirected to the thrift client.
 * 
 */
public class ThriftServiceInvocationHandler<T> implements InvocationHandler {

	private T client;
	private ThriftConnection<T> thriftConnection;
	/**
	 * This set is filled once at class load with the names of ThriftConnection's public methods,
	 * such as open, close, destroy and getClient.
	 */
	private static Set<String> connectionMethodSet;

	private static Logger logger = LoggerFactory.getLogger(ThriftServiceInvocationHandler.class);

	static {
		Method[] methods = ThriftConnection.class.getMethods();
		connectionMethodSet = CollectionUtils.newHashSet(methods.length);
		for (Method method : methods) {
			connectionMethodSet.add(method.getName());
		}
	}

	/**
	 * The loader is taken from the thread context first, then from this class's loader, and
	 * finally from the system loader.
	 */
	private static ClassLoader getCurrentClassLoader() {
		ClassLoader cl = null;
		try {
			cl = Thread.currentThread().getContextClassLoader();
		} catch (Throwable ex) {

		}
		if (cl == null) {
			// No thread context class loader -> use class loader of this class.
			cl = ThriftServiceInvocationHandler.class.getClassLoader();
			if (cl == null) {
				// getClassLoader() returning null indicates the bootstrap
				// ClassLoader
				cl = ClassLoader.getSystemClassLoader();
			}
		}
		return cl;
	}

	/**
	 * 会产生一个动态代理，该方法产生一个可以自动处理与服务器连接数据，并进行异常处理的一个client
	 */
	public static <T> Object createProxy(T client, ThriftConnection<T> thriftConnection, Class<?> ifaceClass) {
		ifaceClass = checkAndGetIfaceClass(client, ifaceClass);
		// Both interfaces must be visible from the chosen loader; otherwise Proxy.newProxyInstance
		// throws IllegalArgumentException.
		return Proxy.newProxyInstance(
				getCurrentClassLoader(),
				new Class[] { ifaceClass, ThriftConnection.class },
				new ThriftServiceInvocationHandler<T>(client, thriftConnection, ifaceClass));

	}

	private static <T> Class<?> checkAndGetIfaceClass(T client, Class<?> ifaceClass) {
		if (ifaceClass == null) {
			return getIfaceClass(client);
		} else {
			// Proxy accepts only interfaces, so a configured class is rejected here before it
			// reaches Proxy.
			if (!ifaceClass.isInterface()) {
				throw new IllegalArgumentException(new StringBuilder("Your configured iface class: ")
						.append(ifaceClass).append(" is not an interface").toString());
			}
			return ifaceClass;
		}
	}

	/**
	 * 根据继承关系找到产生client类实例的实现Iface接口
	 */
	private static <T> Class<?> getIfaceClass(T client) {
		Class<?> ifaceClass = ThriftExtUtils.getIfaceClass(client.getClass());
		// If no Iface can be found from the client's class hierarchy, creation fails rather than
		// building a proxy without the service interface.
		if (ifaceClass == null) {
			throw new IllegalArgumentException(new StringBuilder("Can't find Iface interface from the client: ")
					.append(client.getClass()).append(", please check the version of thrift").toString());
		}
		return ifaceClass;
	}

	/**
	 * 检测方法名是否冲突
	 * 
	 * @param client
	 * @param ifaceClass
	 */
	private void checkServiceClient(T client, Class<?> ifaceClass) {
		// check client and Connection just only the user's methods
		for (Method method : ifaceClass.getMethods()) {
			// For example, an Iface method named close would be taken over by the connection
			// routing in invoke, so it is refused when the proxy is created.
			if (connectionMethodSet.contains(method.getName())) {
				throw new IllegalArgumentException(new StringBuilder("Client method: ").append(method.getName())
						.append(" need to rename because the method is already used by ").append(" thrift connection！")
						.toString());
			}
		}
	}

	private ThriftServiceInvocationHandler(T client, ThriftConnection<T> connection, Class<?> ifaceClass) {
		this.client = client;
		this.thriftConnection = connection;
		// The check runs for each new proxy, so a clashing interface makes makeObject fail at
		// once.
		checkServiceClient(client, ifaceClass);
	}

	/**
	 * 方法调用代理，实际是Client自己的方法，调用产生的异常进行分类处理
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// The match is by name only, so any method with a connection method's name goes to the
		// wrapper, whatever its parameters.
		if (connectionMethodSet.contains(method.getName())) {
			try {
				// The cause is unwrapped, so callers see ThriftClientException from open rather
				// than InvocationTargetException.
				return method.invoke(thriftConnection, args);
			} catch (InvocationTargetException ex) {
				// the caller gets what the connection threw, such as a ThriftClientException
				throw ex.getCause();
			}
		}
		try {
			// Object methods such as toString and hashCode are not in the set, so they also reach
			// the client here.
			return method.invoke(client, args);
		} catch (InvocationTargetException ex) {
			// Log the exception
			Throwable t = ex.getCause();
			if (t instanceof TTransportException) {
				// Transport failures are logged at info level, and all other failures at error
				// level.
				logger.info(ex.getMessage(), ex);
				// The connection is destroyed before the exception is thrown, so a pool gets it
				// back as broken instead of lending out a dead socket again.
				thriftConnection.destroy();
				throw new ThriftConnectionException(t.getMessage(), t);
			} else {
				logger.error(ex.getMessage(), ex);
				if (t instanceof TProtocolException) {
					throw new ThriftProtocalException(t.getMessage(), t);
				} else {
					// Anything else, including exceptions that the service itself declares, is
					// wrapped as an application error with the original as its cause.
					throw new ThriftApplicationException(t.getMessage(), t);
				}
			}
		}
	}

}
