package com.calnolio.sarah.server.memory;

public class TransientCacheManager {
}
