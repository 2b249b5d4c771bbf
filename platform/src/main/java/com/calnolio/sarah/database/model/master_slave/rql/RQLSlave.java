package com.calnolio.sarah.database.model.master_slave.rql;

public class RQLSlave {
}
