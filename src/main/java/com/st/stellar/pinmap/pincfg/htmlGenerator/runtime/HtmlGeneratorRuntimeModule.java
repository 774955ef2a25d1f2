/*
 * Guice module that binds the Xtext IGenerator2 service to PinCfgHtmlGenerator, so Xtext's
 * generator infrastructure runs that class.
 */
package com.st.stellar.pinmap.pincfg.htmlGenerator.runtime;

import org.eclipse.xtext.generator.IGenerator2;
import org.eclipse.xtext.service.AbstractGenericModule;

@SuppressWarnings("all")
public class HtmlGeneratorRuntimeModule extends AbstractGenericModule {
  public Class<? extends IGenerator2> bindIGenerator2() {
    return PinCfgHtmlGenerator.class;
  }
}
