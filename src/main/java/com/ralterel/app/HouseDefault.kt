/*
 * Declares eighteen plain constants with no properties or methods, so each one's ordinal follows
 * its place in this list.
 */
package com.ralterel.app

enum class HouseDefault {
    EMPTY,
    TODAY_ISO,
    TODAY_DDMMYYYY,
    TODAY_LONG,
    TODAY_MMDDYYYY,
    TODAY_MONTH_YEAR,
    PROJECT_NAME,
    PROJECT_CONTRACTOR,
    PROJECT_LOCATION,
    PROJECT_PROGRAMME,
    LEAD_ASSESSOR,
    PREPARED_BY,
    REVIEWED_BY,
    ENTITY_PCT,
    HS_MANAGER,
    PROJECT_MANAGER,
    TRACKER_TITLE,
    DEPT_PROJECT,
}
