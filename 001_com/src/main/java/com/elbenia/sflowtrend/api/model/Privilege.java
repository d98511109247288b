/*
 * Plain enum of privilege names. name() returns each identifier exactly as written in lower camel
 * case, and ordinals follow declaration order.
 */
package com.elbenia.sflowtrend.api.model;

/**
 * Authorization privileges of the programming interface.
 */
public enum Privilege {
	unprotected,
	basic,
	editUsers,
	changeOwnPassword,
	configureSwitch,

	configureServer,
	runTrace,
	editReport,

	deleteReportResult,
	runReportSaveResult,
	cancelReportSchedule,
	setLicense,
	setPreferences,

	writeUserFile
}
