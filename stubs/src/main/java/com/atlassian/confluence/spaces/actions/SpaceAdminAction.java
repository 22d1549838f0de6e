// Stand-in for Confluence's base class of space administration actions.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class SpaceAdminAction extends ConfluenceActionSupport {
}
