/*
 * Tests the Note tab under Robolectric. Each test writes two description files into a folder on
 * external storage, stores the chosen files and display options in the default shared preferences,
 * launches the activity, picks the same day and opens the third tab to read its note text. The
 * prefs helper must run before noteActivity, because the tests expect each new launch to show the
 * stored settings. The "files" preference holds file names joined by "=". The tests check which
 * bracketed keys in those files match the picked day, and how the matched blocks are ordered and
 * headed.
 */
package com.melrodex.lunisolar

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.DialogInterface
import android.os.Environment
import android.preference.PreferenceManager
import android.widget.ListView
import android.widget.ScrollView
import com.melrodex.lunisolar.AppTestSupport.launch
import com.melrodex.lunisolar.AppTestSupport.idle
import com.melrodex.lunisolar.AppTestSupport.pickDate
import com.melrodex.lunisolar.AppTestSupport.selectTab
import com.melrodex.lunisolar.AppTestSupport.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The Note tab on 2026-12-12 in Moscow: solar day 21, sun in sign 9, lunar day 5, moon in sign 10. */
@RunWith(RobolectricTestRunner::class)
class NoteTabTest {
    /**
     * The file chooser lists this folder. setUp creates it before writing the fixtures.
     */
    private val folder = File(Environment.getExternalStorageDirectory(), "melrodex/lunisolar")

    @Before
    fun setUp() {
        AppTestSupport.setUp()
        folder.mkdirs()
        // Only "[21]" may match solar day 21; "[01]" and "[121]" must not. Only "[09s]" may match
        // sun sign 9; "[01s]" must not.
        File(folder, "sun.txt").writeText("[01] day one\n[21] Sun day twenty-one\n[121] not a day\n[01s] Aries\n[09s] Sun in Sagittarius\n")
        // The moon file is written in windows-1251, so seeing its Cyrillic text in the note shows
        // that this encoding is read correctly. "[5]" should match lunar day 5 and "[02.10]" moon
        // sign 10; "[15]", "[25]", "[1]" and "[02.01]" must not match.
        File(folder, "moon.txt").writeBytes(("Лунные дни\n[1] первый\n[5] Пятый лунный день\n[15] пятнадцатый\n[25] двадцать пятый\n" +
                "[02.01] Луна в Овне\n[02.10] Луна в Козероге\n").toByteArray(charset("windows-1251")))
    }

    /**
     * Stores every pair as a string preference and commits synchronously, so the next activity
     * launched in the test sees the values.
     */
    private fun prefs(vararg pairs: Pair<String, String>) {
        val editor = PreferenceManager.getDefaultSharedPreferences(AppTestSupport.context).edit()
        for ((k, v) in pairs) editor.putString(k, v)
        editor.commit()
    }

    /**
     * Each call launches a new activity, picks the fixed day and selects tab index 2. Calling it
     * twice therefore shows what a restart displays.
     */
    private fun noteActivity(): LunisolarActivity {
        val activity = launch().get()
        pickDate(activity, 2026, 12, 12)
        selectTab(activity, 2)
        return activity
    }

