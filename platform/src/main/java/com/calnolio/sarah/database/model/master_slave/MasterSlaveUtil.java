package com.calnolio.sarah.database.model.master_slave;

public class MasterSlaveUtil {
}
