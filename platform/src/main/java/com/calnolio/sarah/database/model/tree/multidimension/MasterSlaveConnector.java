package com.calnolio.sarah.database.model.tree.multidimension;

public class MasterSlaveConnector {
}
