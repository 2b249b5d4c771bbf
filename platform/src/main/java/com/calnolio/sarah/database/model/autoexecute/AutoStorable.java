package com.calnolio.sarah.database.model.autoexecute;

public interface AutoStorable<T> {
}
