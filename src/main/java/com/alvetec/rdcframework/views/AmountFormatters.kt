/*
 * One shared formatter, always reached through instance().
 */
package com.alvetec.rdcframework.views

import java.text.NumberFormat
import java.util.Locale

/**
 * Shared formatters for check amounts, which are in US dollars.
 */
class AmountFormatters private constructor() {
    /**
     * Fixed to Locale.US, so amounts print as dollars, for example "$12.50", whatever the device
     * locale.
     */
    val currencyFormatter: NumberFormat = NumberFormat.getCurrencyInstance(Locale.US)

    companion object {
        private val formatters = AmountFormatters()

        fun instance(): AmountFormatters {
            return formatters
        }
    }
}
