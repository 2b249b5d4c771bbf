package com.calnolio.sarah.database.model.nodetype;

public class DefaultNodeMetaInfo {
}
