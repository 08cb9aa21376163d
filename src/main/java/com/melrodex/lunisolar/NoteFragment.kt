/*
 * Shows a daily note in a scrolling text view, built from technical sun, moon and planet figures
 * read from the shared calculator and from description blocks cut out of user-chosen text files in
 * a folder on external storage. onCreateView asks for read permission, makes the folder and
 * restores the saved file list from preferences. onResume styles the view and calls updateView,
 * which launches LoadFilesCoroutine on the main thread. reloadFileContents sorts the names into
 * sun and moon lists, reads and decodes each file, and initFlags records which key style it uses.
 * buildDescription turns those flags into regex keys, and extractMatches collects the text after
 * each key. A long press opens the file chooser or copies the note, and a new selection is saved
 * to preferences before the view refreshes.
 */
package com.melrodex.lunisolar

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.ClipboardManager
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import astro.calc.core.CalculationException
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.coroutines.experimental.asReference

class NoteFragment : Fragment() {
    
    /**
     * Every selected file name, kept in the "files" preference joined by SEPARATOR;
     * splitFilesByType sorts it into the sun and moon lists.
     */
    internal var allFileNames: ArrayList<String>? = null
    private var sunFileNames: ArrayList<String>? = null
    private var moonFileNames: ArrayList<String>? = null
    /**
     * Decoded file contents, in the same order as sunFileNames; a file that could not be read
     * holds "".
     */
    private var sunTexts: Array<String>? = null
    private var moonTexts: Array<String>? = null
    private var planetNames: Array<String>? = null
    private var savedFilesPref: String? = null
    /**
     * A regex for the locale's decimal separator followed by 0. It strips a trailing ".0" from
     * one-decimal numbers, so "45.0" becomes "45" while "45.3" stays as it is.
     */
    private var decimalPattern: String? = null
    /**
     * Two entries per sun file: [0] is the day-key style (FLAG_ONE_DIGIT, FLAG_TWO_DIGIT or
     * flagNone) and [1] is the sign-key style (FLAG_S, FLAG_DOT or flagNone). initFlags sets them.
     */
    private var sunFlags: Array<IntArray>? = null
    private var moonFlags: Array<IntArray>? = null
    
    internal var reloadPending = false // Переменная для контроля правильной перезагрузки файлов
    private var viewReady = false // true от построения разметки до первого onResume
    internal var lineCount = 0
    /**
     * Set once reloadFileContents finds at least one moon file name, even if that file could not
     * be read.
     */
    private var hasMoonData = false
    private var hasSunData = false
    internal var scrollPosition = 0
    /**
     * Zero, meaning no key style; it differs from the FLAG constants 1 to 4, so buildMatchedText
     * builds no key for it.
     */
    private var flagNone = 0
    
    internal var scrollView: ScrollView? = null
    internal var textView: TextView? = null
    
    /**
     * The absolute folder returned by ensureSdDirectory; files are read from it and the chooser
     * opens in it.
     */
    private var sdPath: String? = null
    
    internal var pickerCancelled = false // Флаг отмены выбора файлов
    
    private val TAG = "Note Fragment"
    private val FILE_DIALOG_TAG = "file_dialog"
    
    private val sunFileName = "sun.txt"
    private val moonFileName = "moon.txt"
    /**
     * Day keys look like "[1]" for one digit or "[01]" for two digits; sign keys look like "[01s]"
     * for FLAG_S or end in ".01]" for FLAG_DOT.
     */
    private val FLAG_ONE_DIGIT = 1
    private val FLAG_TWO_DIGIT = 2
    private val FLAG_S = 3
    private val FLAG_DOT = 4
    /**
     * Joins the saved file names and is also used as a regex in split; "=" has no special meaning
     * in a regex.
     */
    private val SEPARATOR = "="
    private val SHOW_FILE_NAME = true
    private val READ_EXTERNAL_REQUEST_CODE = 1
    
