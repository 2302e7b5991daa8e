/*
 * A Spring factory that produces one proxy implementing the service's generated Iface interface.
 * Each call on that proxy borrows a connection from the configured connection factory and forwards
 * the call to that connection's client. It passes on the client's own exception and closes the
 * connection afterwards. setClientFactory must run before getObject, because it fills in both the
 * interface array and the class loader that the proxy is built from.
 */
package com.ximalaya.thrift.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.springframework.beans.factory.FactoryBean;

/**
 * 用来生产thriftClient代理
 * 
 */
public class ThriftClientFactoryBean<T> implements FactoryBean<T> {

	private ThriftConnectionFactory<T> clientFactory;
	private Class<?>[] iface;
	private ClassLoader cl;

	@Override
	@SuppressWarnings("unchecked")
	public T getObject() throws Exception {
		return (T) Proxy.newProxyInstance(cl, iface, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				@SuppressWarnings("resource")
				ThriftConnection<T> connection = clientFactory.getConnection();
				try {
					// The client is itself the Iface proxy that makeObject builds, so the call
					// then passes through ThriftServiceInvocationHandler's error sorting.
					return method.invoke(connection.getClient(), args);
				} catch (InvocationTargetException e) {
					// the caller gets what the client threw, such as a ThriftClientException
					throw e.getCause();
				} finally {
					// This runs on success and failure alike, so each call gives its connection
					// back to the pool, or closes the transport when there is no pool.
					connection.close();
				}
			}
		});
	}

	@Override
	public Class<?> getObjectType() {
		if (iface == null) {
			return null;
		}
		// setClientFactory only ever stores a single-element array.
		return iface[0];
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	public void setClientFactory(ThriftConnectionFactory<T> clientFactory) {
		this.clientFactory = clientFactory;
		Class<T> clientClass = clientFactory.getClientClass();
		// Generated Thrift clients are nested inside the service's outer class, so Iface is looked
		// up among that outer class's nested classes.
		Class<?> mainClass = clientClass.getDeclaringClass();
		for (Class<?> declaredClass : mainClass.getDeclaredClasses()) {
			if (declaredClass.getSimpleName().equals("Iface")) {
				this.iface = new Class[] { declaredClass };
				this.cl = declaredClass.getClassLoader();
				return;
			}
		}
		// This is reached when no nested class has the simple name Iface; iface then stays unset.
		throw new IllegalStateException(new StringBuilder("cannot find Iface in:").append(mainClass).toString());
	}

}
