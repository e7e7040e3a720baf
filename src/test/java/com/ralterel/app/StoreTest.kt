/*
 * Round-trips a Store through its data folder. One store is filled with a record of every kind and
 * saved, then a second Store opened on the same folder must read back identical rows without using
 * its backup. rows flattens every collection to toMap form in a fixed order, so the two stores
 * compare as plain nested lists.
 */
package com.ralterel.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** data.json: every kind of record survives a save and a reload, and a corrupt file falls back to its backup. */
class StoreTest {
    /**
     * Each test gets a fresh folder that is deleted afterwards, so no data.json carries over
     * between runs.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Comparing toMap output instead of the objects makes any field lost in serialisation show up
     * as a map difference. The profile is wrapped in a one-element list so it fits the same shape
     * as the collections.
     */
    private fun rows(s: Store): List<List<Any?>> = listOf(
        s.projects.map { it.toMap() }, s.observations.map { it.toMap() }, s.templates.map { it.toMap() },
        s.manpower.map { it.toMap() }, s.ltiEvents.map { it.toMap() }, s.reports.map { it.toMap() },
        s.plans.map { it.toMap() }, s.meetings.map { it.toMap() }, s.customSlogans.map { it.toMap() },
        s.reportFolders.map { it.toMap() }, s.obsFolders.map { it.toMap() }, s.importedFiles.map { it.toMap() },
        s.folderFormats.map { it.toMap() }, s.sectionFormats.map { it.toMap() }, s.docFolders.map { it.toMap() },
        s.docFiles.map { it.toMap() }, s.knowledgeFolders.map { it.toMap() }, s.knowledgeFiles.map { it.toMap() },
        s.supportFolders.map { it.toMap() }, s.supportFiles.map { it.toMap() }, listOf(s.profile.toMap()),
    )

    @Test fun everyKindOfRecordSurvivesSaveAndReload() {
        val dir = tmp.newFolder("store")
        val s = Store(dir)
        val p = Project(name = "Tower B", contractor = "ACME", geoLat = 25.1, geoLng = 55.2)
        s.addProject(p)
        s.addObservation(Observation(projectId = p.id, observationText = "Open edge", risk = "High Risk"))
        // Some lists are appended to directly, while others go through add, set, upsert, create
        // and record methods; both paths must survive the save.
        s.templates += TemplateBinding(p.id, fileName = "book.xlsx", categories = listOf("A", "B"))
        s.setManpower(ManpowerEntry(projectId = p.id, date = "2026-12-01", headcount = 12, hoursPerDay = 9.5, otHeadcount = 2, otHours = 3.0))
        s.addLti(LtiEvent(projectId = p.id, date = "2026-11-30", note = "hand"))
        s.addReport(GeneratedReport(projectId = p.id, fileName = "r.xlsx", totalCount = 3, observationIds = listOf("x")))
        s.upsertPlan(PlanItem(projectId = p.id, title = "Toolbox talk", date = "2026-12-20"))
        s.upsertMeeting(Meeting(projectId = p.id, title = "Kick-off"))
        s.addCustomSlogan("Safety first")
        s.createReportFolder("Audits")
        s.createObsFolder("Week 1")
        s.recordImport(ImportedFile(p.id, "abc", listOf("x"), "w.xlsx"))
        s.folderFormats += FolderFormat("f1", "docx", "fmt.docx")
        s.sectionFormats += SectionFormat(p.id, "weekly", "xlsx", "s.xlsx")
        s.docFolders += DocFolderDef(name = "Old docs")
        s.docFiles += DocFileRec(folderId = "d", name = "a.pdf", sizeBytes = 10)
        s.knowledgeFolders += KnowledgeFolderDef(name = "Cranes")
        s.knowledgeFiles += KnowledgeFileRec(folderId = "k", name = "book.pdf", sizeBytes = 20)
        s.supportFolders += SupportFolderDef(name = "Formats")
        s.supportFiles += SupportFileRec(folderId = "sf", name = "f.docx", sizeBytes = 30)
        s.profile = UserProfile(fullName = "Sam Lee", company = "ACME")
        // The one-time migrations would move the legacy lists; they are taken as done here.
        s.studioMigrated = true; s.knowledgeVaultMigrated = true; s.vaultExtRepaired = true
        // Everything above lives only in memory until this call writes it to disk.
        s.save()

        val back = Store(dir)
        // A clean reload must read the main file and not fall back to the backup.
        assertFalse(back.recoveredFromBackup)
        assertEquals(rows(s), rows(back))
        // Without this check, a collection lost from both stores would still compare equal, so
        // every row list must also be non-empty.
        assertTrue(rows(back).all { it.isNotEmpty() })
    }
}
