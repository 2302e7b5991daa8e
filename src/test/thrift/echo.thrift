namespace java com.ximalaya.thrift.example

exception EchoException {
	1: string reason
}

service Echo {
	// Throws EchoException when msg is empty.
	string echo(1: string msg) throws (1: EchoException error)
}
