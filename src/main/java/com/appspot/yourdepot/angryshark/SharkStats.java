/*
 * Keeps a shark's hunger and energy, read from SharedPreferences by load and written back on every
 * set. load must run first, since both setters write through the preferences it stores.
 */
package com.appspot.yourdepot.angryshark;

import android.content.SharedPreferences;

public final class SharkStats {

	private int hunger = 50;
	private int energy = 50;
	private SharedPreferences prefs;

	public final void load(SharedPreferences prefs) {
		this.prefs = prefs;
		// A missing key yields 50, matching the field defaults.
		hunger = prefs.getInt("Hunger", 50);
		energy = prefs.getInt("Energy", 50);
	}

	/**
	 * @return the hunger
	 */
	public final int getHunger() {
		return hunger;
	}

	/**
	 * @param hunger
	 *            the hunger to set
	 */
	public final void setHunger(int hunger) {
		this.hunger = hunger;
		// Only the upper bound is capped, so 130 becomes 100 while negative values are stored
		// unchanged.
		if (this.hunger > 100)
			this.hunger = 100;
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("Hunger", this.hunger);
		// commit writes synchronously before the setter returns.
		edit.commit();
	}

	/**
	 * @return the energy
	 */
	public final int getEnergy() {
		return energy;
	}

	/**
	 * @param energy
	 *            the energy to set
	 */
	public final void setEnergy(int energy) {
		this.energy = energy;
		if (this.energy > 100)
			this.energy = 100;
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("Energy", this.energy);
		edit.commit();
	}
}
