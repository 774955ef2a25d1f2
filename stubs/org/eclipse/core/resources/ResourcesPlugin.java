// Stand-in for the Eclipse workspace: the real bundle only works inside a running Eclipse, the host
// of this plug-in. Its project refreshes by printing the name of the project it refreshed.
package org.eclipse.core.resources;

public final class ResourcesPlugin {

	public static IWorkspace getWorkspace() {
		return () -> name -> (depth, monitor) -> System.out.println("Refreshed project " + name);
	}
}
