package com.calnolio.sarah.server.model.util;

public interface ModelSearchHandler {
}
