package com.st.stellar.pinmap.pincfg.htmlGenerator.runtime;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.st.stellar.pinmap.PinCfgRuntimeModule;
import com.st.stellar.pinmap.PinCfgStandaloneSetup;
import com.st.stellar.pinmap.PinmapDslStandaloneSetup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.plugin.EcorePlugin;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xtext.generator.GeneratorContext;
import org.eclipse.xtext.generator.IGenerator2;
import org.eclipse.xtext.generator.JavaIoFileSystemAccess;
import org.eclipse.xtext.util.CancelIndicator;
import org.eclipse.xtext.util.Modules2;

/**
 * The start: does what Eclipse's "generate HTML diagram" action does for this generator.
 * Usage: GenerateHTMLDiagram <output folder> <file.pincfg>...
 */
public class GenerateHTMLDiagram {
	
	/**
	 * The cancel indicator by which the generator recognises an HTML run. It never cancels.
	 */
	public static class GenerateHTMLDiagramCancelIndicator implements CancelIndicator {
		
		@Override
		public boolean isCanceled() {
			return false;
		}
	}
	
	public static void main(String[] args) {
		generate(args[0], Arrays.copyOfRange(args, 1, args.length));
	}
	
	/**
	 * Registers both languages, loads each file as platform:/resource/<its folder's name>/<file>
	 * and generates its diagram into outputFolder. Returns the loaded resources.
	 */
	public static List<Resource> generate(String outputFolder, String... files) {
		new PinmapDslStandaloneSetup().createInjectorAndDoEMFRegistration();
		Injector injector = Guice.createInjector(Modules2.mixin(new PinCfgRuntimeModule(), new HtmlGeneratorRuntimeModule()));
		new PinCfgStandaloneSetup().register(injector);
		ResourceSet resourceSet = injector.getInstance(ResourceSet.class);
		IGenerator2 generator = injector.getInstance(IGenerator2.class);
		JavaIoFileSystemAccess fsa = injector.getInstance(JavaIoFileSystemAccess.class);
		fsa.setOutputPath(outputFolder);
		GeneratorContext context = new GeneratorContext();
		context.setCancelIndicator(new GenerateHTMLDiagramCancelIndicator());
		List<Resource> resources = new ArrayList<Resource>();
		for (String file : files) {
			File project = new File(file).getAbsoluteFile().getParentFile();
			EcorePlugin.getPlatformResourceMap().put(project.getName(), URI.createFileURI(project.getPath() + "/"));
			URI uri = URI.createPlatformResourceURI(project.getName() + "/" + new File(file).getName(), true);
			Resource resource = resourceSet.getResource(uri, true);
			generator.doGenerate(resource, fsa, context);
			resources.add(resource);
		}
		return resources;
	}
}
