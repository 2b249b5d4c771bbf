package com.calnolio.lisa.jdbc;

public class JDBCConnectionContainer {
}
