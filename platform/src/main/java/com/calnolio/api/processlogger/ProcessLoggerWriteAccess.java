package com.calnolio.api.processlogger;

public class ProcessLoggerWriteAccess {
}
