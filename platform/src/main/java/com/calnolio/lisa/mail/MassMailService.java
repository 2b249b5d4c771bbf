package com.calnolio.lisa.mail;

public class MassMailService {
}
