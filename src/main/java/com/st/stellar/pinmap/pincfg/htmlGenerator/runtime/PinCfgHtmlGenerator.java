/*
 * Xtext generator that writes an HTML pin diagram for a pin configuration, annotated with
 * validation messages. doGenerate reloads the resource through an injected resource set and acts
 * only when the context's cancel indicator class name carries a specific marker. It then picks an
 * LQFP or BGA renderer from the included board's package and calls generateHTML. generateHTML
 * flattens the pins of all modules and has generateErrors build a map from each pin to
 * severity-keyed message lists for the renderer. The output file is written through the
 * file-system access, and the workspace project is refreshed so the new file shows up.
 */
package com.st.stellar.pinmap.pincfg.htmlGenerator.runtime;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.pinCfg.Board;
import com.st.stellar.pinmap.pinCfg.FieldInstance;
import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinCfg.PinSetting;
import com.st.stellar.pinmap.pinCfg.PinSettings;
import com.st.stellar.pinmap.pinmapDsl.BGAPackage;
import com.st.stellar.pinmap.pinmapDsl.Family;
import com.st.stellar.pinmap.pinmapDsl.LQFPPackage;
import com.st.stellar.pinmap.pinmapDsl.Pin;
import com.st.stellar.pinmap.validation.PinCfgValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.Diagnostician;
import org.eclipse.xtext.generator.AbstractGenerator;
import org.eclipse.xtext.generator.IFileSystemAccess2;
import org.eclipse.xtext.generator.IGeneratorContext;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

@SuppressWarnings("all")
public class PinCfgHtmlGenerator extends AbstractGenerator {
  /**
   * Supplies the resource set that doGenerate loads the model into, separate from the resource
   * passed in by the caller.
   */
  @Inject
  private Provider<ResourceSet> rsp;
  
  /**
   * Injected helper used as an extension; isBoardPin overwrites it with PinCfgHelper.instance
   * whenever it is called.
   */
  @Inject
  @Extension
  private PinCfgHelper _pinCfgHelper;
  
  public void doGenerate(final Resource resource, final IFileSystemAccess2 fsa, final IGeneratorContext context) {
    final ResourceSet resourceSet = this.rsp.get();
    // Passing true loads the resource on demand when it is not yet in the set.
    final Resource r = resourceSet.getResource(resource.getURI(), true);
    // An empty resource has no configuration to render, so nothing is generated.
    boolean _isEmpty = r.getContents().isEmpty();
    if (_isEmpty) {
      return;
    }
    // The first root object is cast to PinConfiguration; a root of any other type throws
    // ClassCastException here.
    final PinConfiguration configuration = ((PinConfiguration) IterableExtensions.<EObject>head(r.getContents()));
    // HTML is produced only when the cancel indicator's runtime class name contains this marker; a
    // generation run with any other indicator writes no file.
    final boolean generateHtml = context.getCancelIndicator().getClass().getName().contains("GenerateHTMLDiagramCancelIndicator");
    if (generateHtml) {
      final PinSettings pinSettings = configuration.getPinSetting();
      if (pinSettings != null) {
        String imageHtml = "";
        final Board incBoard = PinCfgHelper.getBoard(pinSettings.getIncludedBoard());
        com.st.stellar.pinmap.pinmapDsl.Package _package = incBoard.getPackage();
        // The two package checks are independent. A package that is neither LQFP nor BGA, or a
        // null package, leaves imageHtml as the empty string, and that empty string is still
        // written to the file.
        if ((_package instanceof LQFPPackage)) {
          final GeneratePinSettingsLQFP lqfpGen = new GeneratePinSettingsLQFP();
          imageHtml = this.generateHTML(configuration, lqfpGen);
        }
        com.st.stellar.pinmap.pinmapDsl.Package _package_1 = incBoard.getPackage();
        if ((_package_1 instanceof BGAPackage)) {
          final GeneratePinSettingsBGA bgaGen = new GeneratePinSettingsBGA();
          imageHtml = this.generateHTML(configuration, bgaGen);
        }
        // The helper derives the output file name from the pin settings, using "html" as the
        // extension.
        final String filename = this._pinCfgHelper.getGenerationFileName(pinSettings, "html");
        fsa.generateFile(filename, imageHtml);
        // Refreshes the workspace so the explorer sees the file just written.
        PinCfgHtmlGenerator.updateExplorer(configuration);
      }
    }
  }
  
