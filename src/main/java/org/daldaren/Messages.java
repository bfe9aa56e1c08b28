package org.daldaren;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	/**
	 * Resolves to "org.daldaren.messages", so translations live in messages*.properties beside
	 * this class.
	 */
	private static final String BUNDLE_NAME = Messages.class.getPackageName() + ".messages"; //$NON-NLS-1$

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}

	/**
	 * Field names must match property keys; NLS fills each public static String at class load.
	 */
	public static String Workspaces_CannotResolveWorkspacePathError;
	public static String Workspaces_IncompatibleWorkspaceVersionError;
}
