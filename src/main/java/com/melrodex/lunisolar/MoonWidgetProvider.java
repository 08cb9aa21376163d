/*
 * Draws every Moon widget instance from one shared sky calculation. onUpdate first reads
 * preferences to choose a display option, a calendar zone and coordinates. It then configures one
 * SkyCalculator and runs it once. The loop builds a RemoteViews for each widget from those same
 * results: it picks which text and indicator views are shown, renders the phase and sign bitmaps,
 * and sets a click that opens LunisolarActivity. Unless the coffee preference is set, the date is
 * moved forward by one year and two months and the coordinates are forced to 0,0 before
 * calculating.
 */
package com.melrodex.lunisolar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import astro.calc.core.CalculationException;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import kotlin.text.StringsKt;

public final class MoonWidgetProvider extends AppWidgetProvider {
    private final String logTag = "Moon Widget Provider";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SkyCalculator calc = new SkyCalculator(false);
        boolean b24Format = DateFormat.is24HourFormat(context);
        calc.set24Hour(b24Format);
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The option is stored as a string, and a null or non-numeric value falls back to 2.
        // Option 0 skips the rise calculation, option 1 skips the phase calculation, and any other
        // value requests both; for example "2" makes withPhase and withRise both true.
        String moonOptStr = sPrefs.getString("w_moon_opt", "2");
        int moonOpt = 2;
        if (moonOptStr != null) {
            Integer num = StringsKt.toIntOrNull(moonOptStr);
            if (num != null) {
                moonOpt = num.intValue();
            }
        }
        boolean withPhase = moonOpt != 0;
        boolean withRise = moonOpt != 1;
        boolean coffee = sPrefs.getBoolean("coffee", false);

        TimeZone tz;
        GregorianCalendar calendar;
        // With c_def set (the default), the calendar uses the device zone. Otherwise the stored
        // c_tz number is used, minus 60 when c_dst is on, so "-240" with DST passes -300 to
        // timeZoneFor.
        if (sPrefs.getBoolean("c_def", true)) {
            calendar = new GregorianCalendar();
        } else {
            String tzStr = sPrefs.getString("c_tz", "-240");
            int timeZone = -240;
            if (tzStr != null) {
                Integer num = StringsKt.toIntOrNull(tzStr);
                if (num != null) {
                    timeZone = num.intValue();
                }
            }

            int timeZoneDST = 0;
            if (sPrefs.getBoolean("c_dst", false)) {
                timeZoneDST = 60;
            }
            tz = calc.timeZoneFor(timeZone - timeZoneDST);
            calendar = new GregorianCalendar(tz);
        }
        // Without coffee, the date is shifted one year here and two more months below, and the
        // stored coordinates are replaced by 0,0. Results are then for that shifted date at
        // latitude and longitude 0.
        if(!coffee) {
            calendar.add(Calendar.YEAR, 1);
        }

        // 360 marks unset coordinates, and later checks compare latitude against it to print "?"
        // instead of values. The non-coffee branch sets latitude to 0, so that fallback only
        // applies with coffee on.
        float defLat = sPrefs.getFloat("c_lat", 360.0f);
        float defLong = sPrefs.getFloat("c_long", 360.0f);
        if(!coffee){
            calendar.add(Calendar.MONTH, 2);
            defLat = 0.0f;
            defLong = 0.0f;
        }
        calc.setCalendar(calendar, defLat, defLong);

        // A failed calculation is only logged, and the widgets are still drawn from the
        // calculator's current state.
        try {
            calc.calculate(withPhase, withRise);
        } catch (CalculationException e) {
            Log.w(logTag, e.toString());
        }

