package com.calnolio.sarah.shared.youniversalapps;

public class ProcessLoggerWriteAccessImplementation {
}
