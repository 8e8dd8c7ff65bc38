/*
 * Turns pasted CSV text into validated guest rows and a normalized CSV for preview.
 * previewGuestCsv first splits the text into records with a quote-aware character scanner. It then
 * optionally strips a spreadsheet-escaping column, maps header cells through aliases using clean,
 * and checks each data row. Each accepted row is emitted in a fixed ten-column order. Any rejected
 * input ends the call through require or error, carrying a localized message, so callers get
 * either a complete preview or an exception.
 */
package app.torverel.android

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import java.io.StringReader
import java.text.Normalizer

/**
 * The returned preview holds the fixed header list, the normalized rows, the serialized CSV and
 * the original header cells that matched no alias.
 */
internal fun previewGuestCsv(context: Context, input: String): GuestCsvPreview {
    require(input.length <= 100_000) { context.getString(R.string.csv_el_archivo_supera_100_kb) }
    // Picks the candidate that occurs most often in the first line, ignoring quotes. On a tie
    // maxBy keeps the earliest candidate, so "a;b,c" or a line with neither yields ','.
    val delimiter = listOf(',', ';', '\t').maxBy { candidate -> input.lineSequence().firstOrNull().orEmpty().count { it == candidate } }
    val records = mutableListOf<MutableList<String>>()
    var row = mutableListOf<String>()
    val cell = StringBuilder()
    // Flips on every unescaped quote, even in the middle of a cell, so a"b"c reads as abc.
    var quoted = false
    var index = 0
    while (index < input.length) {
        when (val char = input[index]) {
            '"' -> {
                // Inside a quoted section, a doubled quote adds one literal quote and skips the
                // second character.
                if (quoted && index + 1 < input.length && input[index + 1] == '"') {
                    cell.append('"')
                    index++
                } else quoted = !quoted
            }
            delimiter -> if (quoted) cell.append(char) else {
                row += cell.toString()
                cell.clear()
            }
            '\n', '\r' -> {
                if (quoted) cell.append(char)
                else {
                    // Treats CRLF as a single break; a lone CR also ends the record.
                    if (char == '\r' && index + 1 < input.length && input[index + 1] == '\n') index++
                    row += cell.toString()
                    cell.clear()
                    // Drops records whose cells are all blank, so empty lines never count toward
                    // the row limit.
                    if (row.any(String::isNotBlank)) records += row
                    row = mutableListOf()
                }
            }
            else -> cell.append(char)
        }
        index++
    }
    require(!quoted) { context.getString(R.string.csv_hay_una_celda_entre_comillas_sin_cerrar) }
    // Flushes the last record when the input has no trailing line break.
    row += cell.toString()
    if (row.any(String::isNotBlank)) records += row
    // Requires one header plus 1 to 100 data rows.
    require(records.size in 2..101) { context.getString(R.string.csv_incluye_una_cabecera_y_entre_1_y_100) }

    val aliases = mapOf(
        "name" to "guestName", "nombre" to "guestName", "guestname" to "guestName", "invitado" to "guestName",
        "mesa" to "tableNumber", "table" to "tableNumber", "tablenumber" to "tableNumber",
        "maxplusones" to "maxPlusOnes", "maxacompanantes" to "maxPlusOnes", "plusones" to "plusOnes",
        "acompanantes" to "plusOnes", "companions" to "plusOnes", "confirmed" to "attending",
        "confirmado" to "attending", "attending" to "attending", "dieta" to "dietaryRestrictions",
        "dietary" to "dietaryRestrictions", "dietaryrestrictions" to "dietaryRestrictions",
        "message" to "message", "mensaje" to "message", "customfields" to "customFields",
        "campospersonalizados" to "customFields", "contactphone" to "contactPhone",
        "telefono" to "contactPhone", "telefonocontacto" to "contactPhone", "phone" to "contactPhone",
        "initials" to "initials", "iniciales" to "initials"
    )
    val encodingHeader = records.first().indexOfFirst { clean(it) == "duraracsvencoding" }
    if (encodingHeader >= 0) {
        require(records.first().count { clean(it) == "duraracsvencoding" } == 1) {
            context.getString(R.string.csv_hay_columnas_repetidas)
        }
        // Every data row must hold the exact marker in that column; a missing cell also fails.
        for (row in records.indices.drop(1)) {
            require(records[row].getOrNull(encodingHeader) == "spreadsheet-safe-v1") {
                context.getString(R.string.csv_unsupported_encoding)
            }
            records[row] = records[row].map { value ->
                val escaped = value.removePrefix("'")
                // Removes a leading apostrophe only when the rest would itself need escaping. That
                // means another apostrophe, a formula sign after optional whitespace or control
                // characters, or a leading tab or line break. So "'=SUM" becomes "=SUM", while
                // "'Ana" is kept as is.
                if (value.startsWith("'") && (
                        escaped.startsWith("'") ||
                            Regex("^[\\s\\u0000-\\u001f]*[=+\\-@]").containsMatchIn(escaped) ||
                            escaped.firstOrNull() in listOf('\t', '\r', '\n')
                        )
                ) escaped else value
            }.filterIndexed { column, _ -> column != encodingHeader }.toMutableList()
        }
        // The header is filtered last because the data rows above are located by its original
        // column index.
        records[0] = records.first().filterIndexed { column, _ -> column != encodingHeader }.toMutableList()
    }
    // Unknown headers map to null; their columns are ignored and reported in the preview.
    val headers = records.first().map { aliases[clean(it)] }
    require("guestName" in headers) { context.getString(R.string.csv_falta_la_columna_nombre_o_guestname) }
    // Rejects two columns that map to the same key, such as "nombre" and "name".
    require(headers.filterNotNull().distinct().size == headers.filterNotNull().size) { context.getString(R.string.csv_hay_columnas_repetidas) }

    val output = mutableListOf<List<String>>()
    records.drop(1).forEachIndexed { offset, values ->
        val fields = headers.mapIndexedNotNull { column, key -> key?.let { it to values.getOrElse(column) { "" }.trim() } }.toMap()
        // Numbers rows with the header as row 1. Skipped blank lines make this differ from the
        // physical line.
        val row = (offset + 2).toString()
        require(fields["guestName"].orEmpty().isNotBlank() && fields["guestName"].orEmpty().length <= 120) { context.getString(R.string.csv_fila_1_s_revisa_el_nombre, row) }
        val plusOnes = fields["plusOnes"].orEmpty().ifBlank { "0" }.toIntOrNull()
        require(plusOnes != null && plusOnes in 0..20) { context.getString(R.string.csv_fila_1_s_acompanantes_entre_0_y_20, row) }
        // The maximum defaults to plusOnes. With plusOnes 3, a blank maximum gives 3, and a
        // maximum of 2 fails.
        val maximum = fields["maxPlusOnes"].orEmpty().ifBlank { plusOnes.toString() }.toIntOrNull()
        require(maximum != null && maximum in 0..20 && maximum >= plusOnes) { context.getString(R.string.csv_fila_1_s_el_maximo_debe_permitir_los, row) }
        val contactPhone = fields["contactPhone"].orEmpty()
        // After removing spaces, parentheses and hyphens, the phone must be 6 to 15 digits with
        // only an optional leading plus. For example, "+34 (600) 123-456" reduces to
        // "+34600123456" and passes.
        require(
            contactPhone.length <= 32 &&
                (
                    contactPhone.isBlank() ||
                        (
                            contactPhone.matches(Regex("[+0-9 ()-]+")) &&
                                contactPhone.replace(Regex("[ ()-]"), "").matches(Regex("[+]?\\d{6,15}"))
                        )
                    )
        ) { context.getString(R.string.csv_fila_1_s_revisa_el_telefono_de_contacto, row) }
        require(fields["initials"].orEmpty().length <= 8) { context.getString(R.string.csv_fila_1_s_iniciales_de_hasta_8_caracteres, row) }
        // clean lowercases the value and strips accents, spaces, underscores and hyphens, so "Sí"
        // matches "si" and "Quizás" matches "quizas".
        val attending = when (clean(fields["attending"].orEmpty())) {
            "" -> ""
            "1", "yes", "si", "true" -> "YES"
            "0", "no", "false" -> "NO"
            "maybe", "quiza", "quizas" -> "MAYBE"
            else -> error(context.getString(R.string.csv_fila_1_s_confirmacion_invalida, row))
        }
        val customFields = fields["customFields"].orEmpty()
        // runCatching turns every parse failure and every failed inner require into this one row
        // message.
        if (customFields.isNotBlank()) require(
            runCatching {
                JsonReader(StringReader(customFields)).use { reader ->
                    reader.isLenient = false
                    val keys = mutableSetOf<String>()
                    reader.beginObject()
                    while (reader.hasNext()) {
                        val key = reader.nextName()
                        // Peeking first rejects non-string values such as numbers, objects or
                        // null.
                        require(key.length <= 80 && reader.peek() == JsonToken.STRING)
                        require(reader.nextString().length <= 500)
                        // Repeated keys collapse in the set, so the 30-key limit counts distinct
                        // keys.
                        keys.add(key)
                    }
                    reader.endObject()
                    // The END_DOCUMENT check rejects any content after the closing brace.
                    require(keys.size <= 30 && reader.peek() == JsonToken.END_DOCUMENT)
                }
            }.isSuccess
        ) { context.getString(R.string.csv_fila_1_s_customfields_debe_ser_un_objeto, row) }
        val dietaryRestrictions = fields["dietaryRestrictions"].orEmpty()
        val message = fields["message"].orEmpty()
        // && binds tighter than ||. Without a confirmation, plusOnes must be 0 and diet, message
        // and custom fields must be blank.
        require(attending.isNotBlank() || plusOnes == 0 && listOf(dietaryRestrictions, message, customFields).all { it.isBlank() }) {
            context.getString(R.string.csv_fila_1_s_indica_la_confirmacion_cuando_incluyes, row)
        }
        // Only confirmed guests keep their companion count.
        val submittedCompanionCount = when (attending) {
            "NO" -> "0"
            "YES" -> plusOnes.toString()
            "MAYBE" -> "0"
            else -> ""
        }
        // Values follow the same order as the header list used in the CSV and the preview.
        output += listOf(
            fields["guestName"].orEmpty(), maximum.toString(), fields["tableNumber"].orEmpty(), attending,
            submittedCompanionCount, dietaryRestrictions, message, customFields, fields["contactPhone"].orEmpty(), fields["initials"].orEmpty()
        )
    }
    val csv = (listOf(listOf("guestName", "maxPlusOnes", "tableNumber", "attending", "plusOnes", "dietaryRestrictions", "message", "customFields", "contactPhone", "initials")) + output)
        .joinToString("\r\n") { row -> row.joinToString(",") { it.escape() } }
    return GuestCsvPreview(
        listOf("guestName", "maxPlusOnes", "tableNumber", "attending", "plusOnes", "dietaryRestrictions", "message", "customFields", "contactPhone", "initials"),
        output, csv, records.first().filterIndexed { column, _ -> headers[column] == null }
    )
}

/**
 * The BOM is removed only after trimming. NFD plus removing \p{M} strips accents, so "Teléfono"
 * becomes "telefono".
 */
private fun clean(value: String): String = Normalizer.normalize(
    value.trim().removePrefix("\uFEFF").lowercase(),
    Normalizer.Form.NFD
).replace(Regex("[\\p{M} _-]"), "")

/**
 * Doubles inner quotes and always wraps the value in quotes, even when it is empty.
 */
private fun String.escape(): String = "\"" + replace("\"", "\"\"") + "\""
