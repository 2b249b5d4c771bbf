package com.calnolio.sarah.shared.communication.framework.function;

public class ServerAccessFunction<K, V> {
}
