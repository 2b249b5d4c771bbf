package com.calnolio.lisa.help;

public class HelpTopicRootImpl {
}
