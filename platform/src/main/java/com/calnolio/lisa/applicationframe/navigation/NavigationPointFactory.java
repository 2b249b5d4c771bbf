package com.calnolio.lisa.applicationframe.navigation;

public class NavigationPointFactory {
}
