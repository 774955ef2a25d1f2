package com.st.stellar.pinmap.helpers;

import com.st.stellar.pinmap.pinCfg.Board;
import com.st.stellar.pinmap.pinCfg.IncludedBoard;
import com.st.stellar.pinmap.pinCfg.Module;
import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinCfg.PinSetting;
import com.st.stellar.pinmap.pinCfg.PinSettings;
import com.st.stellar.pinmap.pinmapDsl.Pin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.EcoreUtil2;

/**
 * Navigates a pin configuration: its included board, its modules and pins, and the package pin
 * that each pin setting configures.
 */
public class PinCfgHelper {
	
	public static PinCfgHelper instance = new PinCfgHelper();
	
	/**
	 * The board of the .pincfg file that the include names, resolved against the include's own
	 * file and loaded into its ResourceSet.
	 */
	public static Board getBoard(IncludedBoard includedBoard) {
		Resource resource = includedBoard.eResource();
		URI uri = URI.createURI(includedBoard.getImportURI()).resolve(resource.getURI());
		Resource boardResource = resource.getResourceSet().getResource(uri, true);
		return ((PinConfiguration) boardResource.getContents().get(0)).getBoard();
	}
	
	/**
	 * The included board's modules first, then the settings' own.
	 */
	public static EList<Module> getAllModules(PinSettings pinSettings) {
		EList<Module> modules = new BasicEList<Module>(getBoard(pinSettings.getIncludedBoard()).getModules());
		modules.addAll(pinSettings.getModules());
		return modules;
	}
	
	public static List<PinSetting> getPinSettings(Board board) {
		return getPins(board.getModules());
	}
	
	public static List<PinSetting> getAllPinSettings(PinConfiguration cfg) {
		return getPins(getAllModules(cfg.getPinSetting()));
	}
	
	private static List<PinSetting> getPins(List<Module> modules) {
		List<PinSetting> pins = new ArrayList<PinSetting>();
		for (Module module : modules) {
			pins.addAll(module.getPins());
		}
		return pins;
	}
	
	/**
	 * The pin of the board's package whose pad is the pin setting's pad, or null. The board is the
	 * one that holds the pin setting, or else the one that its settings include.
	 */
	public static Pin getPinForConfiguration(PinSetting pinSetting) {
		Board board = EcoreUtil2.getContainerOfType(pinSetting, Board.class);
		if (board == null) {
			board = getBoard(EcoreUtil2.getContainerOfType(pinSetting, PinSettings.class).getIncludedBoard());
		}
		for (Pin pin : board.getPackage().getPins()) {
			if (pin.getPad() == pinSetting.getPad()) {
				return pin;
			}
		}
		return null;
	}
	
	public String getGenerationFileName(PinSettings pinSettings, String extension) {
		return pinSettings.getName() + "." + extension;
	}
}
