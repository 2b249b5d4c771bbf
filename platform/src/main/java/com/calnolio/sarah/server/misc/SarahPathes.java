package com.calnolio.sarah.server.misc;

public class SarahPathes {
}
