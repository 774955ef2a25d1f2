/*
 * Renders a package's pin layout as one HTML page. generateView finds the package through the
 * board that the settings include. It groups the pin settings of the board's and the settings'
 * modules under the package pin whose pad they use. It then walks the grid that a subclass's
 * layout returns, row by row. Pin places become styled cells through cell, other places plain
 * cells, and all model text passes through escape.
 */
package com.st.stellar.pinmap.pincfg.htmlGenerator.runtime;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.pinCfg.PinSetting;
import com.st.stellar.pinmap.pinCfg.PinSettings;
import com.st.stellar.pinmap.pinmapDsl.Pin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.EObject;

/**
 * The HTML page of a package layout: a title and one table with a cell for each package pin. The
 * subclasses place the pins in the table.
 */
abstract class GeneratePinSettingsPage implements GeneratePinSettings {
	
	/**
	 * The four classes colour the pin cells; td[class] borders only those, since label and empty
	 * cells are written with no class attribute.
	 */
	private static final String STYLE = "table{border-collapse:collapse}"
			+ "td{padding:4px;text-align:center;font:12px sans-serif}td[class]{border:1px solid #888}"
			+ ".free{background:#eee}.configured{background:#9d9}.warning{background:#fd6}.error{background:#f77}";
	
	/**
	 * The table's places, row by row: a Pin, a label, or null for an empty place.
	 */
	abstract Object[][] layout(com.st.stellar.pinmap.pinmapDsl.Package pkg);
	
	/**
	 * errorsMap is keyed by package Pin, then by Diagnostic severity; a pin with no entry passes
	 * null on to cell.
	 */
	public String generateView(PinSettings pinSettings,
			Map<EObject, Map<Integer, List<String>>> errorsMap) {
		com.st.stellar.pinmap.pinmapDsl.Package pkg = PinCfgHelper.getBoard(pinSettings.getIncludedBoard()).getPackage();
		Multimap<Pin, PinSetting> configured = ArrayListMultimap.create();
		for (com.st.stellar.pinmap.pinCfg.Module module : PinCfgHelper.getAllModules(pinSettings)) {
			for (PinSetting pinSetting : module.getPins()) {
				// A setting whose pad matches no package pin is left out of the page.
				Pin pin = PinCfgHelper.getPinForConfiguration(pinSetting);
				if (pin != null) {
					configured.put(pin, pinSetting);
				}
			}
		}
		String title = escape(pinSettings.getName() + " - " + pkg.getName());
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>")
				.append(title).append("</title>\n<style>").append(STYLE).append("</style>\n</head>\n<body>\n<h1>")
				.append(title).append("</h1>\n<table>\n");
		for (Object[] row : layout(pkg)) {
			html.append("<tr>");
			for (Object place : row) {
				if (place instanceof Pin) {
					// For a pin that no setting uses, the multimap gives an empty collection, so
					// cell shows it as free.
					html.append(cell((Pin) place, configured.get((Pin) place), errorsMap.get(place)));
				} else {
					html.append("<td>").append(place == null ? "" : escape(place.toString())).append("</td>");
				}
			}
			html.append("</tr>\n");
		}
		return html.append("</table>\n</body>\n</html>\n").toString();
	}
	
	/**
	 * The cell is marked error, warning, configured or free, and carries the pin's messages in its
	 * title.
	 */
	private static String cell(Pin pin, Collection<PinSetting> pinSettings, Map<Integer, List<String>> messages) {
		List<String> errors = messages(messages, Diagnostic.ERROR);
		List<String> warnings = messages(messages, Diagnostic.WARNING);
		// Errors outrank warnings, which outrank settings: a pin with one error and two settings
		// is marked error.
		String mark = !errors.isEmpty() ? "error" : !warnings.isEmpty() ? "warning" : !pinSettings.isEmpty() ? "configured" : "free";
		List<String> title = new ArrayList<String>(errors);
		title.addAll(warnings);
		StringBuilder cell = new StringBuilder("<td class=\"").append(mark).append("\" title=\"")
				.append(escape(String.join("\n", title))).append("\">")
				.append(escape(pin.getName())).append("<br>").append(escape(pin.getPad().getName()));
		for (PinSetting pinSetting : pinSettings) {
			cell.append("<br>").append(escape(pinSetting.getName()));
			// Only a setting with a config shows its function, for example "SCK: SPI0_SCK"; a pin
			// set by pad alone shows just its name.
			if (pinSetting.getConfig() != null) {
				cell.append(": ").append(escape(PinCfgHtmlGenerator.getFunctionName(pinSetting)));
			}
		}
		return cell.append("</td>").toString();
	}
	
	private static List<String> messages(Map<Integer, List<String>> messages, int severity) {
		// A missing pin entry and a missing severity both give an empty list.
		List<String> list = messages == null ? null : messages.get(Integer.valueOf(severity));
		return list == null ? Collections.<String>emptyList() : list;
	}
	
	private static String escape(String text) {
		// The ampersand is replaced first, so that the entities added by the later replaces are
		// not escaped again: "<" becomes "&lt;", not "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
