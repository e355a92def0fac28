package com.selmevia.insight.core.domain.logic;

/** Something whose held data is renewed between startMaintenance and endMaintenance. */
public interface Maintainable {

	void startMaintenance();

	void endMaintenance();
}