  /**
   * Returns null when the configuration has no pin settings or the included board has no package;
   * otherwise it returns whatever the given renderer produces from the settings and the error map.
   */
  public String generateHTML(final PinConfiguration cfg, final GeneratePinSettings gen) {
    final PinSettings pinSettings = cfg.getPinSetting();
    if (pinSettings == null) {
      return null;
    }
    com.st.stellar.pinmap.pinmapDsl.Package _package = PinCfgHelper.getBoard(pinSettings.getIncludedBoard()).getPackage();
    boolean _tripleEquals = (_package == null);
    if (_tripleEquals) {
      return null;
    }
    String n = ((Family) PinCfgHelper.getBoard(pinSettings.getIncludedBoard()).getPackage().eContainer()).getName();
    n = n.replaceAll("x", pinSettings.getName());
    EList<com.st.stellar.pinmap.pinCfg.Module> _allModules = PinCfgHelper.getAllModules(cfg.getPinSetting());
    List<PinSetting> configuredPins = CollectionLiterals.<PinSetting>newArrayList();
    int _size = _allModules.size();
    boolean _greaterThan = (_size > 0);
    // With no modules, configuredPins stays empty. generateErrors then still runs the
    // configuration-wide checks, but it returns an empty map.
    if (_greaterThan) {
      final Functions.Function1<com.st.stellar.pinmap.pinCfg.Module, EList<PinSetting>> _function = (com.st.stellar.pinmap.pinCfg.Module it) -> {
        return it.getPins();
      };
      // Concatenates each module's pins in module order into one list. For example, modules with
      // pins [a, b] and [c] give [a, b, c].
      configuredPins = IterableExtensions.<PinSetting>toList(IterableExtensions.<com.st.stellar.pinmap.pinCfg.Module, PinSetting>flatMap(_allModules, _function));
    }
    final Map<EObject, Map<Integer, List<String>>> errorsMap = this.generateErrors(cfg, configuredPins);
    String imageHtml = gen.generateView(pinSettings, errorsMap);
    return imageHtml;
  }
  
  /**
   * Same steps as generateHTML, except that it always uses the LQFP renderer, whatever the board's
   * package type.
   */
  public String generateHTMLLQFP(final PinConfiguration cfg) {
    final PinSettings pinSettings = cfg.getPinSetting();
    if (pinSettings == null) {
      return null;
    }
    com.st.stellar.pinmap.pinmapDsl.Package _package = PinCfgHelper.getBoard(pinSettings.getIncludedBoard()).getPackage();
    boolean _tripleEquals = (_package == null);
    if (_tripleEquals) {
      return null;
    }
    String n = ((Family) PinCfgHelper.getBoard(pinSettings.getIncludedBoard()).getPackage().eContainer()).getName();
    n = n.replaceAll("x", pinSettings.getName());
    final GeneratePinSettingsLQFP gen = new GeneratePinSettingsLQFP();
    EList<com.st.stellar.pinmap.pinCfg.Module> _allModules = PinCfgHelper.getAllModules(cfg.getPinSetting());
    List<PinSetting> configuredPins = CollectionLiterals.<PinSetting>newArrayList();
    int _size = _allModules.size();
    boolean _greaterThan = (_size > 0);
    if (_greaterThan) {
      final Functions.Function1<com.st.stellar.pinmap.pinCfg.Module, EList<PinSetting>> _function = (com.st.stellar.pinmap.pinCfg.Module it) -> {
        return it.getPins();
      };
      configuredPins = IterableExtensions.<PinSetting>toList(IterableExtensions.<com.st.stellar.pinmap.pinCfg.Module, PinSetting>flatMap(_allModules, _function));
    }
    final Map<EObject, Map<Integer, List<String>>> errorsMap = this.generateErrors(cfg, configuredPins);
    String imageHtml = gen.generateView(pinSettings, errorsMap);
    return imageHtml;
  }
  
  /**
   * The project name is the second URI segment. For platform:/resource/demo/a.pincfg the segments
   * are [resource, demo, a.pincfg], giving "demo". Any other URI, such as a file URI, gives null.
   */
  public static IProject getProject(final EObject model) {
    final URI uri = model.eResource().getURI();
    if (!uri.isPlatformResource()) {
      return null;
    }
    final String projectName = uri.segmentsList().get(1);
    return ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
  }
  