    /**
     * Searches the view tree depth-first. It returns the view itself if it is a ListView,
     * otherwise the first match among a ViewGroup's children in order, or null if there is none.
     */
    private fun listIn(view: android.view.View): ListView? = view as? ListView
        ?: (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) } }

    /**
     * Finds the chooser fragment by its "file_dialog" tag. If the dialog is not shown, the cast
     * throws and the test fails.
     */
    private fun chooser(activity: LunisolarActivity) =
        (activity.fragmentManager.findFragmentByTag("file_dialog") as FileChooserDialogFragment).dialog as AlertDialog

    @Test
    fun longPressChoosesFilesWhoseDayBlocksShowAndAreKept() {
        val activity = noteActivity()
        assertTrue(text(activity, R.id.text).contains("No description file is chosen"))
        // With no files chosen, a long press on the note opens the chooser.
        activity.findViewById<android.view.View>(R.id.text).performLongClick()
        idle()
        val dialog = chooser(activity)
        val list = listIn(dialog.window!!.decorView)!!
        // Only the two .txt fixtures are listed, moon.txt first, so index 0 is the moon file and
        // index 1 the sun file.
        assertEquals(listOf("moon.txt", "sun.txt"), (0 until list.count).map { list.adapter.getItem(it) })
        list.setItemChecked(0, true)
        list.setItemChecked(1, true)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val note = text(activity, R.id.text)
        assertTrue(note.contains("Пятый лунный день") && note.contains("Луна в Козероге"))
        assertTrue(note.contains("Sun day twenty-one") && note.contains("Sun in Sagittarius"))
        // Moon blocks come before sun blocks in the note.
        assertTrue(note.indexOf("Пятый") < note.indexOf("Sun day"))
        // With one file per body the note has no ">>>" headers; the multi-file test below shows
        // when they appear.
        assertFalse(note.contains(">>>"))
        assertTrue(note.contains("Azimuth: 17"))
        // A fresh launch still shows the moon text, so the choice is stored in preferences, not
        // only in the first activity.
        val restarted = noteActivity()
        assertTrue(text(restarted, R.id.text).contains("Пятый лунный день"))
    }

    @Test
    fun dayKeysMatchOnlyTheirOwnNumbers() {
        // Sets the choice directly, without the chooser.
        prefs("files" to "sun.txt=moon.txt")
        val note = text(noteActivity(), R.id.text)
        // Lunar day 5 must not match "[15]" or "[25]" as a substring, and "[1]" must not match at
        // all.
        assertFalse(note.contains("пятнадцатый") || note.contains("двадцать пятый") || note.contains("первый"))
        assertFalse(note.contains("not a day") || note.contains("day one") || note.contains("Aries") || note.contains("Овне"))
    }

    @Test
    fun fileNamesSplitIntoSunAndMoonWithHeadersForSeveralFiles() {
        // "Sunny notes.txt" should match only solar day 21, and "MOON extra.txt" only lunar day 5
        // through "[05]". "other.txt" has neither word in its name and must add nothing, even
        // though its "[5]" would match the lunar day.
        File(folder, "Sunny notes.txt").writeText("[1] x\n[21] Sunny twenty-one\n")
        File(folder, "MOON extra.txt").writeText("[01] x\n[05] Extra fifth\n")
        File(folder, "other.txt").writeText("[1] x\n[5] Other fifth\n")
        prefs("files" to "sun.txt=moon.txt=Sunny notes.txt=MOON extra.txt=other.txt")
        val note = text(noteActivity(), R.id.text)
        // With several files in play, each block gets a ">>> " line naming its file. The matched
        // text follows on the next line, starting with a space.
        assertTrue(note.contains(">>> Sunny notes.txt\n Sunny twenty-one") && note.contains(">>> MOON extra.txt\n Extra fifth"))
        assertTrue(note.contains(">>> moon.txt") && note.contains(">>> sun.txt"))
        assertFalse(note.contains("Other fifth"))
    }

    @Test
    fun dayDisplayAndTechTypeChooseTheParts() {
        // day_disp "1" with tech "0" leaves only the moon description: no sun text and no Azimuth
        // line.
        prefs("files" to "sun.txt=moon.txt", "day_disp" to "1", "tech" to "0")
        var note = text(noteActivity(), R.id.text)
        assertTrue(note.contains("Пятый лунный день"))
        assertFalse(note.contains("Sun day") || note.contains("Azimuth"))
        // Only tech changes here, so day_disp stays "1" from the previous step.
        prefs("tech" to "3")
        // calculator is static on LunisolarActivity, so this switch holds for every later launch
        // in this test.
        LunisolarActivity.calculator.setPlanetsEnabled(true)
        note = text(noteActivity(), R.id.text)
        // With tech "3" the note shows the Azimuth and Saturn lines but no Neptune line, and the
        // moon text disappears.
        assertTrue(note.contains("Azimuth") && note.contains("Saturn: ") && !note.contains("Neptune"))
        assertFalse(note.contains("Пятый"))
        // day_disp "0" with tech "2" hides both the descriptions and the "No description" prompt.
        prefs("day_disp" to "0", "tech" to "2")
        note = text(noteActivity(), R.id.text)
        assertFalse(note.contains("Пятый") || note.contains("No description"))
    }

    @Test
    fun messagesForNoBlockAndNoPlace() {
        // Overwrites both fixtures so that no key matches the picked day.
        File(folder, "sun.txt").writeText("[01] day one\n")
        File(folder, "moon.txt").writeText("[1] first\n")
        prefs("files" to "sun.txt=moon.txt")
        assertTrue(text(noteActivity(), R.id.text).contains("No description for this day"))
        // Once latitude and longitude are removed, the whole note is the location prompt, with no
        // file text at all.
        PreferenceManager.getDefaultSharedPreferences(AppTestSupport.context).edit().remove("c_lat").remove("c_long").commit()
        assertEquals("Set your location in Settings to see the day's description.", text(noteActivity(), R.id.text))
    }

    @Test
    fun afterTheChoosersCancelALongPressCopiesTheNote() {
        prefs("files" to "sun.txt=moon.txt")
        val activity = noteActivity()
        val view = activity.findViewById<android.view.View>(R.id.text)
        view.performLongClick()
        idle()
        // Files are already chosen, yet the first long press still opens the chooser. Cancelling
        // it with the neutral button makes the next long press copy the note instead.
        chooser(activity).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        view.performLongClick()
        idle()
        assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast())
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The clipboard must hold exactly the text the note shows.
        assertEquals(text(activity, R.id.text), clip)
    }

    @Test
    fun placeNameStandsBeforeAfterOrInsteadOfTheText() {
        // loc_mode sets where c_loc appears: "1" puts it first, followed by a blank line; "2" puts
        // it last, after a newline; "3" replaces the text.
        prefs("files" to "sun.txt=moon.txt", "c_loc" to "Moscow", "loc_mode" to "1")
        assertTrue(text(noteActivity(), R.id.text).startsWith("Moscow\n\n"))
        prefs("loc_mode" to "2")
        assertTrue(text(noteActivity(), R.id.text).endsWith("\nMoscow"))
        prefs("loc_mode" to "3")
        assertEquals("Moscow", text(noteActivity(), R.id.text))
    }

    @Test
    fun scrollPositionIsKeptAcrossRefreshes() {
        prefs("files" to "sun.txt=moon.txt")
        // Planets are enabled before the scroll; a refresh from the menu must leave the ScrollView
        // at the same 120-pixel offset.
        LunisolarActivity.calculator.setPlanetsEnabled(true)
        val activity = noteActivity()
        val scroll = activity.findViewById<ScrollView>(R.id.note_frag)
        scroll.scrollTo(0, 120)
        AppTestSupport.menu(activity, R.id.refresh)
        assertEquals(120, scroll.scrollY)
    }
}
