/*
 * Validation message acceptor that records messages instead of reporting them. Each error, warning
 * and info message is stored in a public multimap keyed by the model object it concerns.
 * PinCfgHtmlGenerator passes an instance to the PinCfgValidator checks, adds its own diagnostics,
 * and then reads these maps per pin setting. Because they are HashMultimaps, the same message
 * reported twice on one object is kept only once.
 */
package com.st.stellar.pinmap.pincfg.htmlGenerator.runtime;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.st.stellar.pinmap.validation.PinCfgValidationMessageAcceptor;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class PinSettingsErrorManager extends PinCfgValidationMessageAcceptor {
	
	public final Multimap<EObject, String> errors = HashMultimap.create();
	public final Multimap<EObject, String> infos = HashMultimap.create();
	public final Multimap<EObject, String> warnings = HashMultimap.create();
	
	public PinSettingsErrorManager() {
		super(null);
		acceptsExternalResource(true);
	}
	
	/**
	 * Both overloads of each severity store the message the same way. Feature, index, offset,
	 * length, code and issue data are all ignored, so only the object and the message text are
	 * kept.
	 */
	@Override
	public void collectError(String message, EObject object,
			EStructuralFeature feature, int index, String code,
			String... issueData) {
		errors.put(object, message);
	}
	
	@Override
	public void collectError(String message, EObject element, int offset,
			int length, String code, String... issueData) {
		errors.put(element, message);
	}
	
	@Override
	public void collectInfo(String message, EObject object,
			EStructuralFeature feature, int index, String code,
			String... issueData) {
		infos.put(object, message);
	}

	@Override
	public void collectInfo(String message, EObject element, int offset,
			int length, String code, String... issueData) {
		infos.put(element, message);
	}
	
	@Override
	public void collectWarning(String message, EObject object,
			EStructuralFeature feature, int index, String code,
			String... issueData) {
		warnings.put(object, message);
	}
	
	@Override
	public void collectWarning(String message, EObject element, int offset,
			int length, String code, String... issueData) {
		warnings.put(element, message);
	}
}