  /**
   * Groups pin settings from the board and from the pin-setting section by lower-cased name, using
   * the English locale, so "PA0" and "pa0" collide. Every member of a group larger than one gets
   * an error keyed by its pad name. For example, pins "Led" on pad P1 and "LED" on pad P2 give P1
   * → "Duplicated pin identifier: Led" and P2 → "Duplicated pin identifier: LED".
   */
  public void checkNoDuplicatedPinNames(final PinConfiguration cfg, final Multimap<String, String> errors) {
    // A HashMultimap keeps a given (name, setting) pair only once, so a setting reached through
    // both sources is not counted as its own duplicate.
    final HashMultimap<String, PinSetting> multiMap = HashMultimap.<String, PinSetting>create();
    if (cfg.getBoard() != null) {
      List<PinSetting> _pinSettings = PinCfgHelper.getPinSettings(cfg.getBoard());
      for (final PinSetting e : _pinSettings) {
        multiMap.put(e.getName().toLowerCase(Locale.ENGLISH), e);
      }
    }
    if (cfg.getPinSetting() != null) {
      List<PinSetting> _allPinSettings = PinCfgHelper.getAllPinSettings(cfg);
      for (final PinSetting e_1 : _allPinSettings) {
        multiMap.put(e_1.getName().toLowerCase(Locale.ENGLISH), e_1);
      }
    }
    Set<Map.Entry<String, Collection<PinSetting>>> _entrySet = multiMap.asMap().entrySet();
    for (final Map.Entry<String, Collection<PinSetting>> entry : _entrySet) {
      {
        final Collection<PinSetting> duplicates = entry.getValue();
        int _size = duplicates.size();
        boolean _greaterThan = (_size > 1);
        if (_greaterThan) {
          for (final PinSetting d : duplicates) {
            final String padName = d.getPad().getName();
            final String pinName = d.getName();
            final String message = ("Duplicated pin identifier: " + pinName);
            errors.put(padName, message);
          }
        }
      }
    }
  }
  
