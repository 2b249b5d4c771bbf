package com.calnolio.sarah.server.threading;

public class SarahRequestThreadPool {
}
