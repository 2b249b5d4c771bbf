package com.calnolio.app_descriptor;

public class AppDescriptor {
}
