package com.calnolio.sarah.database.model.nodetype;

public interface NodeMetaInfoService {
}
