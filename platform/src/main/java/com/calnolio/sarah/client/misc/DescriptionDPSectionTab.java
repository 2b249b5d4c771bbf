package com.calnolio.sarah.client.misc;

public class DescriptionDPSectionTab {
}
