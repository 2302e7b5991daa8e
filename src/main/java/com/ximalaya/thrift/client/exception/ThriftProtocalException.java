package com.ximalaya.thrift.client.exception;

/**
 * Every constructor tags the error with PROTOCAL_ERROR, so callers can pick out protocol failures
 * by code.
 */
public class ThriftProtocalException extends ThriftClientException{
	public ThriftProtocalException() {
		super(ThriftClientException.PROTOCAL_ERROR);
	}
	public ThriftProtocalException(String messgae) {
		super(messgae, ThriftClientException.PROTOCAL_ERROR);
	}
	public ThriftProtocalException(Throwable casue) {
		super(casue, ThriftClientException.PROTOCAL_ERROR);
	}
	public ThriftProtocalException(String messgae, Throwable casue) {
		super(messgae, casue, ThriftClientException.PROTOCAL_ERROR);
	}
	
}
