/*
 * Lets the user create a project or edit its header fields, then saves it to the store that App
 * provides. onCreate works out which project to edit, picks the report type radio button and fills
 * the fields from that project. The save button's click handler checks the name, copies the
 * trimmed field values into the project, saves it and makes it the active project. If
 * EXTRA_START_GUIDED is true, it then opens GuidedActivity for the project before closing this
 * screen.
 */
package com.ralterel.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Toast

/**
 * Create or edit a project. The fields are the header details of the project.
 * Saving sets the project as the active project.
 */
class ProjectEditActivity : BaseActivity() {

    companion object {
        const val EXTRA_PROJECT_ID = "project_id"
        /** When set, saving also launches the guided report for the project. */
        const val EXTRA_START_GUIDED = "project_start_guided"
        const val EXTRA_REPORT_TYPE = "project_report_type"
    }

    /**
     * Id of the project being edited, set in onCreate; null means a new project will be created on
     * save.
     */
    private var editingId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_project_edit)

        // With no id extra, the screen opens the active project for editing; if there is no active
        // project either, existing stays null and saving creates a new one.
        editingId = intent.getStringExtra(EXTRA_PROJECT_ID) ?: App.activeProjectId(this)
        val existing = editingId?.let { App.store(this).project(it) }

        // The report type comes from the existing project first, then the intent extra, and
        // otherwise defaults to "SCORECARD"; any value that does not normalize to "LEADERSHIP"
        // selects the scorecard button.
        val type = existing?.reportType ?: intent.getStringExtra(EXTRA_REPORT_TYPE)
            ?: "SCORECARD"
        findViewById<RadioGroup>(R.id.rgReportType).check(
            if (ReportTypes.normalize(type) == "LEADERSHIP") R.id.rbTypeLeadership
            else R.id.rbTypeScorecard
        )

        if (existing != null) {
            findViewById<EditText>(R.id.etName).setText(existing.name)
            findViewById<EditText>(R.id.etContractor).setText(existing.contractor)
            findViewById<EditText>(R.id.etAsset).setText(existing.assetName)
            findViewById<EditText>(R.id.etSubsidiary).setText(existing.subsidiary)
            findViewById<EditText>(R.id.etFunctionalGroup).setText(existing.functionalGroup)
            findViewById<EditText>(R.id.etDestination).setText(existing.destinationLocation)
            findViewById<EditText>(R.id.etSiteLocation).setText(existing.location)
            findViewById<EditText>(R.id.etProgram).setText(existing.programNumber)
            findViewById<EditText>(R.id.etLeadAssessor).setText(existing.leadAssessor)
            findViewById<EditText>(R.id.etTeamMembers).setText(existing.teamMembers)
            findViewById<EditText>(R.id.etParticipants).setText(existing.participants)
        }

        findViewById<Button>(R.id.btnSaveProject).setOnClickListener {
            val name = findViewById<EditText>(R.id.etName).text.toString().trim()
            // A blank or whitespace-only name stops the save here, so nothing is stored and the
            // screen stays open.
            if (name.isEmpty()) {
                Toast.makeText(this, "Project Name is required", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            val store = App.store(this)
            // An existing project is changed in place, which is why store.save() on the save line
            // is enough to keep the edits, while a new Project has to go through addProject.
            val project = existing ?: Project()
            project.reportType =
                if (findViewById<RadioGroup>(R.id.rgReportType)
                        .checkedRadioButtonId == R.id.rbTypeLeadership
                ) "LEADERSHIP" else "SCORECARD"
            project.name = name
            project.contractor = findViewById<EditText>(R.id.etContractor).text.toString().trim()
            project.assetName = findViewById<EditText>(R.id.etAsset).text.toString().trim()
            project.subsidiary = findViewById<EditText>(R.id.etSubsidiary).text.toString().trim()
            project.functionalGroup =
                findViewById<EditText>(R.id.etFunctionalGroup).text.toString().trim()
            project.destinationLocation =
                findViewById<EditText>(R.id.etDestination).text.toString().trim()
            // The site location is passed to applyLocation as typed, without the trim used for the
            // other fields.
            project.applyLocation(findViewById<EditText>(R.id.etSiteLocation).text.toString())
            project.programNumber = findViewById<EditText>(R.id.etProgram).text.toString().trim()
            project.leadAssessor = findViewById<EditText>(R.id.etLeadAssessor).text.toString().trim()
            project.teamMembers = findViewById<EditText>(R.id.etTeamMembers).text.toString().trim()
            project.participants = findViewById<EditText>(R.id.etParticipants).text.toString().trim()

            if (existing == null) store.addProject(project) else store.save()
            // Saving sets this as the active project.
            App.setActiveProjectId(this, project.id)
            Toast.makeText(this, "Project saved", Toast.LENGTH_SHORT).show()

            // The guided screen gets the project id and the report type that was just saved, so it
            // matches the radio button choice even when the type was changed here.
            if (intent.getBooleanExtra(EXTRA_START_GUIDED, false)) {
                startActivity(
                    Intent(this, GuidedActivity::class.java)
                        .putExtra("guided_project_id", project.id)
                        .putExtra("guided_output_type", project.reportType)
                )
            }
            // finish runs after startActivity, so going back from the guided screen does not
            // return to this form.
            finish()
        }
    }
}
