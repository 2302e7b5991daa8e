/*
 * Thrift client exception whose four constructors each pass the PROTOCAL_ERROR code up, along with
 * any given message or cause.
 */
package com.ximalaya.thrift.client.exception;

public class ThriftProtocalException extends ThriftClientException{
	/**
	 * Without a message or cause, only the error code reaches ThriftClientException.
	 */
	public ThriftProtocalException() {
		super(ThriftClientException.PROTOCAL_ERROR);
	}
	public ThriftProtocalException(String message) {
		super(message, ThriftClientException.PROTOCAL_ERROR);
	}
	public ThriftProtocalException(Throwable cause) {
		super(cause, ThriftClientException.PROTOCAL_ERROR);
	}
	public ThriftProtocalException(String message, Throwable cause) {
		super(message, cause, ThriftClientException.PROTOCAL_ERROR);
	}
	
}
