/*
 * Single-method contract for content screens; the returned text becomes the toolbar title.
 */
package com.cylara.mobiaudit.common;

/**
 * A screen shown in MobiAudit's content area; the activity puts its title in the toolbar.
 */
public interface Titled {
	String getTitle();
}
