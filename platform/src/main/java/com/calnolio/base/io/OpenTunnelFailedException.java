package com.calnolio.base.io;

public class OpenTunnelFailedException {
}
