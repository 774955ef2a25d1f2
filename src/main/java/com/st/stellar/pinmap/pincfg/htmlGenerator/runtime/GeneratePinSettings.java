/*
 * Contract for rendering pin settings, plus messages grouped by model object and severity, into a
 * string view.
 */
package com.st.stellar.pinmap.pincfg.htmlGenerator.runtime;

import com.st.stellar.pinmap.pinCfg.PinSettings;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

public interface GeneratePinSettings {

	public String generateView(PinSettings pinSettings,
			Map<EObject, Map<Integer, List<String>>> errorsMap);
	
}
