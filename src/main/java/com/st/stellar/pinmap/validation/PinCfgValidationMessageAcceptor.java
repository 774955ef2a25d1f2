package com.st.stellar.pinmap.validation;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.xtext.validation.ValidationMessageAcceptor;

/**
 * The acceptor of PinCfgValidator's static checks. It passes their messages on to a
 * ValidationMessageAcceptor. By default it does not want messages about objects of a resource
 * other than the checked configuration's, because Xtext refuses an issue on such an object.
 */
public class PinCfgValidationMessageAcceptor {
	
	private final ValidationMessageAcceptor acceptor;
	private boolean externalResource = false;
	
	public PinCfgValidationMessageAcceptor(ValidationMessageAcceptor acceptor) {
		this.acceptor = acceptor;
	}
	
	public void acceptsExternalResource(boolean accepts) {
		externalResource = accepts;
	}
	
	/**
	 * True when a check of the configuration cfg may report on object.
	 */
	public boolean accepts(EObject cfg, EObject object) {
		return externalResource || object.eResource() == cfg.eResource();
	}
	
	public void collectError(String message, EObject object,
			EStructuralFeature feature, int index, String code,
			String... issueData) {
		acceptor.acceptError(message, object, feature, index, code, issueData);
	}
	
	public void collectError(String message, EObject element, int offset,
			int length, String code, String... issueData) {
		acceptor.acceptError(message, element, offset, length, code, issueData);
	}
	
	public void collectInfo(String message, EObject object,
			EStructuralFeature feature, int index, String code,
			String... issueData) {
		acceptor.acceptInfo(message, object, feature, index, code, issueData);
	}
	
	public void collectInfo(String message, EObject element, int offset,
			int length, String code, String... issueData) {
		acceptor.acceptInfo(message, element, offset, length, code, issueData);
	}
	
	public void collectWarning(String message, EObject object,
			EStructuralFeature feature, int index, String code,
			String... issueData) {
		acceptor.acceptWarning(message, object, feature, index, code, issueData);
	}
	
	public void collectWarning(String message, EObject element, int offset,
			int length, String code, String... issueData) {
		acceptor.acceptWarning(message, element, offset, length, code, issueData);
	}
}
