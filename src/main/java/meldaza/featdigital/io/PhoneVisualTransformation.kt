/*
 * Displays up to 11 typed digits through formatEditNumber's phone mask. It also maps cursor
 * positions between the raw digits and the masked text, so the cursor moves past the inserted
 * punctuation.
 */
package meldaza.featdigital.io

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Mostra os dígitos digitados com a máscara de formatEditNumber: "(11) 91234-5678". */
class PhoneVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val digits = text.text.take(11)
        val formatted = formatEditNumber(digits)
        val mapping = object : OffsetMapping {
            // "(" antes do 1º dígito, ") " depois do 2º (se houver 3º), "-" depois do 7º (se houver 8º).
            override fun originalToTransformed(offset: Int): Int {
                if (digits.isEmpty()) return 0
                val o = offset.coerceIn(0, digits.length)
                var extra = 1
                // With 11 digits, offset 2 gives 2 + 1 + 2 = 5, just past ") ", and offset 11
                // gives 11 + 4 = 15, the end of "(11) 91234-5678".
                if (o > 2 || (o == 2 && digits.length > 2)) extra += 2
                if (o > 7 || (o == 7 && digits.length > 7)) extra += 1
                return (o + extra).coerceAtMost(formatted.length)
            }

            override fun transformedToOriginal(offset: Int): Int {
                val o = offset.coerceIn(0, formatted.length)
                // Counts the digits to the left of the masked position, so a cursor resting on
                // punctuation maps to just after the preceding digit.
                return formatted.take(o).count { it.isDigit() }.coerceAtMost(text.text.length)
            }
        }
        return TransformedText(AnnotatedString(formatted), mapping)
    }
}
