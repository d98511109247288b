/*
 * Gives each user role a fixed set of Privilege values and answers whether a role holds a given
 * one. The sets are nested: user holds every guest privilege, and administrator holds every user
 * privilege.
 */
package com.elbenia.sflowtrend.api.model;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum UserRole {
	
	administrator(EnumSet.of(
		Privilege.unprotected,
		Privilege.basic,
		Privilege.changeOwnPassword, 
		Privilege.configureServer, 
		Privilege.configureSwitch,
		Privilege.editUsers, 
		Privilege.runTrace,
		Privilege.editReport, 
		Privilege.deleteReportResult, 
		Privilege.runReportSaveResult, 
		Privilege.cancelReportSchedule, 
		Privilege.setLicense,
		Privilege.setPreferences, 
		Privilege.writeUserFile)), 
	user(EnumSet.of(
		Privilege.unprotected,
		Privilege.basic,
		Privilege.changeOwnPassword, 
		Privilege.deleteReportResult, 
		Privilege.runReportSaveResult, 
		Privilege.setPreferences, 
		Privilege.writeUserFile)),
	guest(EnumSet.of(
		Privilege.unprotected,
		Privilege.basic));
	
	private EnumSet<Privilege> permissions;
	
	private UserRole(EnumSet<Privilege> permissions) {
		this.permissions = permissions;
	}
	
	/**
	 * Example: user.hasPermission(Privilege.configureServer) is false, while administrator gives
	 * true.
	 */
	public boolean hasPermission(Privilege permission) {
		return permissions.contains(permission);
	}
	
	/**
	 * Package-private; the view stops callers from changing the set shared by every use of the
	 * constant.
	 */
	Set<Privilege> getPermissions() {
		return Collections.unmodifiableSet(permissions);
	}
}
