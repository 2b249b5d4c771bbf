package com.calnolio.sarah.server.modelaccess;

public class IMDBManager {
}