    @SuppressLint("InlinedApi", "WrongConstant")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // requestPermissions is asynchronous, so the view is built without waiting for the answer.
        val rootView = inflater.inflate(R.layout.note_frag_layout, container, false)
        // Проверка разрешения на чтение внешнего хранилища
        if (context?.let {
                    ContextCompat.checkSelfPermission(it,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                } != PackageManager.PERMISSION_GRANTED) {
            requestPermissions( // если нет такого разрешения, запросить...
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                (READ_EXTERNAL_REQUEST_CODE))
        }
        sdPath = ensureSdDirectory("/melrodex/lunisolar") // Создать папку с файлами, если её нет
        if (savedInstanceState != null) {
            // openFileDialog is the only place a selection listener is attached, so a dialog
            // restored by the fragment manager is closed rather than reused.
            val dialog = fragmentManager?.findFragmentByTag(FILE_DIALOG_TAG) as? FileChooserDialogFragment
            dialog?.dismiss() // закрыть диалог, оставшийся от прежнего фрагмента
        }
        pickerCancelled = false
        scrollView = rootView.findViewById(R.id.note_frag)
        textView = rootView.findViewById(R.id.text)
        // When the picker was not cancelled, the day display is on and techType is not 3, a long
        // press opens the chooser. Otherwise it copies the note unless copying is blocked. After a
        // neutral click, the next long press copies and clears pickerCancelled, so the press after
        // that opens the chooser again.
        textView!!.setOnLongClickListener(View.OnLongClickListener {
            if (!pickerCancelled && LunisolarActivity.dayDisplay != 0 && LunisolarActivity.techType != 3) {
                // подключить диалог выбора файла
                openFileDialog()
            } else {
                if (pickerCancelled) pickerCancelled = false // Если вышли - выключить
                if (!LunisolarActivity.copyBlocked()) {
                    (activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).run {
                        text = textView!!.text
                        Toast.makeText(this@NoteFragment.activity,
                            getString(R.string.toast_copied_message),
                            Toast.LENGTH_SHORT).show()
                        return@OnLongClickListener true
                    }
                }
                // Returning false leaves the long press unconsumed because nothing was copied.
                return@OnLongClickListener false
            }
            return@OnLongClickListener true
        })
        // updateView passes this value to LoadFilesCoroutine; a new file selection and a
        // permission grant also set it back to false.
        reloadPending = false
        loadSavedFiles()
        planetNames = resources.getStringArray(R.array.planet_names)
        // With '.' as the separator this gives the regex "\.0".
        decimalPattern = "\\" + DecimalFormatSymbols().decimalSeparator + "0"
        
        viewReady = true // закончили построение разметки
        return rootView
    }
    
    override fun onResume() {
        super.onResume()
        applyBackground()
        // On the first resume after onCreateView, viewReady is still true, so updateView skips
        // posting updateScrollState; later resumes post it.
        refreshView()
        viewReady = false
    }
    
    override fun onPause() {
        // Saves the line count and scroll offset before the fragment stops being visible.
        updateScrollState()
        super.onPause()
    }
    
    fun refreshView() {
        updateView()
    }

    /** Refreshes after a change of the compass mode, keeping the given scroll position. */
    fun refreshView(compassSubType: Int, scrollPosition: Int, version: Int) {
        this.scrollPosition = scrollPosition
        refreshView()
    }

    /**
     * The note for the date and place: technical data unless the tech type is 0, then the day's
     * descriptions unless it is 3.
     */
    internal fun describeDay(date: java.util.Calendar?, shortDate: String?, latitude: Double, longitude: Double): String {
        // The calculator is a single shared instance, so the result reflects whatever date it last
        // held. A null date reuses the previous inputs, and a failure in calculate() is only
        // logged.
        val calc = LunisolarActivity.calculator
        if (date != null) calc.calculate(date, latitude, longitude)
        try {
            calc.calculate()
        } catch (e: CalculationException) {
            Log.w(TAG, e.toString())
        }
        // techType 0 gives descriptions only, 3 gives the technical block only, and any other
        // value gives both.
        var text = if (LunisolarActivity.techType != 0) buildGraphicsText() + "\n" else ""
        if (LunisolarActivity.techType != 3)
            text += buildDescription(calc.solarDay(), calc.sunSignIndex(), calc.lunarDay(), calc.signIndex())
        return text
    }

