/*
 * Runs a Thrift Echo service on a daemon thread and is itself the handler: echo returns its
 * argument and throws EchoException for null or empty input. The constructor binds the address and
 * starts serving, so callers can connect once it returns. stop() ends serving and joins the
 * thread. The tests build one server per case with the protocol and framing under test.
 */
package com.ximalaya.thrift.example;

import com.ximalaya.thrift.ProtocolType;
import com.ximalaya.thrift.client.ThriftClientPoolConfig;
import com.ximalaya.thrift.client.ThriftConnection;
import com.ximalaya.thrift.client.ThriftGenericClientFactory;

import java.net.InetSocketAddress;

import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.server.TNonblockingServer;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TServerSocket;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Example: starts an Echo server on loopback and calls it as a library and inside Spring.
 * The port is the system property thrift.port, by default ThriftGenericClientFactory.DEFAULT_PORT.
 */
public class EchoExample implements Echo.Iface {

	private final TServer server;
	private final Thread serving;

	/**
	 * A framed server is nonblocking and closes its connections on stop(); an unframed one is a
	 * thread pool server.
	 */
	public EchoExample(int port, TProtocolFactory protocolFactory, boolean framed) throws Exception {
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		Echo.Processor<Echo.Iface> processor = new Echo.Processor<Echo.Iface>(this);
		server = framed
				? new TNonblockingServer(new TNonblockingServer.Args(new TNonblockingServerSocket(address))
						.processor(processor).protocolFactory(protocolFactory))
				: new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(address))
						.processor(processor).protocolFactory(protocolFactory));
		// serve() blocks until stop() is called, so it runs on its own daemon thread, which cannot
		// keep the JVM alive.
		serving = new Thread(server::serve);
		serving.setDaemon(true);
		serving.start();
	}

	@Override
	public String echo(String msg) throws EchoException {
		// Null or empty input is the only failure path. The tests pass "" to provoke an
		// application error.
		if (msg == null || msg.isEmpty()) {
			throw new EchoException("empty message");
		}
		return msg;
	}

	public void stop() throws InterruptedException {
		// stop makes serve() return, and join waits for the serving thread to finish before
		// another server is started on the same port.
		server.stop();
		serving.join();
	}

	public static void main(String[] args) throws Exception {
		// Integer.getInteger falls back to DEFAULT_PORT when thrift.port is unset or not a number.
		int port = Integer.getInteger("thrift.port", ThriftGenericClientFactory.DEFAULT_PORT);
		EchoExample server = new EchoExample(port, new TCompactProtocol.Factory(), true);
		try {
			// As a library: a pooled factory hands out connections that are also the Iface.
			ThriftGenericClientFactory<Echo.Client> factory = new ThriftGenericClientFactory<Echo.Client>(
					ThriftGenericClientFactory.DEFAULT_HOST, port, ThriftGenericClientFactory.DEFAULT_SOTIMEOUT,
					Echo.Client.class, Echo.Iface.class, true, ProtocolType.compact, new ThriftClientPoolConfig());
			ThriftConnection<Echo.Client> connection = factory.getConnection();
			System.out.println("library: " + ((Echo.Iface) connection).echo("hello from the pool"));
			connection.close();
			// The library path closes its pool explicitly. The Spring context is closed by
			// try-with-resources.
			factory.getThriftGenericClientPool().close();

			// Inside Spring: the Iface bean takes a connection for every call.
			try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("echo-client.xml")) {
				System.out.println("spring: " + context.getBean(Echo.Iface.class).echo("hello from spring"));
			}
		} finally {
			// The server is stopped even when a client call throws.
			server.stop();
		}
	}

}
