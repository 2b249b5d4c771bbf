package com.calnolio.lisa.jdbc;

public interface JDBCConnection {
}