    /** the place the user set in Settings */
    internal fun getLocationName(): String =
        PreferenceManager.getDefaultSharedPreferences(activity).getString("c_loc", "") ?: ""
    
    private fun updateView() {
        fillTextView()
        // Focusability is kept after a neutral click in the chooser, because that click makes the
        // text focusable in touch mode.
        if (textView?.isFocusable == true && !pickerCancelled) textView?.isFocusable = false
        if (!viewReady) {
            // Posting runs after the pending layout pass, so lineCount and scrollY match the text
            // currently shown.
            scrollView?.post(object : Runnable {
                override fun run() {
                    updateScrollState() // Get scroll point before loading files
                }
            })
        }
        // An Anko weak reference, so the coroutine does not keep the fragment alive after it is
        // destroyed.
        val fragmentRef = asReference()
        GlobalScope.launch(Dispatchers.Main, block = LoadFilesCoroutine(this, reloadPending, fragmentRef))
    }
    
    internal fun startBackgroundUpdate() {
        // Starts as "" and is shared with BkUpdateCoroutine.
        val result = AtomicReference<String?>("")
        try {
            // Tells the calculator which description sets are loaded before the background update
            // starts.
            LunisolarActivity.calculator.setDateParams(hasSunData, hasMoonData)
        } catch (e: CalculationException) {
            Log.w(TAG, e.toString())
        }
        val fragmentRef = asReference()
        GlobalScope.launch(Dispatchers.Main, block = BkUpdateCoroutine(this, result, fragmentRef))
    }
    
    // Собирает текст после каждого совпадения метки до следующей '['
    private fun extractMatches(text: String?, flag: String): String {
        var textStr = ""
        var end: Int
        if (text != null) {
            // flag is a regex, not a literal string. For example, "\D3]" finds "[3]" but not
            // "[13]", because the character before the 3 must not be a digit.
            val matcher: Matcher = Pattern.compile(flag).matcher(text)
            while (matcher.find()) {
                end = matcher.end()
                // A block runs from the end of the key to the next '[' or to the end of the text.
                var idxEnd = text.indexOf("[", end)
                if (idxEnd == -1) idxEnd = text.length
                // Leading and trailing whitespace is trimmed, then the block gets a leading space
                // and a newline. For example, "[3] Good day\n[4]" gives " Good day\n".
                textStr = textStr + " " + text.substring(end, idxEnd).replace("\\A\\s+|\\s+\\z".toRegex(), "") + "\n"
            }
        }
        return textStr
    }

