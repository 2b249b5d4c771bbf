package com.calnolio.sarah.server.config.server;

public class ServerConfig {
}
