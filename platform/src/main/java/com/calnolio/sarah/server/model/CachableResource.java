package com.calnolio.sarah.server.model;

public interface CachableResource {
}
