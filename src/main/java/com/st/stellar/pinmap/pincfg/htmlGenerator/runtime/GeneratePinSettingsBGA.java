package com.st.stellar.pinmap.pincfg.htmlGenerator.runtime;

import com.st.stellar.pinmap.pinmapDsl.Pin;

/**
 * A BGA package: a grid of balls, row letters (A, B, ...) from top to bottom and column numbers
 * from left to right. Places with no ball stay empty.
 */
public class GeneratePinSettingsBGA extends GeneratePinSettingsPage {
	
	@Override
	Object[][] layout(com.st.stellar.pinmap.pinmapDsl.Package pkg) {
		int rows = 0;
		int columns = 0;
		for (Pin pin : pkg.getPins()) {
			rows = Math.max(rows, row(pin) + 1);
			columns = Math.max(columns, column(pin) + 1);
		}
		Object[][] places = new Object[rows][columns];
		for (Pin pin : pkg.getPins()) {
			places[row(pin)][column(pin)] = pin;
		}
		return places;
	}
	
	/**
	 * A ball's letters count as a number in base 26: A is row 0, Z row 25, AA row 26.
	 */
	private static int row(Pin pin) {
		int row = 0;
		for (char letter : pin.getName().replaceAll("[0-9]", "").toCharArray()) {
			row = row * 26 + letter - 'A' + 1;
		}
		return row - 1;
	}
	
	private static int column(Pin pin) {
		return Integer.parseInt(pin.getName().replaceAll("[^0-9]", "")) - 1;
	}
}