    /**
     * Builds three sections in order: sun, moon, and planets only when the calculator has them
     * enabled. Every value line ends in a newline.
     */
    internal fun buildGraphicsText(): String = buildString {
            val km = getString(R.string.tech_km)
            val h = getString(R.string.tech_h)
            val m = getString(R.string.tech_m)
            // Solar azimuth altitude data
            append(getString(R.string.tech_sun_title)).append("\n")
            append(getString(R.string.tech_altitude))
                .append(": ").append(LunisolarActivity.calculator.angleFormatter()
                    .format(LunisolarActivity.calculator.sunAltitude()))
                .append("\n")
            append(getString(R.string.tech_azimuth))
                .append(": ").append(LunisolarActivity.calculator.angleFormatter()
                    .format(LunisolarActivity.calculator.sunAzimuth()))
                .append("\n")
            append(getString(R.string.tech_distance))
                .append(": ").append(LunisolarActivity.calculator
                    .repFormat(LunisolarActivity.calculator.sunDistance(), km))
                .append("\n")
            append(getString(R.string.tech_lha))
                .append(": ").append(LunisolarActivity.calculator.angleFormatter()
                    .format(LunisolarActivity.calculator.sunHourAngle()))
                .append("\n")
            append(getString(R.string.tech_noon_altitude))
                .append(": ").append(LunisolarActivity.calculator.angleFormatter()
                    .format(LunisolarActivity.calculator.sunNoonAltitude()))
                .append("\n")
            append(getString(R.string.tech_rise_twilight))
                .append(": ").append(LunisolarActivity.calculator.sunRiseTwilight())
                .append("\n")
            append(getString(R.string.tech_set_twilight))
                .append(": ").append(LunisolarActivity.calculator.sunSetTwilight())
                .append("\n")
            append(getString(R.string.tech_day_length))
                .append(": ")
                .append(LunisolarActivity.calculator
                    .sunLengthFormat(LunisolarActivity.calculator.dayLength(), h, m, true)).append("\n")
            append("\n")
            // Lunar azimuth altitude data
            append(getString(R.string.tech_moon_title)).append("\n")
            append(getString(R.string.tech_altitude))
                .append(": ").append(LunisolarActivity.calculator.angleFormatter()
                    .format(LunisolarActivity.calculator.moonAltitude()))
                .append("\n")
            append(getString(R.string.tech_azimuth))
                .append(": ").append(LunisolarActivity.calculator.angleFormatter()
                    .format(LunisolarActivity.calculator.moonAzimuth()))
                .append("\n")
            append(getString(R.string.tech_distance))
                .append(": ").append(LunisolarActivity.calculator
                    .repFormat(LunisolarActivity.calculator.moonDistance(), km))
                .append("\n")
            append(getString(R.string.tech_lha))
                .append(": ").append(LunisolarActivity.calculator.angleFormatter()
                    .format(LunisolarActivity.calculator.moonHourAngle()))
                .append("\n")
            // The phase is scaled to a percent with one decimal. For example, 0.5 gives "50.0",
            // then "50" after decimalPattern, and "50%" is shown.
            append(getString(R.string.tech_phase_vis))
                .append(": ").append(String.format("%.1f",
                    LunisolarActivity.calculator.moonPhase() * 100)
                    .replace(decimalPattern!!.toRegex(), ""))
                .append("%\n")
            if (LunisolarActivity.calculator.planetsEnabled()) { // Данные планет
                append("\n")
                append(getString(R.string.tech_planets_title)).append("\n")
                // Columns start at 3, and planetNames is indexed by the same i. Rows 0 and 1 are
                // scaled by Body.degreesPerRadian() and shown with °, and row 2 times 100 is shown
                // as a percent. The replace strips every ".0" on the line.
                for (i in 3 until LunisolarActivity.calculator.planetData()[0].size) {
                    append(planetNames!![i]).append(": ").append((String.format("%.1f",
                        LunisolarActivity.calculator.planetData()[0][i] * Body.degreesPerRadian())
                            + "°, " + String.format("%.1f",
                        LunisolarActivity.calculator.planetData()[1][i] * Body.degreesPerRadian())
                            + "°, " + String.format("%.1f",
                        LunisolarActivity.calculator.planetData()[2][i] * 100))
                        .replace(decimalPattern!!.toRegex(), ""))
                        .append("%\n")
                }
            }
        }
    
    // Function extracts strings from the file texts for the given day
    internal fun buildDescription(solarDay: Int, sunSignNumber: Int, lunarDay: Int, moonSignNumber: Int): String {
        // dayDisplay 0 shows no descriptions; moon blocks are always added when present, and sun
        // blocks only when dayDisplay is 2.
        if (LunisolarActivity.dayDisplay == 0) return ""
        if (!hasSunData && !hasMoonData)
            return getString(R.string.no_description_warning) + "\n\n"
        val result = buildString {
            if (hasMoonData) append(buildMatchedText(moonTexts, moonFlags!!, lunarDay, moonSignNumber))
            if (LunisolarActivity.dayDisplay == 2 && hasSunData)
                append(buildMatchedText(sunTexts, sunFlags!!, solarDay, sunSignNumber))
        }
        // When files are loaded but no key matched this day, a notice is shown instead of an empty
        // note.
        return if (result.isNotEmpty()) result else getString(R.string.no_descr_for_day) + "\n\n"
    }
    
