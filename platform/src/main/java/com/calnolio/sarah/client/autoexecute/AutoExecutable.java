package com.calnolio.sarah.client.autoexecute;

public interface AutoExecutable<T> {
}
