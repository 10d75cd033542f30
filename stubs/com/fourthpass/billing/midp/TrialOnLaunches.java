// Stand-in for the launch-count trial check, a billing service that is not rebuilt here. It
// answers unpaid: every launch counts as expired. Only a test's own call to setPaid lets a launch
// through; no key, setting, date or start does.
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;

public class TrialOnLaunches {

	private static boolean paid = false;

	/**
	 * True when the trial has expired, and the launch must stop.
	 */
	public static boolean expirationOnLaunches(MIDlet midlet) {
		return !paid;
	}

	public static void setIsCheckedExpiration() {
	}

	/**
	 * For tests only.
	 */
	public static void setPaid(boolean paid) {
		TrialOnLaunches.paid = paid;
	}
}
