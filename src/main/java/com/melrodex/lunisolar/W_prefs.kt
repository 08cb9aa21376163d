/*
 * Lets the user edit preferences and unlock a premium purchase, and turns location text into
 * stored coordinates. onCreate loads the preference layout and the cached "coffee" flag, then
 * starts BillingHelper setup; once setup succeeds, an inventory query can correct that flag.
 * Preference changes flow through onSharedPreferenceChanged into the summary helpers and, for
 * location text, into applyLocationText, which either parses "lat,long" or starts a GeoSearchTask.
 * onPause stops listening for changes and asks both widget providers to redraw with the new
 * settings.
 */
package com.melrodex.lunisolar

import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceManager
import android.preference.PreferenceScreen
import android.util.Base64
import com.melrodex.lunisolar.billing.BillingHelper
import com.melrodex.lunisolar.billing.BillingResult
import com.melrodex.lunisolar.billing.Inventory
import com.melrodex.lunisolar.billing.Purchase
import astro.calc.text.CoordinateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class W_prefs : PreferenceActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    private val appVersion = "1.432"
    /**
     * Mirrors the "coffee" boolean in the default shared preferences; loadCoffee reads it and
     * saveCoffee writes it back.
     */
    var donated = false
    var billingHelper: BillingHelper? = null
        private set

    private var prefs: SharedPreferences? = null
    private var locationPref: EditTextPreference? = null
    /**
     * Last accepted location text. It is used to detect a real change and to restore the field
     * when the user clears it.
     */
    private var lastLocation: String? = null

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        addPreferencesFromResource(R.xml.w_prefs)

        // An orientation value that is missing or null falls back to -1, the unspecified
        // orientation, so the system chooses.
        setRequestedOrientation(
            (findPreference("orientation") as? ListPreference)?.getValue()?.toInt() ?: -1
        )

        prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // Must follow the assignment of prefs, because loadCoffee dereferences it with !!.
        loadCoffee()
        this.billingHelper = BillingHelper(this, buildPublicKey())
        this.billingHelper?.setDebugEnabled(false)
        // Setup is asynchronous. Until the inventory result arrives, donated holds only the cached
        // flag.
        this.billingHelper?.startSetup(object : BillingHelper.SetupListener {
            override fun onSetupResult(result: BillingResult) {
                if (!result.isSuccess()) return
                billingHelper?.queryInventory(inventoryListener)
            }
        })

        locationPref = findPreference("c_loc") as EditTextPreference
        lastLocation = locationPref!!.getText()

        // Decided from the cached flag only. If the inventory later confirms a purchase,
        // setPaidPrefsState is applied from the listener.
        if (!donated) {
            findPreference("pay")
                .setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                    override fun onPreferenceClick(p: Preference): Boolean {
                        // The encoded seed is sent as the developer payload, which
                        // verifyDeveloperPayload later checks purchases against.
                        billingHelper!!.launchPurchase(
                            this@W_prefs, premiumSku,
                            billingVersion, purchaseListener, encodeSeed()
                        )
                        return true
                    }
                })
        } else setPaidPrefsState()

    }

    val inventoryListener: BillingHelper.InventoryListener = object : BillingHelper.InventoryListener {

        override fun onInventoryResult(result: BillingResult, inventory: Inventory) {
            if (result.isFailure()) return

            val premium = inventory.getPurchase(premiumSku)
            // Acts only when the cached flag and the store disagree, in either direction; matching
            // states cause no write.
            if (premium != null && !donated || premium == null && donated) {
                // A null purchase is compared as a blank payload, so a purchase that has vanished
                // clears the flag.
                donated = (verifyDeveloperPayload(premium))
                saveCoffee()
                if (donated) setPaidPrefsState()
            }
        }
    }

    val purchaseListener: BillingHelper.PurchaseListener = object : BillingHelper.PurchaseListener {

        override fun onPurchaseResult(e1: BillingResult, purchase: Purchase) {
            if (e1.isFailure()) {
                return
            }
            // Purchases whose payload does not equal the encoded seed are ignored entirely.
            if (!verifyDeveloperPayload(purchase))
                return

            if (purchase.sku == premiumSku) {
                donated = true
                saveCoffee()
                setPaidPrefsState()
                showPaidDialog(R.string.message_thanks_for_premium)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // An IllegalArgumentException from dispose is swallowed so that teardown always reaches
        // the null assignment.
        try {
            if (billingHelper != null)
                billingHelper!!.dispose()
        } catch (e: IllegalArgumentException) {
        }

        billingHelper = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The billing helper handles its own purchase-flow results first; other requests go to the
        // superclass.
        if (!billingHelper!!.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onResume() {
        super.onResume()
        // Summaries are refreshed before the listener is registered, so changes made elsewhere
        // while paused still show.
        updateSummaries(getPreferenceScreen())
        getPreferenceScreen().getSharedPreferences()
            .registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()

        getPreferenceScreen().getSharedPreferences()
            .unregisterOnSharedPreferenceChangeListener(this)

        // Broadcasts an update carrying every widget id of each provider, so all widgets pick up
        // the changed settings.
        Intent(this, MoonWidgetProvider::class.java).apply {
            setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(this@W_prefs).getAppWidgetIds(ComponentName(this@W_prefs, MoonWidgetProvider::class.java)))
            sendBroadcast(this)
        }

        Intent(this, SunWidgetProvider::class.java).apply {
            setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(this@W_prefs).getAppWidgetIds(ComponentName(this@W_prefs, SunWidgetProvider::class.java)))
            sendBroadcast(this)
        }
    }

    override fun onSharedPreferenceChanged(p: SharedPreferences, key: String) {
        // Changes to the background preference are skipped entirely, with no summary or location
        // refresh.
        if (isBkgPref(key)) return

        val pref = findPreference(key)

        when (pref) {
            is ListPreference -> {
                if (key == "orientation") {
                    setRequestedOrientation(pref.getValue().toInt())
                } else if (key == "tech") {
                    // A "tech" value of "0" locks the twilight-type choice; any other value
                    // unlocks it.
                    if (pref.getValue() == "0") disableTwType() else enableTwType()
                }
                pref.setSummary(pref.getEntry())
            }
            is EditTextPreference -> {
                val txt = pref.getText()
                // An empty location shows the prompt string instead of a blank summary.
                pref.setSummary(
                    if (key == "c_loc" && txt.length == 0) getString(R.string.set_cur_loc_dialog)
                    else txt
                )

                val ll = lastLocation
                // Non-empty text is resolved only when it differs from lastLocation. Empty text is
                // replaced by lastLocation, which fires this listener again with the old value.
                if (pref.getText()!!.length > 0) {
                    if (ll != txt) applyLocationText(txt)
                } else {
                    pref.setText(ll)
                }
            }
            is CheckBoxPreference -> {
            }
        }

        updateLocationSummary()
        // Forces the list to redraw, so the new summaries become visible.
        onContentChanged()
    }

    private fun updateSummaries(ps: PreferenceScreen) {
        // Walks one screen level and recurses into nested screens. "info" is the exception: only
        // its title is rewritten, and its children are not visited.
        for (i in 0..ps.getPreferenceCount() - 1) {
            val p = ps.getPreference(i)
            if (p is ListPreference) {
                val value = p.getValue()
                // This pass can only disable tw_type; re-enabling happens in
                // onSharedPreferenceChanged.
                if (p.key == "tech" && value == "0") disableTwType()
                p.setSummary(p.getEntry())
            } else if (p is EditTextPreference) {
                var value = p.getText()
                if (p.key == "c_loc" && value.length == 0)
                    value = getString(R.string.set_cur_loc_dialog)
                p.setSummary(value)
            } else if (p is PreferenceScreen) {

                if (p.key == "info") {
                    // Puts appVersion in place of the "%ver" placeholder in the info title.
                    p.setTitle(getString(R.string.p_scr_info_title).replace("%ver", appVersion, false))
                } else {
                    updateSummaries(p)
                }
            }
        }

        updateLocationSummary()
    }

    /** called when paid version is detected */
    private fun setPaidPrefsState() {
        val payPref = findPreference("pay")
        payPref.setEnabled(false)
        payPref.setTitle(R.string.paid_title)
        payPref.setSummary(R.string.paid_summary)

        // auto_refresh is enabled here, after a purchase has been confirmed.
        val autoRefreshPref = findPreference("auto_refresh") as CheckBoxPreference
        autoRefreshPref.setEnabled(true)
    }

    /** disables the choice of the twilight type */
    private fun disableTwType() {
        val p = findPreference("tw_type")
        if (p.isEnabled()) p.setEnabled(false)
    }

    private fun enableTwType() {
        val p = findPreference("tw_type")
        if (!p.isEnabled()) p.setEnabled(true)
    }

    private fun getTimeZoneAbbrev(): String {
        // Pattern "z" yields the default zone's short name at the current instant, for example
        // "CET" or "CEST".
        val sdf = SimpleDateFormat("z", Locale.getDefault())
        val date = Calendar.getInstance()
        return sdf.format(date.time)
    }

    private val keyPartA = "IjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmxdN3eV3uHGGB4kJPbv8ufCSZdsa9V3kbb4881hUc7MCsreBdamdRppIGuUfyjJuCDm2+t"
    private val keyPartB = "8MdIBjyTkd6GRZgHo5ZCvsc6fpGbcYsdZMMIKk6UKp0L2T6pH4IzzH1I8jon9eDbzwd1xkfX6VoFgyPwWFC6cOagDKtcP8fSLzvSTLpBSb6B5uBkxhozSeA91iZt3wpOB1fF"
    private val keyPartC = "R0qPfZ3Bv/W6b2QslL/0FvEx1wr0GRK2VyW9Wo9CmsRHavMI9hrxr/42Dzc6HrUnqmbuuVd7jcNx6QDN47tXjgV0VRJpekCQQWice9LGJaMc570JjhoPC/go9m6yDdSwID"
    private val payloadSeed = "jhdsSFDF465SSJY"

    /** assembles the key handed to the billing helper */
    private fun buildPublicKey(): String {
        // Joins the wrapped and combined key parts in a fixed order and appends "AQAB".
        return wrapKeyParts(keyPartA, keyPartB) +
                combineKeyParts(keyPartC, payloadSeed) +
                "AQAB"
    }

    private fun encodeSeed(): String {
        return base64Encode(payloadSeed)
    }

    private fun base64Encode(input: String): String {
        val payloadBytes = input.toByteArray(Charsets.UTF_8)
        // Base64.DEFAULT adds line breaks, including a trailing newline, so payload comparisons
        // must use this same encoding.
        return Base64.encodeToString(payloadBytes, Base64.DEFAULT)
    }

    private fun wrapKeyParts(a: String, b: String): String {
        return "MIIB" + a + "G1J" + "cOW" + b + "AK7"
    }

    private fun combineKeyParts(c: String, seed: String): String {
        val prefixed = "wAc" + c
        val s = seed + "njk1"
        val suffixed = s + "uyg7"
        // The === test compares references rather than contents.
        return if (suffixed === prefixed) suffixed else prefixed
    }

    private fun loadCoffee() {
        donated = prefs!!.getBoolean("coffee", false)
    }

    private fun saveCoffee() {
        // commit writes synchronously, so the flag is on disk before the dialog or UI update that
        // follows.
        prefs!!.edit().putBoolean("coffee", donated).commit()
    }

    private fun storeCoordinates(lat: Float, lng: Float) {
        // Does nothing when prefs is still null.
        prefs?.edit()
            ?.putFloat("c_lat", lat)
            ?.putFloat("c_long", lng)
            ?.commit()
    }

    private fun showPaidDialog(resId: Int) {
        val b = AlertDialog.Builder(this)
        b.setIcon(R.drawable.ic_lunisolar_gold)
        b.setTitle(R.string.paid)
        b.setMessage(resId)
        b.setNeutralButton(R.string.ok, null)
        b.create().show()
    }

    /**
     * Exact string equality with the encoded seed; any difference in padding or newlines fails.
     */
    fun verifyDeveloperPayload(p: Purchase?): Boolean {
        val payload = if (p != null) p.developerPayload else ""
        return payload == encodeSeed()
    }

    private fun isBkgPref(key: String?): Boolean {
        return key == "app_bkg"
    }

    private fun updateLocationSummary() {
        // Indexed by the position of the time-zone list's selected value, so this array must match
        // that list's order entry for entry.
        val gmtValues = arrayOf(
            "GMT-12", "GMT-11", "GMT-10", "GMT-9", "GMT-8", "GMT-7",
            "GMT-6", "GMT-5", "GMT-4", "GMT-3:30", "GMT-3", "GMT-2",
            "GMT-1", "GMT", "GMT+1", "GMT+2", "GMT+3", "GMT+3:30",
            "GMT+4", "GMT+4:30", "GMT+5", "GMT+5:30", "GMT+5:45", "GMT+6",
            "GMT+7", "GMT+8", "GMT+9", "GMT+9:30", "GMT+10", "GMT+11",
            "GMT+12"
        )

        var location: String? = null
        var tz: String? = null
        var def = false

        // Relies on child order: the ListPreference must come before the DST checkbox, because the
        // DST branch uses tz with !!.
        val screen = findPreference("location") as PreferenceScreen
        for (i in 0..screen.getPreferenceCount() - 1) {
            val p = screen.getPreference(i)
            if (p is ListPreference) {
                tz = gmtValues[p.findIndexOfValue(p.getValue())]
            } else if (p is EditTextPreference) {
                val loc = p.getText()
                location = if (loc.length > 0) loc else getString(R.string.pref_loc_undefined)
            } else if (p is CheckBoxPreference) {
                // "c_def" means use the device zone; the final summary then shows
                // getTimeZoneAbbrev instead of tz.
                if (p.key == "c_def") {
                    if (p.isChecked) def = true
                } else if (p.isChecked) {
                    tz!!
                    // GMT-1 and GMT cannot take the generic arithmetic: "-1" would become "-0",
                    // and "GMT" has no offset after index 4.
                    if (tz.contentEquals("GMT-1")) tz = "GMT DST"
                    else if (tz.contentEquals("GMT")) tz = "GMT+1 DST"
                    else {
                        var hour: String? = try {
                            // Drops the "GMT" prefix and the sign. For example, "GMT+5:30" gives
                            // "5:30" and "GMT-5" gives "5".
                            tz.substring(4, tz.length)
                        } catch (e: Exception) {
                            null
                        }

                        if (hour!!.contains(":")) {
                            val hourParts = hour.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
                            try {
                                if (tz.contains("+"))
                                    // Shifts the hour one step east. "GMT+5:30" becomes "GMT+6:30
                                    // DST", and "GMT-3:30" becomes "GMT-2:30 DST".
                                    hour = "+" + (Integer.parseInt(hourParts[0]) + 1) + ":" + hourParts[1]
                                else
                                    hour = "-" + (Integer.parseInt(hourParts[0]) - 1) + ":" + hourParts[1]
                            } catch (e2: NumberFormatException) {
                            }

                            tz = "GMT" + hour + " DST"
                            // Skips the whole-hour path below, which would try to parse "5:30" as
                            // an integer.
                            continue
                        }

                        try {
                            if (tz.contains("+"))
                                // Example: "GMT-5" becomes "GMT-4 DST", and "GMT+12" becomes
                                // "GMT+13 DST".
                                hour = "+" + (Integer.parseInt(hour) + 1)
                            else
                                hour = "-" + (Integer.parseInt(hour) - 1)
                        } catch (e2: NumberFormatException) {
                        }

                        tz = "GMT" + hour + " DST"
                    }
                }
            }
        }

        // Example summary: "Vienna  GMT+2 DST", with two spaces between the location and the zone.
        screen.setSummary(location + "  " + if (def) getTimeZoneAbbrev() else tz)
    }

    private fun applyLocationText(txt: String) {
        // Whitespace is removed before splitting, so "48.2, 16.4" becomes ["48.2", "16.4"].
        val s = txt.replace("\\s+".toRegex(), "")
        val coords = s.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
        var latitude = 0f
        var longitude = 0f
        var parsed = false

        // Exactly two numeric parts are required; anything else, such as a place name, falls
        // through to the geocoding search.
        if (coords.size == 2) {
            val latCandidate = coords[0].toFloatOrNull()
            if (latCandidate != null) {
                latitude = latCandidate
                val lngCandidate = coords[1].toFloatOrNull()
                if (lngCandidate != null) {
                    longitude = lngCandidate
                    parsed = true
                }
            }
        }

        // Values outside ±90 latitude or ±180 longitude, such as "95,10", are sent to the search
        // as the original text.
        if (parsed && !(latitude < -90f || latitude > 90f || longitude < -180f || longitude > 180f)) {
            // Replaces the typed text with the canonical formatted form, which also becomes the
            // new lastLocation.
            lastLocation = CoordinateFormat.format(latitude, longitude)

            locationPref?.setText(lastLocation)
            locationPref?.setSummary(lastLocation)

            storeCoordinates(latitude, longitude)
        } else {
            // The search runs asynchronously. Choosing a result stores its address and
            // coordinates, while cancelling restores the previous text.
            val task = GeoSearchTask(this, txt)
            task.setCallback(object : GeoSearchTask.SearchCallback {
                override fun onResultSelected(addr: String, lat: Float, lon: Float) {
                    lastLocation = addr
                    locationPref?.setText(lastLocation)
                    storeCoordinates(lat, lon)
                }

                override fun cancel() {
                    locationPref?.setText(lastLocation)
                }
            })
            task.execute()
        }
    }

    companion object {
        /**
         * Passed to launchPurchase and matched against inventory and purchase results.
         */
        val premiumSku = "com.melrodex.lunisolar.premium"
        val billingVersion = 20002
    }
}
