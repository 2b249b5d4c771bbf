package com.calnolio.sarah.shared.masterslave;

public class MasterLinkContainer {
}
