// Stand-in for the Eclipse workspace (see ResourcesPlugin).
package org.eclipse.core.resources;

public interface IWorkspaceRoot {

	public IProject getProject(String name);
}
