/*
 * Guest CSV preview: column names, row cells, source text and ignored columns.
 */
package app.torverel.android

data class GuestCsvPreview(
    val columns: List<String>,
    val rows: List<List<String>>,
    val csv: String,
    val ignoredColumns: List<String> = emptyList()
)
