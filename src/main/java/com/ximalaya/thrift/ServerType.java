/*
 * Lists the Thrift server kinds, one lowercase constant for each kind.
 */
package com.ximalaya.thrift;

/**
 * thrift Server端类型
 */
public enum ServerType {

	nonblocking, hsha, threadselected, threadpool, simple

}
