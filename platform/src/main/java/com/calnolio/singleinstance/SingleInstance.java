package com.calnolio.singleinstance;

public interface SingleInstance {
}
