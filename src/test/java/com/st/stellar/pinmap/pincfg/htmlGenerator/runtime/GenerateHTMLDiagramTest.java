/*
 * Runs the standalone generator on the demo examples into a temporary folder. It checks the
 * written HTML, the per-pin messages and Xtext validation. Pages are read back with cell, which
 * picks out a table cell by splitting the markup. loadBad builds a project folder that holds
 * copies of the demo family and board next to a settings file with one of each mistake. The LQFP
 * test captures System.out because the workspace's project refresh reports by printing.
 */
package com.st.stellar.pinmap.pincfg.htmlGenerator.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinmapDsl.Pin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.generator.GeneratorContext;
import org.eclipse.xtext.generator.IGenerator2;
import org.eclipse.xtext.generator.JavaIoFileSystemAccess;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.util.CancelIndicator;
import org.eclipse.xtext.validation.CheckMode;
import org.eclipse.xtext.validation.Issue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GenerateHTMLDiagramTest {
	
	/** One of each mistake: led1 is named like the board's LED1, CAN0_TX is used twice, PB0 is the board's pad, IO lacks two fields. */
	private static final String BAD = "import \"family.pinmap\"\nsettings bad\ninclude \"board.pincfg\"\nmodule M {\n"
			+ "pin led1 pad SR6x.PA0 function SR6x.PA0.CAN0_TX\npin TX2 pad SR6x.PA1 function SR6x.PA0.CAN0_TX\n"
			+ "pin USED pad SR6x.PB0\npin IO pad SR6x.PA2 fields { SR6x.PUE = 1 }\n}\n";
	
	@TempDir
	Path out;
	
	private Resource load(String file) {
		// Each call registers the languages and builds a new injector and ResourceSet; with a
		// single file, the first resource returned is that file's.
		return GenerateHTMLDiagram.generate(out.toString(), file).get(0);
	}
	
	private Resource loadBad() throws Exception {
		// The folder is named bad, so the file loads as platform:/resource/bad/bad.pincfg, and its
		// relative imports find the copies beside it.
		Path project = Files.createDirectories(out.resolve("bad"));
		for (String name : new String[] { "family.pinmap", "board.pincfg" }) {
			Files.copy(Path.of("examples/demo", name), project.resolve(name));
		}
		Files.writeString(project.resolve("bad.pincfg"), BAD);
		return load(project.resolve("bad.pincfg").toString());
	}
	
	private static PinCfgHtmlGenerator generator(Resource resource) {
		// The cast reaches generator methods that IGenerator2 lacks, such as generateHTMLLQFP and
		// generateErrors.
		return (PinCfgHtmlGenerator) ((XtextResource) resource).getResourceServiceProvider().get(IGenerator2.class);
	}
	
	private static PinConfiguration cfg(Resource resource) {
		return (PinConfiguration) resource.getContents().get(0);
	}
	
	/** The inside of the table cell at row and column. */
	private static String cell(String html, int row, int column) {
		// Element 0 of each split is what comes before the first match, so row r and column c sit
		// at index r + 1 and c + 1.
		String tr = html.split("<tr>")[row + 1];
		// The regex drops the rest of the opening tag up to ">" and everything from "</td>" on.
		// For example, ' class="free" title="">3<br>PA2</td>' gives "3<br>PA2", and an empty
		// "<td></td>" gives "".
		return tr.split("<td")[column + 1].replaceAll("(?s)^[^>]*>|</td>.*", "");
	}
	
	/** Runs the generator on resource into folder, as a build with that cancel indicator does. */
	private static void doGenerate(Resource resource, String folder, CancelIndicator cancelIndicator) {
		JavaIoFileSystemAccess fsa = ((XtextResource) resource).getResourceServiceProvider().get(JavaIoFileSystemAccess.class);
		fsa.setOutputPath(folder);
		GeneratorContext context = new GeneratorContext();
		context.setCancelIndicator(cancelIndicator);
		generator(resource).doGenerate(resource, fsa, context);
	}
	
	private String read(String name) throws Exception {
		return Files.readString(out.resolve(name));
	}
	
	@Test
	public void lqfpExampleWritesItsPageAndRefreshesTheProject() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Resource resource = load("examples/demo/app.pincfg");
			// The same file is loaded again through its file: URI, and that resource is the one
			// generated below.
			Resource fileResource = resource.getResourceSet().getResource(URI.createFileURI(new File("examples/demo/app.pincfg").getAbsolutePath()), true);
			doGenerate(fileResource, out.toString(), new GenerateHTMLDiagram.GenerateHTMLDiagramCancelIndicator());
		} finally {
			System.setOut(stdout);
		}
		assertTrue(read("app.html").contains("<title>app - LQFP8</title>"));
		// Across both runs of the generator, the only thing printed must be this one refresh line.
		assertEquals("Refreshed project demo", printed.toString().trim());
	}
	
	@Test
	public void bgaExampleWritesTheBallGrid() throws Exception {
		load("examples/demo/bgaapp.pincfg");
		String html = read("bgaapp.html");
		// Letter B is row 1 and number 3 is column 2, so ball B3 sits at (1, 2); the place at (1,
		// 1) holds no ball and stays an empty cell.
		assertEquals("B3<br>PB0", cell(html, 1, 2));
		assertEquals("", cell(html, 1, 1));
		assertEquals("A3<br>PA2<br>SCK: SPI0_SCK", cell(html, 0, 2));
	}
	
	@Test
	public void ordinaryBuildWritesNothing() throws Exception {
		Resource resource = load("examples/demo/app.pincfg");
		File build = Files.createDirectory(out.resolve("build")).toFile();
		// NullImpl is not the HTML run's indicator, so this run must write no file into build.
		doGenerate(resource, build.getPath(), CancelIndicator.NullImpl);
		assertEquals(0, build.list().length);
	}
	
	@Test
	public void generateHTMLLQFPPutsPinsOnTheirSides() throws Exception {
		Resource resource = load("examples/demo/app.pincfg");
		String html = generator(resource).generateHTMLLQFP(cfg(resource));
		// Eight pins give side 2 and a 4 by 4 grid. Pin 1 is at (1, 0), pin 3 at (3, 1), pin 5 at
		// (2, 3), pin 8 at (0, 1), and the name at (3 / 2, 3 / 2) = (1, 1).
		assertEquals("1<br>PA0<br>CAN_TX: CAN0_TX", cell(html, 1, 0));
		assertTrue(html.contains("<td class=\"configured\" title=\"\">1<br>"));
		assertEquals("3<br>PA2", cell(html, 3, 1));
		assertEquals("5<br>PB0<br>LED1", cell(html, 2, 3));
		assertEquals("8<br>PB3", cell(html, 0, 1));
		assertEquals("LQFP8", cell(html, 1, 1));
		// A board file has no settings, and generateHTMLLQFP must return null for it.
		assertNull(generator(resource).generateHTMLLQFP(cfg(load("examples/demo/board.pincfg"))));
	}
	
	@Test
	public void generateErrorsPutsEachMessageOnItsPin() throws Exception {
		Resource resource = loadBad();
		PinConfiguration cfg = cfg(resource);
		Map<EObject, Map<Integer, List<String>>> errors = generator(resource).generateErrors(cfg, PinCfgHelper.getAllPinSettings(cfg));
		// Messages come keyed by package Pin; rekeying by pin name lets the checks name pins 1, 2,
		// 3 and 5.
		Map<String, Map<Integer, List<String>>> byPin = errors.entrySet().stream()
				.collect(Collectors.toMap(e -> ((Pin) e.getKey()).getName(), Map.Entry::getValue));
		assertTrue(byPin.get("1").get(Diagnostic.ERROR).containsAll(List.of("Duplicated pin identifier: led1", "Function CAN0_TX is used by more than one pin")));
		assertTrue(byPin.get("2").get(Diagnostic.ERROR).contains("Function CAN0_TX is used by more than one pin"));
		// Pin 5 carries two errors: the board's LED1 clashes by name with led1, and USED takes its
		// pad.
		assertTrue(byPin.get("5").get(Diagnostic.ERROR).containsAll(List.of("Duplicated pin identifier: LED1", "Pad PB0 is already used by pin LED1")));
		// Pin 3 has an error list that is present but empty, next to its missing-field warnings.
		assertEquals(List.of(), byPin.get("3").get(Diagnostic.ERROR));
		assertTrue(byPin.get("3").get(Diagnostic.WARNING).containsAll(List.of("Missing register field PDE in pin IO", "Missing register field OBE in pin IO")));
		String html = read("bad.html");
		// The (?s) flag lets .* cross line breaks, and [^"]* keeps the match inside pin 5's title
		// attribute.
		assertTrue(html.matches("(?s).*<td class=\"error\" title=\"[^\"]*Pad PB0 is already used by pin LED1[^\"]*\">5<br>.*"));
		assertTrue(html.contains("<td class=\"warning\" title=\"Missing register field"));
	}
	
	@Test
	public void checkNoDuplicatedPinNamesReportsEveryMember() throws Exception {
		Resource resource = loadBad();
		Multimap<String, String> errors = HashMultimap.create();
		generator(resource).checkNoDuplicatedPinNames(cfg(resource), errors);
		// Keys are pad names: each name duplicate is reported once, led1 on PA0 and LED1 on PB0.
		assertEquals(Map.of("PA0", List.of("Duplicated pin identifier: led1"), "PB0", List.of("Duplicated pin identifier: LED1")),
				errors.asMap().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> List.copyOf(e.getValue()))));
	}
	
	@Test
	public void xtextValidationReportsOnlyTheFilesOwnPins() throws Exception {
		Resource resource = loadBad();
		List<Issue> issues = ((XtextResource) resource).getResourceServiceProvider().getResourceValidator()
				.validate(resource, CheckMode.ALL, CancelIndicator.NullImpl);
		List<String> messages = issues.stream().map(Issue::getMessage).collect(Collectors.toList());
		assertTrue(messages.containsAll(List.of("Duplicated pin identifier: led1", "Pad PB0 is already used by pin LED1", "Missing register field PDE in pin IO")));
		// Through Xtext only bad.pincfg's own pins are reported, so the board's LED1 duplicate is
		// missing while USED's pad error stays.
		assertFalse(messages.contains("Duplicated pin identifier: LED1"));
		// Every issue must point into bad.pincfg, none into the included board.
		assertTrue(issues.stream().allMatch(issue -> issue.getUriToProblem().toString().contains("bad.pincfg")));
	}
}
