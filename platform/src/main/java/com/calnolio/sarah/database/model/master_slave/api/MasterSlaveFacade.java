package com.calnolio.sarah.database.model.master_slave.api;

public class MasterSlaveFacade {
}