    @SuppressLint("DefaultLocale")
    private fun decodeFileText(bytes: ByteArray?): String? {
        // A null input is returned as null.
        bytes?:return bytes
        val fileStart = try {
            val windows1251 = Charset.forName("windows-1251")
            val startLength = 512
            // Only the first 512 bytes (or fewer, for a short file) are decoded as windows-1251
            // and lowercased to look for the Russian words. Files without them are decoded with
            // the platform default charset.
            String(bytes, 0, minOf(bytes.size, startLength), windows1251).lowercase(Locale.getDefault())
        } catch (e: UnsupportedEncodingException) {
            ""
        }
        // Если в начале файла есть русские слова, читать его в windows-1251
        return if (fileStart.contains("дни") || fileStart.contains("лун") ||
            fileStart.contains("сол")
        ) try {
            val windows1251 = Charset.forName("windows-1251")
            String(bytes, windows1251)
        } catch (e: UnsupportedEncodingException) {
            String(bytes)
        } else String(bytes)
    }
    
    private fun readFileText(fileName: String): String? {
        val path = sdPath
        val file = File(path, fileName)
        var bytes = ByteArray(0)
        try {
            val br = BufferedInputStream(FileInputStream(file))
            // The buffer is sized from available() and filled with a single read call.
            bytes = ByteArray(br.available())
            br.read(bytes)
            br.close()
        } catch (e: FileNotFoundException) {
            // ignore missing files
            return null
        } catch (e: IOException) {
            Toast.makeText(activity,
                getString(R.string.file_read_problem) + " " + fileName,
                Toast.LENGTH_SHORT).show()
            return null
        }
        return decodeFileText(bytes)
    }
    
    private fun buildFileHeader(index: Int, digitIndex: Int, isSun: Boolean): String {
        // A ">>> name" header appears only when more than one file is loaded, and not when the
        // files are exactly the standard sun.txt and moon.txt pair.
        val totalFiles = sunFileNames!!.size + moonFileNames!!.size
        val onlySingleStandardPair =
            sunFileNames!!.size == 1 && moonFileNames!!.size == 1 && sunFileNames!![index] == sunFileName && moonFileNames!![index] == moonFileName
        val name: String
        val flags: Array<IntArray>?
        if (isSun) {
            name = sunFileNames!![index]
            flags = sunFlags
        } else {
            name = moonFileNames!![index]
            flags = moonFlags
        }
        val needHeader = SHOW_FILE_NAME && !onlySingleStandardPair && totalFiles > 1
        if (!needHeader) return ""
        
        // Заголовок ставится перед первым найденным блоком файла
        when (digitIndex) {
            0 -> {}
            // For a sign block, the header is written only if the file has no day keys. A file
            // with both kinds therefore gets one header, before its day block. If its day key
            // found nothing, its sign block appears with no header.
            1 -> if (flags!![index][0] != flagNone) return ""
            else -> return ""
        }
        return ">>> $name\n"
    }
    
