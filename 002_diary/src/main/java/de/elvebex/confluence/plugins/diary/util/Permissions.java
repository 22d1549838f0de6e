/*
 * Checks whether the currently authenticated user may edit a given object, using Confluence's
 * permission manager. The manager is looked up lazily and cached in a static field.
 * throwIfCurrentUserCanNotEdit wraps canCurrentUserEdit so that a denial becomes an
 * ExceptionWithoutStacktrace.
 */
package de.elvebex.confluence.plugins.diary.util;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.spring.container.ContainerManager;

import de.elvebex.confluence.plugins.diary.exception.ExceptionWithoutStacktrace;

/***
 * Utility to deal with Permissions
 */
public class Permissions {
    private static PermissionManager permissionManager;

    private Permissions(){}
    
    private static PermissionManager getPermissionManager(){
    	if (permissionManager == null) {
    		permissionManager = (PermissionManager)ContainerManager.getComponent("permissionManager");
    	}
    	return permissionManager;
    }
    
    public static boolean canCurrentUserEdit(Object object) {
    	boolean result = false;
    	PermissionManager permissionManager = getPermissionManager();
    	ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
    	// With no logged-in user, no permission manager or a null object, the answer stays false,
    	// so anonymous requests are never granted edit.
    	if(currentUser != null && permissionManager != null && object != null){
    		result = permissionManager.hasPermission(currentUser , Permission.EDIT, object);
    	}
    	return result;
    }
    
    /**
     * Lets callers guard an edit with a single call; the message is fixed and does not name the
     * object.
     */
    public static void throwIfCurrentUserCanNotEdit(Object object) throws ExceptionWithoutStacktrace {
    	if(!Permissions.canCurrentUserEdit(object)){
    		throw new ExceptionWithoutStacktrace("Current user has no edit permissions!");
    	}
    }
}
