package com.calnolio.sarah.database.model.autoexecute;

public interface AutoTaskable {
}
