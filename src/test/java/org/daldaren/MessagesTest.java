/*
 * Checks that two Messages constants hold their exact English texts, so any changed wording of
 * these messages fails here.
 */
package org.daldaren;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessagesTest {

    @Test
    public void fieldsHoldTheTextOfMessagesProperties() {
        assertEquals("Cannot resolve the workspace path.", Messages.Workspaces_CannotResolveWorkspacePathError);
        assertEquals("The workspace version is incompatible with this application.",
                Messages.Workspaces_IncompatibleWorkspaceVersionError);
    }

}