  /**
   * A setting counts as a board pin when its container's container is a Board.
   */
  public boolean isBoardPin(final PinSetting pin) {
    _pinCfgHelper = PinCfgHelper.instance;
    EObject _eContainer = pin.eContainer();
    final EObject container = _eContainer.eContainer();
    if ((container instanceof Board)) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns true only when the diagnostic's first data element is the setting itself, its config,
   * its io-fields object or one of that object's register field instances. A null setting, or one
   * without io fields, always gives false.
   */
  public boolean relatedToPinSetting(final Diagnostic diag, final PinSetting ps) {
    if (((ps == null) || (ps.getIoFields() == null))) {
      return false;
    }
    boolean res = false;
    final List<EObject> objList = CollectionLiterals.<EObject>newArrayList();
    objList.add(ps);
    objList.add(ps.getConfig());
    objList.add(ps.getIoFields());
    EList<FieldInstance> _reg = ps.getIoFields().getReg();
    for (final FieldInstance reg : _reg) {
      objList.add(reg);
    }
    boolean _contains = objList.contains(diag.getData().get(0));
    if (_contains) {
      res = true;
    }
    return res;
  }
  
  /**
   * Builds, for every configured pin setting, the error, warning and info lists shown on its
   * physical pin. It merges messages from the custom PinCfgValidator checks with EMF Diagnostician
   * results that relate to that setting.
   */
  public Map<EObject, Map<Integer, List<String>>> generateErrors(final PinConfiguration pinConfiguration, final List<PinSetting> configuredPins) {
    final PinSettingsErrorManager errorManager = new PinSettingsErrorManager();
    // The configuration-wide checks run once, before the loop. Their messages land in errorManager
    // keyed by whatever object they report on, and only entries keyed by a configured PinSetting
    // are copied out later.
    PinCfgValidator.checkNoDuplicatedPinNames(pinConfiguration, errorManager);
    PinCfgValidator.checkUniqueFunctionUsage(pinConfiguration, errorManager);
    PinCfgValidator.checkPinAlreadyUsed(pinConfiguration, errorManager);
    // Keyed by Pin rather than PinSetting, so settings that map to the same physical pin add to
    // one shared entry.
    final HashMap<EObject, Map<Integer, List<String>>> errorsMap = CollectionLiterals.<EObject, Map<Integer, List<String>>>newHashMap();
    for (final PinSetting ps : configuredPins) {
      {
        final ArrayList<Diagnostic> diags = new ArrayList<Diagnostic>();
        final Pin pin = PinCfgHelper.getPinForConfiguration(ps);
        PinCfgValidator.checkMissingRegInstances(ps, errorManager);
        // Creates the pin's map and its INFO, WARNING and ERROR lists on first use. Every
        // configured pin therefore ends up with all three lists, even when they are empty.
        Map<Integer, List<String>> psMap = errorsMap.get(pin);
        if ((psMap == null)) {
          psMap = CollectionLiterals.<Integer, List<String>>newHashMap();
          errorsMap.put(pin, psMap);
        }
        List<String> infosList = psMap.get(Integer.valueOf(Diagnostic.INFO));
        if ((infosList == null)) {
          infosList = CollectionLiterals.<String>newArrayList();
          psMap.put(Integer.valueOf(Diagnostic.INFO), infosList);
        }
        List<String> warningsList = psMap.get(Integer.valueOf(Diagnostic.WARNING));
        if ((warningsList == null)) {
          warningsList = CollectionLiterals.<String>newArrayList();
          psMap.put(Integer.valueOf(Diagnostic.WARNING), warningsList);
        }
        List<String> errorsList = psMap.get(Integer.valueOf(Diagnostic.ERROR));
        if ((errorsList == null)) {
          errorsList = CollectionLiterals.<String>newArrayList();
          psMap.put(Integer.valueOf(Diagnostic.ERROR), errorsList);
        }
        // For a board pin, diagnostics from validating the whole configuration are gathered as
        // well as those from the setting itself. The configuration is validated again on every
        // board pin.
        boolean _isBoardPin = this.isBoardPin(ps);
        if (_isBoardPin) {
          final Diagnostic errorCfg = Diagnostician.INSTANCE.validate(pinConfiguration);
          final List<Diagnostic> errorsCfg = errorCfg.getChildren();
          final Functions.Function1<Diagnostic, Boolean> _function = (Diagnostic it) -> {
            return Boolean.valueOf(this.relatedToPinSetting(it, ps));
          };
          // Takes the matching top-level children, then the matching children of each child.
          // Diagnostics nested deeper than two levels are not collected.
          Iterables.<Diagnostic>addAll(diags, IterableExtensions.<Diagnostic>filter(errorsCfg, _function));
          for (final Diagnostic e : errorsCfg) {
            final Functions.Function1<Diagnostic, Boolean> _function_1 = (Diagnostic it) -> {
              return Boolean.valueOf(this.relatedToPinSetting(it, ps));
            };
            Iterables.<Diagnostic>addAll(diags, IterableExtensions.<Diagnostic>filter(e.getChildren(), _function_1));
          }
          final Diagnostic errorPs = Diagnostician.INSTANCE.validate(ps);
          final List<Diagnostic> errorsPs = errorPs.getChildren();
          final Functions.Function1<Diagnostic, Boolean> _function_2 = (Diagnostic it) -> {
            return Boolean.valueOf(this.relatedToPinSetting(it, ps));
          };
          Iterables.<Diagnostic>addAll(diags, IterableExtensions.<Diagnostic>filter(errorsPs, _function_2));
          for (final Diagnostic e_1 : errorsPs) {
            final Functions.Function1<Diagnostic, Boolean> _function_3 = (Diagnostic it) -> {
              return Boolean.valueOf(this.relatedToPinSetting(it, ps));
            };
            Iterables.<Diagnostic>addAll(diags, IterableExtensions.<Diagnostic>filter(e_1.getChildren(), _function_3));
          }
        } else {
          // A setting that is not a board pin has only its own validation diagnostics collected,
          // again two levels deep.
          final Diagnostic errorPs_1 = Diagnostician.INSTANCE.validate(ps);
          final List<Diagnostic> errorsPs_1 = errorPs_1.getChildren();
          final Functions.Function1<Diagnostic, Boolean> _function_4 = (Diagnostic it) -> {
            return Boolean.valueOf(this.relatedToPinSetting(it, ps));
          };
          Iterables.<Diagnostic>addAll(diags, IterableExtensions.<Diagnostic>filter(errorsPs_1, _function_4));
          for (final Diagnostic e_2 : errorsPs_1) {
            final Functions.Function1<Diagnostic, Boolean> _function_5 = (Diagnostic it) -> {
              return Boolean.valueOf(this.relatedToPinSetting(it, ps));
            };
            Iterables.<Diagnostic>addAll(diags, IterableExtensions.<Diagnostic>filter(e_2.getChildren(), _function_5));
          }
        }
        int _size = diags.size();
        boolean _greaterThan = (_size > 0);
        // Routes the collected diagnostics into the manager's multimaps by severity. Because these
        // are HashMultimaps, a message found both in the configuration-wide and in the per-setting
        // validation is stored once per setting.
        if (_greaterThan) {
          final Functions.Function1<Diagnostic, Boolean> _function_6 = (Diagnostic it) -> {
            int _severity = it.getSeverity();
            return Boolean.valueOf((_severity == Diagnostic.ERROR));
          };
          final Functions.Function1<Diagnostic, String> _function_7 = (Diagnostic it) -> {
            return it.getMessage();
          };
          final Consumer<String> _function_8 = (String msg) -> {
            errorManager.errors.put(ps, msg);
          };
          IterableExtensions.<Diagnostic, String>map(IterableExtensions.<Diagnostic>filter(diags, _function_6), _function_7).forEach(_function_8);
          final Functions.Function1<Diagnostic, Boolean> _function_9 = (Diagnostic it) -> {
            int _severity = it.getSeverity();
            return Boolean.valueOf((_severity == Diagnostic.WARNING));
          };
          final Functions.Function1<Diagnostic, String> _function_10 = (Diagnostic it) -> {
            return it.getMessage();
          };
          final Consumer<String> _function_11 = (String msg) -> {
            errorManager.warnings.put(ps, msg);
          };
          IterableExtensions.<Diagnostic, String>map(IterableExtensions.<Diagnostic>filter(diags, _function_9), _function_10).forEach(_function_11);
          final Functions.Function1<Diagnostic, Boolean> _function_12 = (Diagnostic it) -> {
            int _severity = it.getSeverity();
            return Boolean.valueOf((_severity == Diagnostic.INFO));
          };
          final Functions.Function1<Diagnostic, String> _function_13 = (Diagnostic it) -> {
            return it.getMessage();
          };
          final Consumer<String> _function_14 = (String msg) -> {
            errorManager.infos.put(ps, msg);
          };
          IterableExtensions.<Diagnostic, String>map(IterableExtensions.<Diagnostic>filter(diags, _function_12), _function_13).forEach(_function_14);
        }
        // Guava's get returns an empty collection for an absent key, so a setting with no messages
        // simply skips the copy.
        final Collection<String> errors = errorManager.errors.get(ps);
        int _size_1 = errors.size();
        boolean _greaterThan_1 = (_size_1 > 0);
        if (_greaterThan_1) {
          final Consumer<String> _function_15 = (String msg) -> {
            // Copies into the lists created above. If settings A and B share pin P, and A has
            // error "x" while B has warning "y", P ends up as ERROR [x], WARNING [y] and INFO []
            // (empty).
            errorsMap.get(pin).get(Integer.valueOf(Diagnostic.ERROR)).add(msg);
          };
          errors.forEach(_function_15);
        }
        // Only error and warning messages are copied into the pin's lists, so the INFO list keeps
        // its initial contents.
        final Collection<String> warnings = errorManager.warnings.get(ps);
        int _size_2 = warnings.size();
        boolean _greaterThan_2 = (_size_2 > 0);
        if (_greaterThan_2) {
          final Consumer<String> _function_16 = (String msg) -> {
            errorsMap.get(pin).get(Integer.valueOf(Diagnostic.WARNING)).add(msg);
          };
          warnings.forEach(_function_16);
        }
      }
    }
    return errorsMap;
  }
  
  /**
   * Refreshes the model's project to full depth so generated files appear in the workspace. Models
   * outside a platform resource URI are skipped. A CoreException is printed, and any other
   * throwable is rethrown unchecked.
   */
  public static void updateExplorer(final EObject model) {
    final IProject project = PinCfgHtmlGenerator.getProject(model);
    if (project!=null) {
      try {
        NullProgressMonitor _nullProgressMonitor = new NullProgressMonitor();
        project.refreshLocal(IResource.DEPTH_INFINITE, _nullProgressMonitor);
      } catch (final Throwable _t) {
        if (_t instanceof CoreException) {
          final CoreException e = (CoreException)_t;
          e.printStackTrace();
        } else {
          throw Exceptions.sneakyThrow(_t);
        }
      }
    }
  }
  
  /**
   * Name of the alternate function selected in the setting's config.
   */
  public static String getFunctionName(final PinSetting pinSetting) {
    return pinSetting.getConfig().getAlt().getName();
  }
}