    // Функция строит текст из нужных блоков в файле
    private fun buildMatchedText(textArray: Array<String>?, flags: Array<IntArray>,
                                 dayNumber: Int, signNumber: Int): String {
        // == on arrays compares references, so this is true only when the caller passed the
        // sunFlags array itself.
        val isSun = flags == sunFlags
        return buildString {
            for (i in textArray!!.indices) {
                // Each file is searched twice, day key first and sign key second, so the output
                // follows file order and then day before sign within each file.
                for (digitIndex in 0..1) {
                    val f = flags[i][digitIndex]
                    val key: String = when {
                        // For example, day 7 gives the regex "\D7]", which matches "[7]" but not
                        // "[17]".
                        f == FLAG_ONE_DIGIT -> "\\D" + dayNumber.toString() + "]"
                        // Two-digit keys are zero-padded, so day 5 becomes "[05]" and is found in
                        // "[05]" but not in "[105]" or "[02.05]".
                        f == FLAG_TWO_DIGIT -> "\\[" + String.format("%02d", dayNumber) + "]"
                        // For example, sign 3 gives "03s]", matching "[03s]".
                        f == FLAG_S -> String.format("%02d", signNumber) + "s]"
                        // For example, sign 3 gives "01.03]" in sun files and "02.03]" in moon
                        // files.
                        f == FLAG_DOT -> (if (isSun) "01." else  // Sun
                            "02.") + String.format("%02d", signNumber) + "]" // Moon
                        else -> ""
                    }
                    // A flagNone entry gives an empty key, so that search is skipped.
                    if (key.isNotEmpty()) {
                        val extracted = extractMatches(textArray[i], key)
                        if (extracted.isNotEmpty()) {
                            append(buildFileHeader(i, digitIndex, isSun))
                            append(extracted).append("\n")
                        }
                    }
                }
            }
        }
    }
    
    private fun initFlags(textArray: Array<String>, flags: Array<IntArray>) {
        for (i in textArray.indices) {
            // The style is chosen by whether the key for day 1 or sign 1 appears. "[01]" takes
            // precedence over "[1]", and "[01s]" over ".01]".
            val doubleDig: Boolean = textArray[i].contains("[01]")
            val singleDig: Boolean = textArray[i].contains("[1]")
            when {
                doubleDig -> flags[i][0] = FLAG_TWO_DIGIT
                singleDig -> flags[i][0] = FLAG_ONE_DIGIT
                else -> flags[i][0] = flagNone
            }
            val signKeysS: Boolean = textArray[i].contains("[01s]")
            val signKeysDot: Boolean = textArray[i].contains(".01]")
            when {
                signKeysS -> flags[i][1] = FLAG_S
                signKeysDot -> flags[i][1] = FLAG_DOT
                else -> flags[i][1] = flagNone
            }
        }
    }
    
    internal fun reloadFileContents() {
        // Both sets are cleared before the lists are rebuilt, so a type with no files stays off.
        hasSunData = false
        hasMoonData = false
        sunTexts = null
        moonTexts = null
        splitFilesByType()
        val sunCount = sunFileNames!!.size
        if (sunCount > 0) {
            // The text and flag arrays are rebuilt in step with the name list, so index i refers
            // to the same file in all three.
            sunTexts = Array(sunCount) { "" }
            sunFlags = Array(sunCount) { IntArray(2) }
            for (i in 0 until sunCount) sunTexts!![i] = readFileText(sunFileNames!![i]) ?: ""
            hasSunData = true
            initFlags(sunTexts!!, sunFlags!!)
        }
        val moonCount = moonFileNames!!.size
        if (moonCount > 0) {
            moonTexts = Array(moonCount) { "" }
            moonFlags = Array(moonCount) { IntArray(2) }
            for (i in 0 until moonCount) moonTexts!![i] = readFileText(moonFileNames!![i]) ?: ""
            hasMoonData = true
            initFlags(moonTexts!!, moonFlags!!)
        }
    }
    
    private fun loadSavedFiles() {
        savedFilesPref=PreferenceManager.getDefaultSharedPreferences(activity).run {
            getString("files", "")
        }
        // dropLastWhile removes trailing empty pieces, so an empty preference "" gives an empty
        // list instead of [""].
        allFileNames = ArrayList<String>(savedFilesPref!!.split(SEPARATOR.toRegex())
            .dropLastWhile { it.isEmpty() })
    }
    
    internal fun saveFileList() {
        allFileNames?.run{
            savedFilesPref = ""
            // Names are joined with "=" and no trailing separator. For example, ["sun.txt",
            // "moon.txt"] becomes "sun.txt=moon.txt".
            for (i in allFileNames!!.indices) savedFilesPref += (allFileNames!![i]
                    + if (i < allFileNames!!.size - 1) SEPARATOR else "")
            PreferenceManager.getDefaultSharedPreferences(activity).run{
               // commit() writes to the preferences synchronously.
               edit().putString("files", savedFilesPref).commit()
            }
        }
    }
    
