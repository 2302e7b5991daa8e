/*
 * Checks how ThriftExtUtils moves between generated classes: from Client to its Iface, from Iface
 * to the enclosing service class, and from the service to its Processor. It returns null for
 * classes outside a generated service, such as String, Runnable or EchoException.
 */
package com.ximalaya.thrift.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ximalaya.thrift.example.Echo;
import com.ximalaya.thrift.example.EchoException;

import org.junit.Test;

public class ThriftExtUtilsTest {

	@Test
	public void findsTheClassesOfAGeneratedService() {
		assertEquals(Echo.Iface.class, ThriftExtUtils.getIfaceClass(Echo.Client.class));
		assertEquals(Echo.class, ThriftExtUtils.getServiceClass(Echo.Iface.class));
		assertEquals(Echo.Processor.class, ThriftExtUtils.getProcessorClass(Echo.class));
		assertNull(ThriftExtUtils.getIfaceClass(String.class));
		assertNull(ThriftExtUtils.getServiceClass(Runnable.class));
		assertNull(ThriftExtUtils.getProcessorClass(EchoException.class));
	}

}
