package com.calnolio.lisa.help;

public class HelpTopicImpl {
}
