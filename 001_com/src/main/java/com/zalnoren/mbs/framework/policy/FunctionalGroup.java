package com.zalnoren.mbs.framework.policy;

import java.util.Locale;

import org.osgi.framework.Bundle;
import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * A named permission set owned by a source bundle, with an alias and description that may vary by
 * locale. Instances come from PolicyManager.
 */
public interface FunctionalGroup {

	/**
	 * Return the alias of the functional group
	 */
	public String getAlias();

	/**
	 * Return the alias of the functional group by specified locale
	 * 
	 * @param locale the locale of the alias
	 */
	public String getAlias(Locale locale);

	/**
	 * Return the general description of the functional group
	 */
	public String getDescription();
	
	/**
	 * Set the general description of the functional group
	 * 
	 * @param description the new description
	 */
	public void setDescription(String description);

	/**
	 * Return the description of the functional group by specified locale
	 * 
	 * @param locale the locale of the description
	 */
	public String getDescription(Locale locale);

	/**
	 * Return the bundle that created the functional group
	 */
	public Bundle getSource();

	/**
	 * Set the source of the functional group
	 * 
	 * @param source the bundle that created the functional group
	 */
	public void setSource(Bundle source);

	/**
	 * Return the localization file containing all locales, supported by the
	 * functional group.
	 */
	public String getLocalizationFile();
	
	/**
	 * Sets the file that getLocalizationFile returns, which names the locales the group supports.
	 */
	public void setLocalizationFile(String locFile);
	
	/**
	 * Returns the permissions that are defined for the passed functional group.
	 * 
	 * @return the permissions
	 */
	public PermissionInfo[] getPermissions();

}
