/*
 * Runs the library the way a host app would. It stores two settings through SettingsCipher and
 * prints each one twice: as held in the "RDCSettings" preferences and as read back. It reads them
 * back with the same cipher and with a new one. It then prints short and full error messages for
 * one deposit item across several codes and sides. Last, it splits a comma list of codes and shows
 * which of them are usability codes.
 */
package com.alvetec.rdcframework

import android.content.Context
import com.alvetec.rdcframework.model.DepositItem
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.model.ErrorMessages
import com.alvetec.rdcframework.model.SettingsCipher
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreStub

/**
 * The README's example: the library called as an app would call it, under Robolectric as the host.
 * Run it with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // The host's part: the app's Context, and the keystore stand-in in place of the device's.
        val context: Context = RuntimeEnvironment.getApplication()
        // Done before any SettingsCipher is made, in the same order the tests' setUp uses.
        AndroidKeyStoreStub.register()
        DepositModel.instance().context = context

        val cipher = SettingsCipher(context)
        cipher.putSetting("serverUrl", "https://rdc.example.test/deposit")
        cipher.putSetting("userName", "alice")
        // Reading the preferences directly shows the stored text next to the plain value that
        // getSetting returns.
        val prefs = context.getSharedPreferences("RDCSettings", Context.MODE_PRIVATE)
        for (key in listOf("serverUrl", "userName")) {
            println("stored $key: ${prefs.getString(key, null)}")
            println("read $key: ${cipher.getSetting(key)}")
        }
        val restarted = SettingsCipher(context)
        println("after restart: ${restarted.getSetting("serverUrl")}, ${restarted.getSetting("userName")}")

        val item = DepositItem()
        item.amount = 1234.5
        printMessages(context, item, true, "TooDark")
        printMessages(context, item, true, "MICRLocate")
        // The same code gives different full texts for the front and the back, as the tests show
        // for MICRLocate.
        printMessages(context, item, false, "MICRLocate")
        printMessages(context, item, true, "CARUsability")
        // No endorsement is added to the model, so this prints the default endorsement text.
        printMessages(context, item, false, "RearEndorsement")

        val codes = ErrorMessages.split("TooDark,CARUsability")
        println("split: $codes")
        for (code in codes) {
            println("$code is usability: ${ErrorMessages.isUsability(code)}")
        }
    }

    private fun printMessages(context: Context, item: DepositItem, front: Boolean, code: String) {
        val side = if (front) "front" else "back"
        println("$code ($side): ${ErrorMessages.getShortErrorMessage(context, front, code)} | " +
            ErrorMessages.getErrorMessage(context, item, front, code))
    }
}
