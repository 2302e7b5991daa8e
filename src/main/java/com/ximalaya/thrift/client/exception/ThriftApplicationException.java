/*
 * Carries the original failure as its cause, so callers can still inspect a service exception such
 * as EchoException.
 */
package com.ximalaya.thrift.client.exception;

/**
 * Any other failure of the call, such as an exception declared by the service. Tagged with
 * APPLICATION_ERROR.
 */
public class ThriftApplicationException extends ThriftClientException {
	public ThriftApplicationException(String message, Throwable cause) {
		super(message, cause, ThriftClientException.APPLICATION_ERROR);
	}

}
