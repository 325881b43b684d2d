/*
 * instance() always returns the one object built when the class loads, so every caller shares its
 * context and endorsements.
 */
package com.alvetec.rdcframework.model

import android.content.Context

/**
 * The one model shared by the framework. The app sets context before settings are used.
 */
class DepositModel private constructor() {
    var context: Context? = null
    /**
     * The tests show that ErrorMessages puts the first entry into endorsement text.
     */
    val endorsements = ArrayList<Any>()

    companion object {
        private val model = DepositModel()

        fun instance(): DepositModel {
            return model
        }
    }
}
