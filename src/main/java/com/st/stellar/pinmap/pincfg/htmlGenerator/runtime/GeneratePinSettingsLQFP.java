package com.st.stellar.pinmap.pincfg.htmlGenerator.runtime;

import com.st.stellar.pinmap.pinmapDsl.Pin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * An LQFP package: its pins in numeric order around a square, a quarter of them to each side. Pin
 * 1 is at the top of the left side and they run counter-clockwise; the package name sits in the
 * middle.
 */
public class GeneratePinSettingsLQFP extends GeneratePinSettingsPage {
	
	@Override
	Object[][] layout(com.st.stellar.pinmap.pinmapDsl.Package pkg) {
		List<Pin> pins = new ArrayList<Pin>(pkg.getPins());
		pins.sort(Comparator.comparingInt((Pin pin) -> Integer.parseInt(pin.getName())));
		int side = pins.size() / 4;
		Object[][] places = new Object[side + 2][side + 2];
		for (int i = 0; i < side; i++) {
			places[1 + i][0] = pins.get(i);
			places[side + 1][1 + i] = pins.get(side + i);
			places[side - i][side + 1] = pins.get(2 * side + i);
			places[0][side - i] = pins.get(3 * side + i);
		}
		places[(side + 1) / 2][(side + 1) / 2] = pkg.getName();
		return places;
	}
}
