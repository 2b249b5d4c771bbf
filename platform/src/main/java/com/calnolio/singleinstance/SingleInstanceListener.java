package com.calnolio.singleinstance;

public class SingleInstanceListener {
}
