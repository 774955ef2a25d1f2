/*
 * Checks pin configurations through two entry points that Xtext calls. The per-configuration entry
 * runs the three checks that compare pins with each other, and the per-setting entry runs the
 * register-field check. The cross-pin checks gather pins with getPins, which for a settings file
 * also takes its board's pins. They report through error, which first asks the acceptor whether
 * the pin lies in the checked file.
 */
package com.st.stellar.pinmap.validation;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.pinCfg.FieldInstance;
import com.st.stellar.pinmap.pinCfg.PinCfgPackage;
import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinCfg.PinSetting;
import com.st.stellar.pinmap.pinmapDsl.Family;
import com.st.stellar.pinmap.pinmapDsl.Field;
import com.st.stellar.pinmap.pinmapDsl.Pad;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.emf.common.util.ECollections;
import org.eclipse.xtext.EcoreUtil2;
import org.eclipse.xtext.validation.Check;
import org.eclipse.xtext.validation.ValidationMessageAcceptor;

/**
 * The checks of a pin configuration. Each reports through a PinCfgValidationMessageAcceptor,
 * against the PinSetting object itself.
 */
public class PinCfgValidator extends AbstractPinCfgValidator {
	
	@Check
	public void checkConfiguration(PinConfiguration cfg) {
		// The acceptor forwards to this validator and rejects other resources by default, so a
		// clash found with a board pin is reported only on this file's pin.
		PinCfgValidationMessageAcceptor acceptor = new PinCfgValidationMessageAcceptor(this);
		checkNoDuplicatedPinNames(cfg, acceptor);
		checkUniqueFunctionUsage(cfg, acceptor);
		checkPinAlreadyUsed(cfg, acceptor);
	}
	
	@Check
	public void checkPinSetting(PinSetting pinSetting) {
		checkMissingRegInstances(pinSetting, new PinCfgValidationMessageAcceptor(this));
	}
	
	/**
	 * Names compare case-insensitively; board pins count.
	 */
	public static void checkNoDuplicatedPinNames(PinConfiguration cfg, PinCfgValidationMessageAcceptor acceptor) {
		Multimap<String, PinSetting> byName = LinkedHashMultimap.create();
		for (PinSetting pinSetting : getPins(cfg)) {
			// Lower-casing with a fixed locale makes led1 and LED1 one key, whatever the default
			// locale is.
			byName.put(pinSetting.getName().toLowerCase(Locale.ENGLISH), pinSetting);
		}
		errorOnEachShared(cfg, byName, pinSetting -> "Duplicated pin identifier: " + pinSetting.getName(), acceptor);
	}
	
	public static void checkUniqueFunctionUsage(PinConfiguration cfg, PinCfgValidationMessageAcceptor acceptor) {
		Multimap<String, PinSetting> byFunction = LinkedHashMultimap.create();
		for (PinSetting pinSetting : getPins(cfg)) {
			// A pin with no function config cannot clash and is left out.
			if (pinSetting.getConfig() != null) {
				byFunction.put(pinSetting.getConfig().getAlt().getName(), pinSetting);
			}
		}
		errorOnEachShared(cfg, byFunction,
				pinSetting -> "Function " + pinSetting.getConfig().getAlt().getName() + " is used by more than one pin", acceptor);
	}
	
	/**
	 * Board pins come first, so a pin of the settings that takes a board pin's pad is the one
	 * reported.
	 */
	public static void checkPinAlreadyUsed(PinConfiguration cfg, PinCfgValidationMessageAcceptor acceptor) {
		Map<Pad, PinSetting> users = new HashMap<Pad, PinSetting>();
		for (PinSetting pinSetting : getPins(cfg)) {
			// putIfAbsent keeps the first user of a pad and returns it for each later one. With
			// three pins on one pad, the second and third are each reported, naming the first.
			PinSetting user = users.putIfAbsent(pinSetting.getPad(), pinSetting);
			if (user != null) {
				error(cfg, pinSetting, "Pad " + pinSetting.getPad().getName() + " is already used by pin " + user.getName(), acceptor);
			}
		}
	}
	
	/**
	 * A pin setting with ioFields is warned of each register field of its family that it does not
	 * set.
	 */
	public static void checkMissingRegInstances(PinSetting pinSetting, PinCfgValidationMessageAcceptor acceptor) {
		// With no ioFields nothing is warned, even if the family has fields.
		if (pinSetting.getIoFields() == null) {
			return;
		}
		// The fields to set are those of the pad's nearest enclosing Family.
		Family family = EcoreUtil2.getContainerOfType(pinSetting.getPad(), Family.class);
		for (Field field : family.getFields()) {
			boolean found = false;
			for (FieldInstance reg : pinSetting.getIoFields().getReg()) {
				// Fields match by identity: a field counts only if a reg points at that same Field
				// object.
				found = found || reg.getField() == field;
			}
			if (!found) {
				acceptor.collectWarning("Missing register field " + field.getName() + " in pin " + pinSetting.getName(),
						pinSetting, PinCfgPackage.Literals.PIN_SETTING__IO_FIELDS, ValidationMessageAcceptor.INSIGNIFICANT_INDEX, null);
			}
		}
	}
	
	private static List<PinSetting> getPins(PinConfiguration cfg) {
		// A board file checks just its own pins. A settings file checks its board's pins and then
		// its own. A configuration with neither gets an empty list, so no check reports.
		if (cfg.getBoard() != null) {
			return PinCfgHelper.getPinSettings(cfg.getBoard());
		}
		if (cfg.getPinSetting() != null) {
			return PinCfgHelper.getAllPinSettings(cfg);
		}
		return ECollections.emptyEList();
	}
	
	/**
	 * An error on every member of each group that has more than one.
	 */
	private static void errorOnEachShared(PinConfiguration cfg, Multimap<String, PinSetting> groups,
			Function<PinSetting, String> message, PinCfgValidationMessageAcceptor acceptor) {
		// LinkedHashMultimap keeps groups and members in insertion order, so errors follow pin
		// order.
		for (Collection<PinSetting> group : groups.asMap().values()) {
			if (group.size() > 1) {
				for (PinSetting pinSetting : group) {
					error(cfg, pinSetting, message.apply(pinSetting), acceptor);
				}
			}
		}
	}
	
	private static void error(PinConfiguration cfg, PinSetting pinSetting, String message, PinCfgValidationMessageAcceptor acceptor) {
		// With the default acceptor, pins from the included board's resource are skipped silently.
		if (acceptor.accepts(cfg, pinSetting)) {
			acceptor.collectError(message, pinSetting, PinCfgPackage.Literals.PIN_SETTING__NAME, ValidationMessageAcceptor.INSIGNIFICANT_INDEX, null);
		}
	}
}
