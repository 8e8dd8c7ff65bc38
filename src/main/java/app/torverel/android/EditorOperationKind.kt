/*
 * Names each kind of write operation the editor performs, from guest creation to table assignment.
 */
package app.torverel.android

enum class EditorOperationKind {
    GUEST_CREATE,
    GUEST_UPDATE,
    COMPANION_CREATE,
    CONTENT_SAVE,
    RSVP_SAVE,
    TABLE_ASSIGN,
}
