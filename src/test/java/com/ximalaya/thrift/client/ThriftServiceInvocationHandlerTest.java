/*
 * Tests ThriftServiceInvocationHandler.createProxy with no Thrift server. A lambda stands in for
 * the generated client, and a ThriftConnectionImpl wraps a TSocket to a plain loopback listener.
 * One test checks that a TProtocolException becomes a ThriftProtocalException with code
 * PROTOCAL_ERROR and leaves the connection open. The other checks that createProxy rejects
 * Echo.Client, a class, and Closer, whose method has the same name as a ThriftConnection method.
 */
package com.ximalaya.thrift.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ximalaya.thrift.client.exception.ThriftClientException;
import com.ximalaya.thrift.client.exception.ThriftProtocalException;
import com.ximalaya.thrift.example.Echo;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.transport.TSocket;
import org.junit.Test;

public class ThriftServiceInvocationHandlerTest {

	/**
	 * Its method is named like a ThriftConnection method, so calls to it would never reach a server.
	 */
	interface Closer {
		void close();
	}

	@Test
	public void protocolErrorKeepsTheConnection() throws Exception {
		// The loopback listener with a backlog of 1 lets open() connect with no server logic
		// behind it.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ThriftConnectionImpl<Echo.Iface> connection = new ThriftConnectionImpl<Echo.Iface>(
					new TSocket("127.0.0.1", listener.getLocalPort()), null);
			connection.open();
			Echo.Iface client = msg -> {
				throw new TProtocolException("bad data");
			};
			Echo.Iface proxy = (Echo.Iface) ThriftServiceInvocationHandler.createProxy(client, connection,
					Echo.Iface.class);
			ThriftProtocalException e = assertThrows(ThriftProtocalException.class, () -> proxy.echo("x"));
			assertEquals(ThriftClientException.PROTOCAL_ERROR, e.getCode());
			// A protocol error leaves the transport open, so the connection stays usable.
			assertTrue(connection.isOpen());
		}
	}

	@Test
	public void unfitIfaceClassesAreRefused() {
		Echo.Iface client = msg -> msg;
		ThriftConnectionImpl<Echo.Iface> connection = new ThriftConnectionImpl<Echo.Iface>(null, null);
		assertThrows(IllegalArgumentException.class,
				() -> ThriftServiceInvocationHandler.createProxy(client, connection, Echo.Client.class));
		assertThrows(IllegalArgumentException.class,
				() -> ThriftServiceInvocationHandler.createProxy(client, connection, Closer.class));
	}

}
