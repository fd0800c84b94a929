/*
 * Single-method contract implemented by content screens; the returned id selects the drawer entry.
 */
package com.cylara.mobiaudit.common;

/**
 * A screen shown in MobiAudit's content area; the activity marks the drawer item whose id it
 * reports.
 */
public interface MailboxListener {
	int getNavItemId();
}