    internal fun openFileDialog() {
        val dialog: FileChooserDialogFragment =
            FileChooserDialogFragment.newInstance(sdPath,
                savedFilesPref,
                SEPARATOR)
        dialog.show(fragmentManager, FILE_DIALOG_TAG)
        dialog.setSelectionListener(object : FileChooserDialogFragment.SelectionListener{
            override fun onNeutralClick() {
                // Set so that the next long press copies the text instead of opening the chooser
                // again.
                pickerCancelled = true // запрет повтора после отмены
                textView?.run{isFocusableInTouchMode = true
                }
            }
            
            override fun onSelected(files: ArrayList<String>) {
                // The selection replaces the whole list and is saved before refreshView reloads
                // the note.
                reloadPending = false // Файлы изменены - обязательная перезагрузка
                allFileNames = files
                saveFileList()
                refreshView()
            }
        })
    }
    
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the answer to this fragment's read request is handled, and only when a result is
        // present.
        if (requestCode == READ_EXTERNAL_REQUEST_CODE && grantResults.isNotEmpty()) {
            val deniedPermission = grantResults[0] != PackageManager.PERMISSION_GRANTED
            if (!deniedPermission) {
                reloadPending = false
            }
        }
    }
    
    private fun ensureSdDirectory(subPath: String): String {
        // subPath starts with "/", so it is appended directly to the storage root.
        val sdPath =
            File(Environment.getExternalStorageDirectory().toString() + subPath)
        // mkdirs creates the missing parent folders too and ignores failure; the path is returned
        // either way.
        sdPath.mkdirs()
        return sdPath.path
    }
    
    private fun splitFilesByType(): Boolean {
        sunFileNames = ArrayList()
        moonFileNames = ArrayList()
        allFileNames?.run{
           allFileNames!!.forEachIndexed{index, element ->
                when{
                    // Matching is case-insensitive. A name containing "sun" goes to the sun list
                    // even if it also contains "moon", and names with neither are ignored.
                    element.lowercase(Locale.getDefault()).contains("sun") -> sunFileNames!!.add(allFileNames!![index])
                    element.lowercase(Locale.getDefault()).contains("moon") -> moonFileNames!!.add(allFileNames!![index])
                }
            }
        }
        // Moves the standard file to the front. The list size does not change, so the loop indices
        // stay in range.
        for (i in sunFileNames!!.indices) {
            if (sunFileNames!![i] == sunFileName && i > 0) {
                sunFileNames!!.removeAt(i)
                sunFileNames!!.add(0, sunFileName)
            }
        }
        for (i in moonFileNames!!.indices) {
            if (moonFileNames!![i] == moonFileName && i > 0) {
                moonFileNames!!.removeAt(i)
                moonFileNames!!.add(0, moonFileName)
            }
        }
        return sunFileNames!!.size > 0 || moonFileNames!!.size > 0
    }
    
    private fun applyBackground(){
        // appBackground chooses the drawable; otherwise the background is plain black.
        if (LunisolarActivity.appBackground) scrollView!!.setBackgroundResource(R.drawable.mcs_bkg)
        else scrollView!!.setBackgroundColor(Color.BLACK)
    }
    
    internal fun updateScrollState(){
        lineCount = textView!!.lineCount
        // lineCount is never left at 0; before any layout, for example, it becomes 1.
        if (lineCount == 0) lineCount++
        scrollPosition = scrollView!!.scrollY
    }
    
    private fun fillTextView() {
        // The text size is doubled and set in pixels, so a textSize of 9 gives 18 px.
        val size: Int = LunisolarActivity.textSize * 2
        with(textView!!){
            setTextColor(Color.rgb(210, 210, 210))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
        }
    }
}
