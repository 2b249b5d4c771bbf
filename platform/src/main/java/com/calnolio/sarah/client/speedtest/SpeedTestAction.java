package com.calnolio.sarah.client.speedtest;

public class SpeedTestAction {
}
