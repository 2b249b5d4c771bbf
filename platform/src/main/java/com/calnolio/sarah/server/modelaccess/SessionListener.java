package com.calnolio.sarah.server.modelaccess;

public interface SessionListener {
}
