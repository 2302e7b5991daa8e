/*
 * JUnit tests of the client library against a real Echo server on loopback. setUp finds a free
 * port by opening and closing an ephemeral ServerSocket. Each test then starts an EchoExample on
 * that port and drives a ThriftGenericClientFactory, built either pooled through its constructor
 * or unpooled through setters. tearDown stops whatever server the field last holds and clears
 * thrift.port, which one test sets. The cases cover connection reuse, destruction after a
 * transport failure, retention after application errors, connection errors with no server,
 * protocol and framing choices, and refusal of a client class that has no Iface.
 */
package com.ximalaya.thrift.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ximalaya.thrift.ProtocolType;
import com.ximalaya.thrift.client.exception.ThriftApplicationException;
import com.ximalaya.thrift.client.exception.ThriftClientException;
import com.ximalaya.thrift.client.exception.ThriftConnectionException;
import com.ximalaya.thrift.example.Echo;
import com.ximalaya.thrift.example.EchoException;
import com.ximalaya.thrift.example.EchoExample;

import java.net.ServerSocket;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ThriftClientTest {

	private int port;
	private EchoExample server;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS choose a free port. The socket is closed at once so that EchoExample
		// can bind the same number.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("thrift.port");
		// The field is null when a test starts no server, or when echoOnce has already stopped and
		// cleared it.
		if (server != null) {
			server.stop();
		}
	}

	private ThriftGenericClientFactory<Echo.Client> pooledFactory() {
		// Every test using this factory starts a framed compact server to match. The pool config
		// makes getConnection borrow from a pool.
		return new ThriftGenericClientFactory<Echo.Client>("127.0.0.1", port,
				ThriftGenericClientFactory.DEFAULT_SOTIMEOUT, Echo.Client.class, null, true, ProtocolType.compact,
				new ThriftClientPoolConfig());
	}

	@Test
	public void pooledConnectionCallsServiceAndIsReused() throws Exception {
		server = new EchoExample(port, new TCompactProtocol.Factory(), true);
		ThriftGenericClientFactory<Echo.Client> factory = pooledFactory();
		ThriftConnection<Echo.Client> connection = factory.getConnection();
		// The connection object itself is cast to the Iface, and the call goes through it to the
		// server.
		assertEquals("ping", ((Echo.Iface) connection).echo("ping"));
		// close() returns the connection to the pool, so the next getConnection hands back the
		// same idle instance.
		connection.close();
		assertSame(connection, factory.getConnection());
	}

	@Test
	public void springIfaceBeanCallsServiceOnEachCall() throws Exception {
		server = new EchoExample(port, new TCompactProtocol.Factory(), true);
		System.setProperty("thrift.port", String.valueOf(port));
		// thrift.port is set before the context is built from echo-client.xml on the classpath.
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("echo-client.xml")) {
			Echo.Iface echo = context.getBean(Echo.Iface.class);
			assertEquals("first", echo.echo("first"));
			assertEquals("second", echo.echo("second"));
			// An empty message makes EchoExample throw EchoException, which reaches the caller as
			// ThriftApplicationException.
			assertThrows(ThriftApplicationException.class, () -> echo.echo(""));
		}
	}

	@Test
	public void transportFailureDestroysPooledConnection() throws Exception {
		server = new EchoExample(port, new TCompactProtocol.Factory(), true);
		ThriftGenericClientFactory<Echo.Client> factory = pooledFactory();
		ThriftConnection<Echo.Client> connection = factory.getConnection();
		// Stopping the nonblocking server closes its connections, so the connection already
		// borrowed fails on its next call.
		server.stop();
		ThriftConnectionException e = assertThrows(ThriftConnectionException.class,
				() -> ((Echo.Iface) connection).echo("lost"));
		assertEquals(ThriftClientException.CONNECTION_ERROR, e.getCode());
		// Both counts stay zero after close(), which shows that the failed connection was
		// destroyed rather than put back to idle.
		connection.close();
		assertEquals(0, factory.getThriftGenericClientPool().getNumActive());
		assertEquals(0, factory.getThriftGenericClientPool().getNumIdle());

		// With the pool now empty, a new server on the same port gets a freshly created
		// connection.
		server = new EchoExample(port, new TCompactProtocol.Factory(), true);
		ThriftConnection<Echo.Client> next = factory.getConnection();
		assertNotSame(connection, next);
		assertEquals("back", ((Echo.Iface) next).echo("back"));
	}

	@Test
	public void applicationErrorKeepsPooledConnection() throws Exception {
		server = new EchoExample(port, new TCompactProtocol.Factory(), true);
		ThriftGenericClientFactory<Echo.Client> factory = pooledFactory();
		ThriftConnection<Echo.Client> connection = factory.getConnection();
		// The connection is marked borrowed while the caller holds it, and close() clears the
		// mark.
		assertTrue(connection.isBorrowed());
		ThriftApplicationException e = assertThrows(ThriftApplicationException.class,
				() -> ((Echo.Iface) connection).echo(""));
		assertTrue(e.getCause() instanceof EchoException);
		connection.close();
		assertFalse(connection.isBorrowed());
		// An application error leaves the connection usable, so it goes back to idle and is handed
		// out again.
		assertSame(connection, factory.getConnection());
	}

	@Test
	public void noServerGivesConnectionError() throws Exception {
		// Nothing listens on the fresh port, so getConnection fails with code CONNECTION_ERROR.
		ThriftClientException e = assertThrows(ThriftClientException.class, () -> pooledFactory().getConnection());
		assertEquals(ThriftClientException.CONNECTION_ERROR, e.getCode());
		// reopening a closed connection once its server is gone
		ThriftGenericClientFactory<Echo.Client> factory = new ThriftGenericClientFactory<Echo.Client>();
		factory.setPort(port);
		factory.setClientClass(Echo.Client.class);
		ThriftConnection<Echo.Client> connection;
		// A bare listening socket is enough for open() to connect, because the OS completes the
		// TCP handshake from its backlog. The socket is closed when the block ends.
		try (ServerSocket listener = new ServerSocket(port)) {
			connection = factory.getConnection();
		}
		connection.close();
		// Once the listener is closed, reopening the connection fails with a
		// ThriftClientException.
		assertThrows(ThriftClientException.class, connection::open);
	}

	@Test
	public void protocolAndFramingFollowTheSetters() throws Exception {
		// Each protocol is paired with a server of the same protocol. Compact is checked unframed,
		// which exercises the TThreadPoolServer path.
		assertEquals("binary", echoOnce("binary", new TBinaryProtocol.Factory(), true));
		assertEquals("json", echoOnce("json", new TJSONProtocol.Factory(), true));
		assertEquals("compact", echoOnce("compact", new TCompactProtocol.Factory(), false));
		// Protocol names are matched by case, so "Compact" is rejected with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> new ThriftGenericClientFactory<Echo.Client>().setProtocolType("Compact"));
	}

	// A no-pool factory set through its setters calls a server of that protocol and framing once.
	private String echoOnce(String protocolType, TProtocolFactory protocolFactory, boolean framed) throws Exception {
		server = new EchoExample(port, protocolFactory, framed);
		ThriftGenericClientFactory<Echo.Client> factory = new ThriftGenericClientFactory<Echo.Client>();
		factory.setPort(port);
		factory.setClientClass(Echo.Client.class);
		factory.setProtocolType(protocolType);
		factory.setFramedTransport(framed);
		ThriftConnection<Echo.Client> connection = factory.getConnection();
		try {
			return ((Echo.Iface) connection).echo(protocolType);
		} finally {
			// finally stops the server and nulls the field, so the next echoOnce can bind the same
			// port and tearDown does not stop the server twice.
			connection.close();
			server.stop();
			server = null;
		}
	}

	/**
	 * Nested in a class that holds no Iface.
	 */
	public static class NoIfaceClient {
	}

	@Test
	public void clientClassOutsideAServiceIsRefused() {
		// NoIfaceClient is nested in ThriftClientTest, which declares no Iface, so the factory
		// bean refuses a factory for it with IllegalStateException.
		ThriftGenericClientFactory<NoIfaceClient> factory = new ThriftGenericClientFactory<NoIfaceClient>();
		factory.setClientClass(NoIfaceClient.class);
		assertThrows(IllegalStateException.class,
				() -> new ThriftClientFactoryBean<NoIfaceClient>().setClientFactory(factory));
	}

}
