/*
 * Tests the pure validation functions without the activity or the stub API. It only needs the
 * application context to resolve messages. Guest CSV import is previewed from raw text into
 * fixed-position rows, a re-quoted CSV and a list of ignored columns. Any rejection surfaces as
 * the thrown exception's message. Event basics and RSVP answers are validated the same way.
 */
package app.torverel.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)
    /**
     * Validators report problems by throwing. This returns the message of the exception, or null
     * when the block passed.
     */
    private fun failure(block: () -> Unit): String? = runCatching(block).exceptionOrNull()?.message
    private fun preview(csv: String) = previewGuestCsv(context, csv)
    private fun csvError(csv: String) = failure { preview(csv) }

    @Test
    fun guestCsvDelimitersQuotesAndAliases() {
        // The BOM, semicolon delimiter and CRLF line ends are handled, and the all-empty row is
        // skipped. Nombre, Mesa and Teléfono_Contacto map to known fields, while Extra is only
        // listed as ignored.
        val semicolon = preview("\uFEFFNombre;Mesa;Teléfono_Contacto;Extra\r\nAna;3;+34 (600) 123-456;x\r\n;;;\r\nLuis;;;y")
        // Each row has a fixed layout: 0 name, 1 maxPlusOnes, 2 table, 3 attending, 5 diet, 6
        // message, 7 customFields, 8 phone. A missing maxPlusOnes becomes "0".
        assertEquals(listOf(listOf("Ana", "0", "3", "", "", "", "", "", "+34 (600) 123-456", ""), listOf("Luis", "0", "", "", "", "", "", "", "", "")), semicolon.rows)
        assertEquals(listOf("Extra"), semicolon.ignoredColumns)
        assertEquals("\"guestName\",\"maxPlusOnes\",\"tableNumber\"", semicolon.csv.substringBefore(",\"attending\""))
        // With tab delimiters, Sí, Quizás and no become YES, MAYBE and NO. A blank maximum takes
        // the plus-ones count: Eva has 2, so her maximum is 2.
        val tab = preview("name\tconfirmado\tacompañantes\tmax_acompanantes\tdieta\nEva\tSí\t2\t\tvegana\nPio\tQuizás\t0\t4\t\nRoc\tno\t\t\t")
        assertEquals(listOf(listOf("YES", "2", "2"), listOf("MAYBE", "0", "4"), listOf("NO", "0", "0")), tab.rows.map { listOf(it[3], it[4], it[1]) })
        assertEquals("vegana", tab.rows[0][5])
        // A doubled quote inside a quoted cell reads as one quote, and a newline inside quotes
        // stays in the cell. The output CSV escapes both again.
        val quoted = preview("guestName,message,attending\n\"Ana \"\"la jefa\"\", hija\",\"línea 1\nlínea 2\",yes")
        assertEquals(listOf("Ana \"la jefa\", hija", "línea 1\nlínea 2"), listOf(quoted.rows[0][0], quoted.rows[0][6]))
        assertEquals("\"Ana \"\"la jefa\"\", hija\"", quoted.csv.lines()[1].substringBefore(",\"0\""))
        assertEquals(text(R.string.csv_hay_una_celda_entre_comillas_sin_cerrar), csvError("name\n\"Ana"))
        // name and nombre are aliases of one field, so together they count as repeated columns.
        assertEquals(text(R.string.csv_hay_columnas_repetidas), csvError("name,nombre\nAna,Ana"))
        assertEquals(text(R.string.csv_falta_la_columna_nombre_o_guestname), csvError("mesa\n1"))
        assertEquals(text(R.string.csv_fila_1_s_confirmacion_invalida, "2"), csvError("name,confirmed\nAna,quizá no"))
        assertEquals(text(R.string.csv_fila_1_s_indica_la_confirmacion_cuando_incluyes, "2"), csvError("name,mensaje\nAna,hola"))
    }

    @Test
    fun guestCsvLimits() {
        val header = "name,plusOnes,maxPlusOnes,phone,initials,customFields,attending\n"
        // 100 guest rows is the accepted maximum. 101 rows, or a header followed only by blank
        // lines, is refused.
        assertEquals(100, preview("name\n" + (1..100).joinToString("\n") { "G$it" }).rows.size)
        assertEquals(text(R.string.csv_incluye_una_cabecera_y_entre_1_y_100), csvError("name\n" + (1..101).joinToString("\n") { "G$it" }))
        assertEquals(text(R.string.csv_incluye_una_cabecera_y_entre_1_y_100), csvError("name\n\n"))
        // A 100,005-character file is rejected for size before any row is checked.
        assertEquals(text(R.string.csv_el_archivo_supera_100_kb), csvError("name\n" + "a".repeat(100_000)))
        assertEquals(text(R.string.csv_fila_1_s_revisa_el_nombre, "2"), csvError("name\n" + "a".repeat(121)))
        assertEquals(text(R.string.csv_fila_1_s_acompanantes_entre_0_y_20, "3"), csvError(header + "A,20,20,,,,yes\nB,21,,,,,yes"))
        assertEquals(text(R.string.csv_fila_1_s_el_maximo_debe_permitir_los, "2"), csvError(header + "A,3,2,,,,yes"))
        assertEquals(text(R.string.csv_fila_1_s_revisa_el_telefono_de_contacto, "2"), csvError(header + "A,,,12345,,,"))
        assertEquals(text(R.string.csv_fila_1_s_iniciales_de_hasta_8_caracteres, "2"), csvError(header + "A,,,,ABCDEFGHI,,"))
        // A customFields object with a numeric value is refused. One with a string value is
        // accepted and written back compactly in column 7.
        assertEquals(text(R.string.csv_fila_1_s_customfields_debe_ser_un_objeto, "2"), csvError(header + "A,,,,,\"{\"\"a\"\":1}\",yes"))
        assertEquals("{\"a\":\"b\"}", preview(header + "A,,,+34600123456,ABCDEFGH,\"{\"\"a\"\":\"\"b\"\"}\",yes").rows[0][7])
    }

    @Test
    fun guestCsvSpreadsheetSafeColumn() {
        // When the encoding column says spreadsheet-safe-v1, one leading apostrophe is removed
        // only before a formula character or another apostrophe. So '=SUM(A1) becomes =SUM(A1) and
        // '' hola becomes ' hola, while 'abc is kept. The encoding column is not reported as
        // ignored.
        val safe = preview("guestName,duraracsvencoding,mensaje,confirmado\n'=SUM(A1),spreadsheet-safe-v1,'+1,si\n'abc,spreadsheet-safe-v1,'' hola,si")
        assertEquals(listOf(listOf("=SUM(A1)", "+1"), listOf("'abc", "' hola")), safe.rows.map { listOf(it[0], it[6]) })
        assertEquals(emptyList<String>(), safe.ignoredColumns)
        // Without the encoding column, the apostrophe is kept as typed.
        assertEquals("'=SUM(A1)", preview("guestName\n'=SUM(A1)").rows[0][0])
        // Every row must carry the encoding value. Luis's blank value rejects the file.
        assertEquals(text(R.string.csv_unsupported_encoding), csvError("guestName,duraracsvencoding\nAna,spreadsheet-safe-v1\nLuis,"))
        assertEquals(text(R.string.csv_hay_columnas_repetidas), csvError("guestName,duraracsvencoding,DuraraCsv_Encoding\nAna,spreadsheet-safe-v1,spreadsheet-safe-v1"))
    }

    @Test
    fun eventBasics() {
        fun check(title: String = "Boda", date: String = "2030-06-01", zone: String = "Europe/Madrid", time: String = "") =
            failure { validateEventBasics(context, title, date, zone, time) }
        assertEquals(null, check())
        // 160 characters is the longest accepted title, and 23:59 and 00:00 are the bounds of a
        // valid time.
        assertEquals(null, check(title = "a".repeat(160), time = "23:59"))
        assertEquals(null, check(time = "00:00"))
        listOf(check(title = "  "), check(title = "a".repeat(161))).forEach { assertEquals(text(R.string.event_escribe_un_titulo_de_entre_1_y_160), it) }
        // An impossible date such as 30 February and a non-ISO format get the same message.
        listOf(check(date = "2030-02-30"), check(date = "01/06/2030")).forEach { assertEquals(text(R.string.event_elige_una_fecha_valida_con_el_calendario), it) }
        assertEquals(text(R.string.event_elige_una_zona_horaria_valida_por_ejemplo_europe), check(zone = "Mars/Base"))
        // Times need two-digit hours and minutes within range, with no seconds. The time itself is
        // passed as the assertion message.
        listOf("9:05", "24:00", "12:60", "12:00:00").forEach { assertEquals(it, text(R.string.event_elige_una_hora_valida), check(time = it)) }
    }

    @Test
    fun rsvpAnswers() {
        val fields = listOf(
            TorverelModule("f1", "Alergias", "", required = true),
            TorverelModule("f2", "Menú", "", fieldType = "select", options = listOf("Carne", "Pescado")),
            TorverelModule("f3", "Edad", "", fieldType = "number"),
        )
        fun check(vararg answers: Pair<String, String>) = failure { validateRsvpAnswers(context, fields, mapOf(*answers)) }
        // The select answer is trimmed before matching, a decimal counts as a number, and answers
        // to unknown field ids are not checked.
        assertEquals(null, check("f1" to "Ninguna", "f2" to " Pescado ", "f3" to "7.5", "otro" to "x".repeat(600)))
        assertEquals(null, check("f1" to "x".repeat(500)))
        // The blank required answer is reported even though f2 is also invalid.
        assertEquals(text(R.string.event_completa_la_pregunta_obligatoria_1_s, "Alergias"), check("f1" to "   ", "f2" to "Sopa"))
        assertEquals(text(R.string.event_la_respuesta_a_1_s_supera_los_500, "Alergias"), check("f1" to "x".repeat(501)))
        // Option matching is case-sensitive, so "pescado" does not match "Pescado".
        assertEquals(text(R.string.event_selecciona_una_opcion_valida_para_1_s, "Menú"), check("f1" to "no", "f2" to "pescado"))
        // NaN and Infinity parse as doubles but are still refused.
        listOf("NaN", "Infinity", "siete").forEach { assertEquals(text(R.string.event_escribe_un_numero_valido_en_1_s, "Edad"), check("f1" to "no", "f3" to it)) }
    }
}
