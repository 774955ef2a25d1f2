// Stand-in for the Eclipse workspace (see ResourcesPlugin).
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IResource {

	public static final int DEPTH_INFINITE = 2;

	public void refreshLocal(int depth, IProgressMonitor monitor) throws CoreException;
}
