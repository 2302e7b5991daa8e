/*
 * A subclass whose code is always CONNECTION_ERROR. The tests expect it when the server stops
 * before a call.
 */
package com.ximalaya.thrift.client.exception;

/**
 * Transport failure; the connection has been destroyed. Tagged with CONNECTION_ERROR.
 */
public class ThriftConnectionException extends ThriftClientException {
	public ThriftConnectionException(String message, Throwable cause) {
		super(message, cause, ThriftClientException.CONNECTION_ERROR);
	}

}
