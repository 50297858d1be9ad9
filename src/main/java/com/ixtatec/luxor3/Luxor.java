/*
 * Passes a freshly built GameScreen to the BaseMidlet superclass constructor.
 */
package com.ixtatec.luxor3;

import unnamed.BaseMidlet;
import unnamed.GameScreen;

public class Luxor extends BaseMidlet {
	public Luxor() {
		super(new GameScreen ());
	}

}
