/*
 * Turns capture-failure keys into user-facing text loaded from Android string resources. Separate
 * front and back tables, filled once in init, map each key to a resource name, and unknown keys
 * fall back to "SystemError". Resource text may hold a short title and a longer body separated by
 * " - ". getShortErrorMessage returns the part before the separator. getErrorMessage fills
 * placeholders from the deposit item and DepositModel, then returns the part after the separator,
 * or the whole text wrapped in a paragraph tag. join2 and split convert between lists and
 * comma-joined strings.
 */
package com.alvetec.rdcframework.model

import android.content.Context
import android.text.TextUtils
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.views.AmountFormatters

object ErrorMessages {

    val frontMessages = HashMap<String, String>()
    val backMessages = HashMap<String, String>()

    fun join2(items: ArrayList<String>): String {
        return TextUtils.join(",", items)
    }

    /**
     * Null or empty input gives an empty list; otherwise every comma splits, and empty pieces are
     * kept, so "a,,b" gives three items.
     */
    fun split(combinedStr: String?): ArrayList<String> {
        val list = ArrayList<String>()
        if (combinedStr != null && combinedStr.isNotEmpty())
            list.addAll(combinedStr.split(",".toRegex()))
        return list
    }

    /**
     * Resolves the key through the front or back table, looks the name up as a string resource of
     * this package, and substitutes placeholders before splitting.
     */
    fun getErrorMessage(context: Context, di: DepositItem, front: Boolean, key: String): String {
        val packageName = context.packageName
        val msgs = if (front) frontMessages else backMessages
        var msgKey = msgs[key]
        msgKey = if (msgKey == null) "SystemError" else msgKey
        val resId = context.resources.getIdentifier(msgKey, "string", packageName)
        var msg = ""
        // getIdentifier returns 0 when no resource has that name; msg then stays empty and the
        // result is "<p></p>".
        if (resId > 0) {
            msg = resolvePlaceholders(context, di, context.resources.getString(resId))
            // Example: "Too dark - Retake in more light" returns only "Retake in more light",
            // without the paragraph tag. With more separators, only the second piece is returned.
            if (msg.contains(" - ")) {
                val strs = msg.split(" - ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                return strs[1]
            }
        }
        msg = String.format("<p>%s</p>", msg)
        return msg
    }

    /**
     * Uses the same lookup as getErrorMessage but skips placeholder substitution and returns the
     * text before the first " - ", or an empty string when no resource matches.
     */
    fun getShortErrorMessage(context: Context, front: Boolean, key: String): String {
        var ret = ""
        val packageName = context.packageName
        val msgs = if (front) frontMessages else backMessages
        var msgKey = msgs[key]
        msgKey = if (msgKey == null) "SystemError" else msgKey
        val resId = context.resources.getIdentifier(msgKey, "string", packageName)
        if (resId > 0) {
            val msg = context.resources.getString(resId)
            if (msg.contains(" - ")) {
                ret = msg.substring(0, msg.indexOf(" - "))
            } else {
                ret = msg
            }
        }
        return ret
    }

    /**
     * A pure suffix test on the key: "CARUsability" is true and "TooDark" is false.
     */
    fun isUsability(error: String): Boolean {
        return error.endsWith("Usability")
    }

    /**
     * Only one placeholder kind is handled per call. When "{AMOUNTCAR}" is present,
     * "{ENDORSEMENT}" is not examined. Replacement is case-sensitive and covers every occurrence.
     */
    fun resolvePlaceholders(context: Context, di: DepositItem, input: String): String {
        var input = input
        val model = DepositModel.instance()
        if (input.contains("{AMOUNTCAR}")) {
            val amount = AmountFormatters.instance().currencyFormatter.format(di.amount)
            input = input.replace("{AMOUNTCAR}", amount, false)
        } else if (input.contains("{ENDORSEMENT}")) {
            // The first stored endorsement is used if there is one; otherwise the default
            // instruction resource is used. Either way the text is wrapped in emphasis tags.
            var endorse = if (model.endorsements.isNotEmpty())
                model.endorsements[0] as String
            else
                context.resources.getString(R.string.rdc_endorsement_instruction_default)

            endorse = String.format("<em>%s</em>", endorse)
            input = input.replace("{ENDORSEMENT}", endorse, false)
        }
        return input
    }

    /**
     * Keys map to resource names that mostly match the key. MICRLocate maps to a side-specific
     * name, and some keys exist in only one table, so they fall back to SystemError on the other
     * side.
     */
    init {
        frontMessages["OutOfMemory"] = "OutOfMemory"
        frontMessages["SystemError"] = "SystemError"
        frontMessages["ConnectionError"] = "ConnectionError"
        frontMessages["FramingError"] = "FramingError"
        frontMessages["FoldedCorners"] = "FoldedCorners"
        frontMessages["TooDark"] = "TooDark"
        frontMessages["TooLight"] = "TooLight"
        frontMessages["BelowMinSize"] = "BelowMinSize"
        frontMessages["AboveMaxSize"] = "AboveMaxSize"
        frontMessages["UndersizedImage"] = "UndersizedImage"
        frontMessages["OversizedImage"] = "OversizedImage"
        frontMessages["SpotNoise"] = "SpotNoise"
        frontMessages["CropError"] = "CropError"
        frontMessages["OutOfFocus"] = "OutOfFocus"
        frontMessages["MICRLocate"] = "FrontMICRLocate"
        frontMessages["DupSuspectUsability"] = "DupSuspectUsability"
        frontMessages["DateUsability"] = "DateUsability"
        frontMessages["SignatureUsability"] = "SignatureUsability"
        frontMessages["PayeeUsability"] = "PayeeUsability"
        frontMessages["PayorUsability"] = "PayorUsability"
        frontMessages["MICRUsability"] = "MICRUsability"
        frontMessages["CARUsability"] = "CARUsability"
        backMessages["OutOfMemory"] = "OutOfMemory"
        backMessages["SystemError"] = "SystemError"
        backMessages["ConnectionError"] = "ConnectionError"
        backMessages["KeyValidation"] = "KeyValidation"
        backMessages["FramingError"] = "FramingError"
        backMessages["FoldedCorners"] = "FoldedCorners"
        backMessages["TooDark"] = "TooDark"
        backMessages["TooLight"] = "TooLight"
        backMessages["BelowMinSize"] = "BelowMinSize"
        backMessages["AboveMaxSize"] = "AboveMaxSize"
        backMessages["UndersizedImage"] = "UndersizedImage"
        backMessages["OversizedImage"] = "OversizedImage"
        backMessages["SpotNoise"] = "SpotNoise"
        backMessages["CropError"] = "CropError"
        backMessages["OutOfFocus"] = "OutOfFocus"
        backMessages["MICRLocate"] = "BackMICRLocate"
        backMessages["RearEndorsement"] = "RearEndorsement"
        backMessages["OutOfScale"] = "OutOfScale"
        backMessages["EndorsementUsability"] = "EndorsementUsability"
    }
}
