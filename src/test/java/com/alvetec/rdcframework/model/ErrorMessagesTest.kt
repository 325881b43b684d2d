/*
 * Checks ErrorMessages against the app's strings under Robolectric. It covers full messages by
 * code and side, the fallback for an unknown code, endorsement text drawn from the shared
 * DepositModel, short messages, and the helpers for comma lists of codes. The endorsements list
 * belongs to the process-wide model, so anything a test adds is cleared after that test. This lets
 * the other tests see the default again, whatever order they run in.
 */
package com.alvetec.rdcframework.model

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ErrorMessagesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun clearEndorsements() {
        DepositModel.instance().endorsements.clear()
    }

    @Test
    fun fullMessageIsTheAdviceForTheSideWithTheAmountFilledIn() {
        val item = DepositItem()
        // 12.5 shows as "$12.50" in the expected text, with two decimals and the dollar sign.
        item.amount = 12.5
        assertEquals("Make sure the amount on the check reads $12.50.",
            ErrorMessages.getErrorMessage(context, item, true, "CARUsability"))
        assertEquals("Make sure the numbers at the bottom of the front are clear.",
            ErrorMessages.getErrorMessage(context, item, true, "MICRLocate"))
        // The same code on the back gives a different sentence, about turning the check over.
        assertEquals("The front of the check was captured. Turn the check over for the back.",
            ErrorMessages.getErrorMessage(context, item, false, "MICRLocate"))
    }

    @Test
    fun unknownCodeGivesSystemErrorsPlainTextInParagraph() {
        // An unknown code is not an error here: it gives the general failure text inside <p>, even
        // for the back side.
        assertEquals("<p>Something went wrong while processing the image. Please try again.</p>",
            ErrorMessages.getErrorMessage(context, DepositItem(), false, "NoSuchCode"))
    }

    @Test
    fun endorsementIsTheModelsFirstOrTheDefault() {
        // With the model's list empty, the default endorsement wording is used, with its key
        // phrase in <em>.
        assertEquals("Sign the back of the check and write <em>For Mobile Deposit Only</em> below your signature.",
            ErrorMessages.getErrorMessage(context, DepositItem(), false, "RearEndorsement"))
        // Once the list has an entry, that first entry replaces the default inside <em>.
        DepositModel.instance().endorsements.add("Pay to First Bank")
        assertEquals("Make sure the back shows your signature and <em>Pay to First Bank</em>.",
            ErrorMessages.getErrorMessage(context, DepositItem(), false, "EndorsementUsability"))
    }

    @Test
    fun shortMessageIsTheTitleOrTheWholeText() {
        assertEquals("Image too dark", ErrorMessages.getShortErrorMessage(context, true, "TooDark"))
        // ConnectionError has no separate title, so the short form is the whole sentence.
        assertEquals("The server could not be reached. Check your connection and try again.",
            ErrorMessages.getShortErrorMessage(context, false, "ConnectionError"))
    }

    @Test
    fun errorCodeListsSplitJoinAndTellUsability() {
        val codes = ErrorMessages.split("TooDark,CARUsability")
        assertEquals(listOf("TooDark", "CARUsability"), codes)
        // join2 puts the split items back together with commas, giving the original string.
        assertEquals("TooDark,CARUsability", ErrorMessages.join2(codes))
        assertFalse(ErrorMessages.isUsability(codes[0]))
        assertTrue(ErrorMessages.isUsability(codes[1]))
    }

    @Test
    fun splitKeepsEmptyItemsAndGivesNoneForNullOrEmpty() {
        // The empty item between two commas is kept, so the list has three items. Null and "" give
        // an empty list rather than one empty item.
        assertEquals(listOf("a", "", "b"), ErrorMessages.split("a,,b"))
        assertTrue(ErrorMessages.split(null).isEmpty())
        assertTrue(ErrorMessages.split("").isEmpty())
    }
}
