/*
 * Base unchecked exception of the client. Each constructor mirrors a RuntimeException constructor
 * and adds a fixed int code, which the subclasses preset.
 */
package com.ximalaya.thrift.client.exception;

/**
 * Unchecked failure of a thrift client call. The code tells the kind of failure.
 */
public class ThriftClientException extends RuntimeException {
	/**
	 * The codes are distinct small ints. Callers compare getCode() against these constants, as the
	 * tests do.
	 */
	public static final int CONNECTION_ERROR = 1;
	public static final int PROTOCAL_ERROR = 2;
	public static final int APPLICATION_ERROR = 3;

	private final int code;

	public ThriftClientException(int code) {
		this.code = code;
	}
	public ThriftClientException(String message, int code) {
		super(message);
		this.code = code;
	}
	public ThriftClientException(Throwable cause, int code) {
		super(cause);
		this.code = code;
	}
	public ThriftClientException(String message, Throwable cause, int code) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
