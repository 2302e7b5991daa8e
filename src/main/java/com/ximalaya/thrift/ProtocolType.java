/*
 * Names the Thrift wire protocols that a client connection can be built with.
 */
package com.ximalaya.thrift;

/**
 * thrift兼容协议类型，参见: http://thrift.apache.org/lib/
 */
public enum ProtocolType {

	binary, compact, json

}
