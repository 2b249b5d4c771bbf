package com.calnolio.singleinstance;

public class SingleInstanceManager {
}
