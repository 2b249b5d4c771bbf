package com.calnolio.sarah.client.masterslave;

public class MasterLinkRow {
}
