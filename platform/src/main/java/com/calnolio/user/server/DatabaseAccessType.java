package com.calnolio.user.server;

public class DatabaseAccessType {
}
