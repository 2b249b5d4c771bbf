package com.calnolio.base.io.ram;

public class RamTunnels {
}
