package com.calnolio.sarah.server.session;

public class Session {
}
