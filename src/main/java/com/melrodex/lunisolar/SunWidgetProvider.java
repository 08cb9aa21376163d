/*
 * Draws every Sun widget instance from one shared sun calculation. onUpdate resolves the display
 * option, calendar zone and coordinates from preferences in the same way as the Moon widget, then
 * runs calculateSun once. It then builds a RemoteViews for each widget with rise and set text, an
 * eclipse marker, an optional day line, the sign bitmap and a click that opens LunisolarActivity.
 * Without the coffee preference, the date is moved forward one year and two months and the
 * coordinates become 0,0.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import astro.calc.core.CalculationException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.text.StringsKt;

public final class SunWidgetProvider extends AppWidgetProvider {
    private final String logTag = "Sun Widget Provider";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SkyCalculator calc = new SkyCalculator(true);
        boolean b24Format = DateFormat.is24HourFormat(context);
        calc.set24Hour(b24Format);
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The option parses as an integer and falls back to 2 when null or non-numeric. Option 1
        // shows the lunar day number, option 2 shows weekday and date, and any other value hides
        // the day line.
        String sunOptStr = sPrefs.getString("w_sun_opt_lp", "2");
        int sunOpt = 2;
        if (sunOptStr != null) {
            Integer num = StringsKt.toIntOrNull(sunOptStr);
            if (num != null) {
                sunOpt = num.intValue();
            }
        }
        boolean coffee = sPrefs.getBoolean("coffee", false);

        TimeZone tz;
        GregorianCalendar calendar;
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

            // The DST flag subtracts 60 from the stored zone value, so "-240" becomes -300 before
            // timeZoneFor.
            int timeZoneDST = 0;
            if (sPrefs.getBoolean("c_dst", false)) {
                timeZoneDST = 60;
            }
            tz = calc.timeZoneFor(timeZone - timeZoneDST);
            calendar = new GregorianCalendar(tz);
        }
        if(!coffee){
            calendar.add(Calendar.YEAR, 1); //Set to next year
        }

        float defLat;
        float defLong;
        // 360 marks unset coordinates. A latitude below it later enables real rise and set text;
        // otherwise "?" is shown.
        defLat = sPrefs.getFloat("c_lat", 360.0f);
        defLong = sPrefs.getFloat("c_long", 360.0f);
        if(!coffee){
            calendar.add(Calendar.MONTH, 2);
            defLat = 0.0f;
            defLong = 0.0f;
        }
        calc.setCalendar(calendar, defLat, defLong);

        // Only option 1, the one that displays the lunar day number, passes true to calculateSun.
        boolean cached = sunOpt == 1;
        try {
            calc.calculateSun(cached);
        } catch (CalculationException e) {
            Log.w(logTag, e.toString());
        }

        // Walks every instance of this provider, not only the ids passed in.
        int[] appWidgetIDs = appWidgetManager.getAppWidgetIds(new ComponentName(context, SunWidgetProvider.class));
        int n = appWidgetIDs.length;
        for (int i = 0; i < n; i++) {
            int widgetID = appWidgetIDs[i];
            RemoteViews mView = new RemoteViews(context.getPackageName(), R.layout.s_layout);
            String bkgKey = sPrefs.getString("sw_bkg", "w_bkg_03");
            if (bkgKey == null) bkgKey = "w_bkg_03";
            // A blank key gives id 0, which clears the background. A name with no matching
            // drawable also resolves to 0.
            int bkgId = !StringsKt.isBlank(bkgKey)? context.getResources().getIdentifier(bkgKey, "drawable", context.getPackageName()) : 0;
            mView.setInt(R.id.rel1, "setBackgroundResource", bkgId);
            float txtSize;
            String txtSizeStr = sPrefs.getString("w_t_size", "8");
            if (txtSizeStr != null) {
                Float num = StringsKt.toFloatOrNull(txtSizeStr);
                if (num != null) {
                    txtSize = num.floatValue();
                } else {
                    txtSize = 8.0f;
                }
            } else {
                txtSize = 8.0f;
            }

            // Day and rise text share one size, 2.1 times the text size; for example, 16.8 for the
            // default 8.
            float daySize;
            float rSize;
            rSize = txtSize * 2.1f;
            daySize = rSize;
            float sSize;
            String sSizeStr = sPrefs.getString("w_s_size", "8");
            if (sSizeStr != null) {
                Float num = StringsKt.toFloatOrNull(sSizeStr);
                if (num != null) {
                    sSize = num.floatValue();
                } else {
                    sSize = 8.0f;
                }
            } else {
                sSize = 8.0f;
            }

            int txtColor = sPrefs.getInt("w_t_color", Color.WHITE);
            mView.setTextColor(R.id.rise, txtColor);
            mView.setFloat(R.id.rise, "setTextSize", rSize);
            BitmapHelper bHelper = new BitmapHelper();

            // The w_redB indicator shows red_c only when the calculation found an eclipse;
            // resource 0 clears it.
            if(calc.hasEclipse()){
                mView.setImageViewResource(R.id.w_redB, R.drawable.red_c);
            } else {
                mView.setImageViewResource(R.id.w_redB, 0);
            }

            if(sunOpt == 1 || sunOpt == 2) {
                mView.setViewVisibility(R.id.day, View.VISIBLE);
                mView.setTextColor(R.id.day, txtColor);
                mView.setFloat(R.id.day, "setTextSize", daySize);
                String mText;
                if(sunOpt == 1){
                    // The lunar day number needs set coordinates and shows "?" otherwise.
                    if (defLat < 360) {
                        mText = Integer.toString(calc.getLunarDayNumber());
                    } else { mText = "?"; }
                } else {
                    // Formats the possibly shifted calendar as abbreviated weekday and day of
                    // month, such as "Mon 5" in an English locale. Setting the calendar's zone
                    // keeps the formatter from using the default zone, which could show a
                    // different day.
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE d", Locale.getDefault());
                    sdf.setTimeZone(calendar.getTimeZone());
                    mText = sdf.format(calendar.getTime());
                }
                mView.setTextViewText(R.id.day, mText);
            } else {
                mView.setViewVisibility(R.id.day, View.GONE);
            }
            String rText;
            // With coordinates set, a null rise or set text ends the update with a
            // NullPointerException before anything is pushed. Otherwise padTwoLines joins both
            // texts into two lines.
            if (defLat < 360) {
                String rise = calc.getSunriseText();
                if (rise == null) {
                    throw new NullPointerException();
                }
                String set = calc.getSunsetText();
                if (set == null) {
                    throw new NullPointerException();
                }
                rText = bHelper.padTwoLines(rise, set);
            } else {
                rText = "?";
            }
            mView.setTextViewText(R.id.rise, rText);
            mView.setImageViewResource(R.id.sun, R.drawable.sun_w);
            
            Typeface astroTypeface = Typeface.createFromAsset(context.getAssets(), "AstroSign1.ttf");
            String s = bHelper.getLetters()[calc.getSunSignIndex()];
            int signColor = sPrefs.getInt("w_s_color", Color.WHITE);
            Resources res = context.getResources();
            mView.setImageViewBitmap(R.id.sign, bHelper.renderSignBitmap(astroTypeface, s, sSize, signColor, res.getDisplayMetrics().density));

            Intent launchIntent = new Intent(context, LunisolarActivity.class);
            launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds);
            // Unlike the Moon widget, StartTab here is always 0, whatever coffee is.
            launchIntent.putExtra("StartTab", 0);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.setData(Uri.parse(launchIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mView.setOnClickPendingIntent(R.id.rel1, pendingIntent);
            appWidgetManager.updateAppWidget(widgetID, mView);
        }
    }
}