        // Walks every instance of this provider known to the manager, not only the ids passed in,
        // so each call refreshes all Moon widgets.
        int[] appWidgetIDs = appWidgetManager.getAppWidgetIds(new ComponentName(context, MoonWidgetProvider.class));
        int n = appWidgetIDs.length;
        for (int i = 0; i < n; i++) {
            int widgetID = appWidgetIDs[i];
            RemoteViews mView = new RemoteViews(context.getPackageName(), R.layout.m_layout);
            String bkgKey = sPrefs.getString("mw_bkg", "w_bkg_02");
            // Keys of length 0 or 1 skip the lookup. getIdentifier yields 0 for an unknown name,
            // and a background resource of 0 removes the background.
            int bkgId = bkgKey.length() > 1 ? context.getResources().getIdentifier(bkgKey, "drawable", context.getPackageName()) : 0;
            mView.setInt(R.id.rel1, "setBackgroundResource", bkgId);

            String tSizeStr = sPrefs.getString("w_t_size", "8");
            Float tSizeNum = tSizeStr != null ? StringsKt.toFloatOrNull(tSizeStr) : null;
            float tSize = tSizeNum != null ? tSizeNum : 8f;
            String sSizeStr = sPrefs.getString("w_s_size", "8");
            Float sSizeNum = sSizeStr != null ? StringsKt.toFloatOrNull(sSizeStr) : null;
            float sSize = sSizeNum != null ? sSizeNum : 8f;
            // Both sizes derive from the text size: with the default 8, the day number gets 40 and
            // the rise/set text gets 16.8. Option 2 shrinks the day number to the rise size.
            float mSize = tSize * 5 , rSize = tSize * 2.1f;
            int dayId = 0;
            int txtId = 0;
            int rising = 0;
            // Option 1 shows R.id.day with the w_redT indicator and no rise text. Option 2 shows
            // dayL, the w_redB indicator and rise text. Any other option shows w_redT and rise
            // text with no day number; a zero id means that view is unused.
            switch  (moonOpt) {
                case 1:
                    dayId = R.id.day;
                    txtId = R.id.w_redT;
                    break;
                case 2:
                    mSize = rSize;
                    dayId = R.id.dayL;
                    txtId = R.id.w_redB;
                    rising = R.id.rise;
                    break;
                default:
                    txtId = R.id.w_redT;
                    rising = R.id.rise;
            }
            // Hides all five optional views, then shows only the ones chosen by the switch.
            mView.setViewVisibility(R.id.w_redT, View.GONE);
            mView.setViewVisibility(R.id.w_redB, View.GONE);
            mView.setViewVisibility(R.id.rise, View.GONE);
            mView.setViewVisibility(R.id.day, View.GONE);
            mView.setViewVisibility(R.id.dayL, View.GONE);
            mView.setViewVisibility(txtId, View.VISIBLE);
            if (rising != 0) {
                mView.setViewVisibility(rising, View.VISIBLE);
                mView.setFloat(rising, "setTextSize", rSize);
                mView.setTextColor(rising, sPrefs.getInt("w_t_color", Color.WHITE));
            }
            if (dayId != 0) {
                mView.setViewVisibility(dayId, View.VISIBLE);
                mView.setFloat(dayId, "setTextSize", mSize);
                mView.setTextColor(dayId, sPrefs.getInt("w_t_color", Color.WHITE));
            }

            BitmapHelper bHelper = new BitmapHelper();
            // The red_c image appears only when the calculator reports a phase other than the
            // no-phase value; resource 0 leaves the view empty.
            mView.setImageViewResource(txtId,  calc.getMoonPhase() != SolarTerms.Companion.getNoPhase() ? R.drawable.red_c : 0);
            // Day and rise values are written only when coordinates are set.
            if(defLat < 360) {
                if (dayId != 0)
                    mView.setTextViewText(dayId, Integer.toString(calc.getLunarDay()));
                if (rising != 0) {
                    String mRise = calc.getMoonRiseText();
                    // A missing rise or set text becomes an empty string, so padTwoLines always
                    // receives two strings.
                    if (mRise == null) {mRise =  "";}
                    String mSet = calc.getMoonSetText();
                    if (mSet == null) {mSet =  "";}
                    mView.setTextViewText(rising, bHelper.padTwoLines(mRise, mSet));
                }
            } else {
                mView.setTextViewText(dayId, "?");
                mView.setTextViewText(R.id.rise, "?");
            }

            // The mask is drawn over the moon drawable from the illumination, the phase angle, a
            // flag that is true when not waxing, and the latitude.
            mView.setImageViewBitmap(R.id.moon, bHelper.drawPhaseMask(BitmapFactory.decodeResource(context.getResources(), R.drawable.moon), calc.getIllumination(), calc.getPhaseAngle(), !calc.isWaxing(), defLat));
            
            Typeface astroTypeface = Typeface.createFromAsset(context.getAssets(), "AstroSign1.ttf");
            // The sign index selects a string from the helper's letter table. It is rendered with
            // the bundled AstroSign1 font at the sign size and colour, with the display density
            // passed along.
            String s = bHelper.getLetters()[calc.getMoonSignIndex()];
            int signColor = sPrefs.getInt("w_s_color", Color.WHITE);
            Resources res = context.getResources();
            mView.setImageViewBitmap(R.id.sign, bHelper.renderSignBitmap(astroTypeface, s, sSize, signColor, res.getDisplayMetrics().density));

            Intent launchIntent = new Intent(context, LunisolarActivity.class);
            // This extra carries the whole id array given to onUpdate, not the single widget being
            // drawn.
            launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds);
            // StartTab is 1 with coffee on and 0 otherwise.
            if (coffee){
                launchIntent.putExtra("StartTab", 1);
            } else {
                launchIntent.putExtra("StartTab", 0);
            }
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // toUri puts the extras into the data URI as well. Intents that differ only in extras
            // then also differ under Intent equality, so FLAG_UPDATE_CURRENT does not merge them
            // into one PendingIntent.
            launchIntent.setData(Uri.parse(launchIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mView.setOnClickPendingIntent(R.id.rel1, pendingIntent);

            // Replaces this widget's views with the fully built RemoteViews.
            appWidgetManager.updateAppWidget(widgetID, mView);
        }
    }
}
