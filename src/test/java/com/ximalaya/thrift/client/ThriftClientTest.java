package com.ximalaya.thrift.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ximalaya.thrift.ProtocolType;
import com.ximalaya.thrift.example.Echo;
import com.ximalaya.thrift.example.EchoExample;

import java.net.ServerSocket;

import org.apache.thrift.protocol.TCompactProtocol;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ThriftClientTest {

	private int port;
	private EchoExample server;

	@Before
	public void setUp() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("thrift.port");
		if (server != null) {
			server.stop();
		}
	}

	private ThriftGenericClientFactory<Echo.Client> pooledFactory() {
		return new ThriftGenericClientFactory<Echo.Client>("127.0.0.1", port, 0, Echo.Client.class, null, true,
				ProtocolType.compact, new ThriftClientPoolConfig());
	}

	@Test
	public void pooledConnectionCallsServiceAndIsReused() throws Exception {
		server = new EchoExample(port, new TCompactProtocol.Factory(), true);
		ThriftGenericClientFactory<Echo.Client> factory = pooledFactory();
		ThriftConnection<Echo.Client> connection = factory.getConnection();
		assertEquals("ping", ((Echo.Iface) connection).echo("ping"));
		connection.close();
		assertSame(connection, factory.getConnection());
	}

	@Test
	public void springIfaceBeanCallsServiceOnEachCall() throws Exception {
		server = new EchoExample(port, new TCompactProtocol.Factory(), true);
		System.setProperty("thrift.port", String.valueOf(port));
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("echo-client.xml")) {
			Echo.Iface echo = context.getBean(Echo.Iface.class);
			assertEquals("first", echo.echo("first"));
			assertEquals("second", echo.echo("second"));
		}
	}

}
