/*
 * Holds the policy wording and its revision label in one Kotlin object, so every screen reads the
 * same copy. PolicyActivity shows TEXT in its policy view in both normal and gate mode. When the
 * user ticks the agreement box and accepts, PolicyActivity copies VERSION into the local profile
 * with the acceptance time and saves it. The heading of TEXT is built from VERSION, so the
 * revision the user reads and the revision written to the profile cannot drift apart. The object
 * holds no mutable state, and TEXT is built once, on first access to the object.
 */
package com.ralterel.app

/**
 * The account / acceptable-use / recording policy text and its version.
 */
object PolicyText {
    /**
     * As a compile-time constant, its value is copied into PolicyActivity when that class is
     * compiled. The accept handler stores this exact string as the profile's policyVersion. A
     * change to the wording that should count as a new revision therefore needs a new value here;
     * otherwise a profile that accepted the old wording carries the same label as one that
     * accepted the new wording.
     */
    const val VERSION = "1.3"

    /**
     * It cannot be const because of the $VERSION template and the trimIndent call, so it is built
     * once when the object initializes. trimIndent takes the smallest indent among non-blank
     * lines, which is zero here since every line starts at the margin, so it only drops the blank
     * first and last lines. The text therefore starts at the title and ends after the confirmation
     * sentence, with inner blank lines kept as paragraph gaps. Sections refer to each other by
     * number (sections 5 and 11), so renumbering needs those references updated.
     */
    val TEXT = """
Safety Observer — Account & Acceptable-Use Policy and Privacy Notice
Policy version $VERSION · Effective 23 October 2026

Please read this policy carefully. You must read it and tap "I have read and accept" before you create an account or use Safety Observer. By accepting, you confirm that you understand and agree to everything below.

1. About Safety Observer
Safety Observer is a professional tool for health, safety and environment (HSE) work: recording safety observations and close-outs, generating reports and safety documents, tracking manpower and safe manhours, and related reference tools. It is provided by the developer named in the "Contact" section of this policy ("the Owner").

2. Who may hold an account
You may create an account only if you are 18 years or older and the details you give are true and belong to you. One person holds one account. You must not create an account for another person, use another person's identity details, or share your account or sign-in credentials with anyone.

3. Identity details we ask for, and why
To create and keep an account we ask for your full name, your sex, your nationality (optional), your phone number, email address, profession, skills, achievements, and your city and country of residence. We also ask for ONE identity document: either your national identity card number and the card's expiry date, or your passport number and its expiry date — you choose which one; the other is not required. We ask for these details so the Owner can confirm that account holders are real, identifiable professionals, can contact you about your account, and can review who is using the service. Giving false identity details is a policy violation and may lead to your account being blocked.
During registration you are also asked to take a selfie photograph. The selfie is stored as a small image inside your account record so the Owner can visually compare it with your identity details when reviewing your account. The selfie is reviewed by a person only — Safety Observer does not use automated face recognition or face matching of any kind.
During registration you must also photograph your national ID card or the photo page of your passport — whichever document you provide — using your device's camera. Gallery images are not accepted for these photographs or for your selfie, so each photograph is taken live. The photograph is stored as a small image inside your account record, together with the details you type, so the Owner can compare the document with your selfie and your typed details when reviewing your account. After reviewing, the Owner records a result on your account — Pending, Verified or Rejected — and you can see the current result in your Profile.
On Android, the registration screen can also read the document you photograph and fill its details (number, expiry date, nationality) into the form for you. This reading happens entirely on your device — the photograph is not sent anywhere for reading — and it only fills empty fields. You must check every filled detail and correct anything wrong before saving: what you save is your responsibility, exactly as if you had typed it.

4. Verification
Your email address must be verified before you can use the app: we send a verification message to your email and you must open the link in it. When you create an account, your phone number is verified once: we send a one-time code (OTP) by SMS to the number, you enter it, and the verified number is linked to your account. You do not need a code to sign in afterwards — sign-in is by email and password, or with Google. Keep your verification codes and password private — never share them with anyone, including anyone claiming to represent Safety Observer.

5. Activity and presence records — please read carefully
So the Owner can supervise the service, Safety Observer records your activity in the app, including: when you sign in and sign out; when you create or close an observation; when you generate a report or a document; when you build a CV; when you use search; and when you change settings. The app also records whether you are currently online, when you were last active, and how much time you spend using the app.
These records are stored in your account and are visible to the Owner in an administration console. By accepting this policy you agree to this recording. Records are kept in append-only form: they cannot be edited or deleted from inside the app.

6. Your responsibilities
You are responsible for everything done through your account. You must keep your password and verification codes secret, and tell the Owner immediately if you believe someone else has used your account. The work content you create (observations, reports, documents) is your professional responsibility: check AI-drafted text before you rely on it or issue it, exactly as you would check any draft.

7. Acceptable use
You agree that you will NOT:
- give false identity details, impersonate another person, or create accounts for others;
- share your account, password or one-time codes with any other person;
- use the app for anything unlawful, unsafe, harassing, defamatory or fraudulent;
- enter personal data about other people that you have no right to share, or confidential information belonging to an employer or client that you are not authorised to use in this app;
- try to bypass sign-in, verification, blocking or any other security measure, or probe, copy or interfere with the service, its data or other users' accounts;
- upload or generate content that infringes another person's rights.
Formats and templates you attach remain the property of their owners; only attach material you are entitled to use.

8. Violations and blocking
The Owner may review accounts and activity records at any time. If the Owner believes you have broken this policy, the Owner may block your account — immediately and without prior notice where the violation is serious. A blocked account cannot sign in or use the app, and the block reason is recorded. If you believe a block is a mistake, contact the Owner at the address in section 11 and the Owner will review it.

9. Privacy — your data
Your account data is stored in the Owner's Firebase project (Google Cloud, Dammam region) under your own account tree. Your projects, observations, reports, documents and profile are visible to you when you sign in; the Owner can see your registration details, your activity and presence records, and — for account supervision — your account data. We do not sell your personal data. Data is used only to run the service, verify identity, supervise accounts and keep the service secure. When you are signed in and sync is on, your records — and, with Full Restore, the files behind them (observation and close-out photos, generated report and document files, your profile photo, company logo and uploaded CV) — are kept in your own account's cloud storage as well as on your device, so a replacement device can restore them; the sync status in the app tells you when a sync moved records only and files stayed on the device. You may ask the Owner at any time what data is held about you, and to correct it or delete your account and its data; contact the Owner at the address in section 11. You can also delete your account yourself at any time from your Profile screen ("Delete my account"): deletion removes your sign-in, your account record and your cloud data, and the copy of your data stored on the device you use. Deleting your account deletes your account record and associated data, subject to any legal duty to retain records.

10. Changes to this policy
This policy may be updated. When the policy version changes, you will be asked to read and accept the new version before you continue using the app. Continuing to use the app after accepting a new version means the new version applies to you.

11. Contact
Questions about this policy, your account or your data: Jordan Reyes, owner@mail.example.

By tapping "I have read and accept" you confirm: you have read this policy; the identity details you will provide are true and yours; and you agree to the activity and presence recording described in section 5.
""".trimIndent()
}
