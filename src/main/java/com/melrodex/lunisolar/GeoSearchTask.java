/*
 * Runs a place-name search as an AsyncTask. onPreExecute shows a blocking progress dialog.
 * doInBackground fetches a JSON array from the configured server using the encoded query, and
 * onPostExecute turns each entry's display_name, lat and lon into a SearchResult and offers them
 * in a single-choice dialog. A choice goes to callback.onResultSelected; Cancel, an empty result
 * or any failure ends in callback.cancel, after a toast in the failure cases. setCallback must be
 * called before execute, because the callback is used without a null check.
 */
package com.melrodex.lunisolar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import astro.calc.text.CoordinateFormat;

/**
 * Looks up places by name with Nominatim and lets the user pick one.
 */
public class GeoSearchTask extends AsyncTask<Void, Void, JSONArray> {

    /**
     * onResultSelected receives the displayed item text, which includes the formatted coordinates,
     * not just the place name. cancel is called whenever the search ends without a choice.
     */
    public interface SearchCallback {
        void onResultSelected(String result, float latitude, float longitude);

        void cancel();
    }

    private Context context;
    private String query;
    private SearchCallback callback;
    private ProgressDialog progressDialog;
    /**
     * Filled in response order, the same order as the item array shown, so a list index picks the
     * matching coordinates.
     */
    private List<SearchResult> results;

    private class SearchResult {

        private String name;
        private float latitude;
        private float longitude;

        public SearchResult(String name, float lat, float lng) {
            this.name = name;
            this.latitude = lat;
            this.longitude = lng;
        }

        public String getName() {
            return name;
        }

        public float getLatitude() {
            return latitude;
        }


        public float getLongitude() {
            return longitude;
        }
    }

    public GeoSearchTask(Context ctx, String q) {
        this.context = ctx;
        this.query = q;
    }

    /**
     * Returns null both for a network failure and for a body that is not a JSON array, such as a
     * JSON object or an error page.
     */
    private JSONArray fetchJson(String q) {

        StringBuilder builder = new StringBuilder();
        HttpURLConnection urlConnection = null;
        // The server's address is the setting geo_url, with the public service as its default.
        String urlString = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("geo_url", "https://nominatim.openstreetmap.org/search/");

        try {
            String encoded = URLEncoder.encode(q, "utf-8");
            // URLEncoder encodes a space as '+', which is rewritten to '%20' because the query
            // goes into the path: "New York" becomes "New%20York".
            urlString += encoded.replaceAll("\\+", "%20");
            urlString += "?format=json";

            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            // Each byte becomes one char, mapping bytes one to one onto Latin-1 characters;
            // formatResults reverses this for names.
            int c = in.read();
            while (c != -1) {
                builder.append((char) c);
                c = in.read();
            }
        } catch (Exception e) {
            Log.w("GeoSearch", e.toString());
            // onPostExecute reports a null result as a connection problem.
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        try {
            return new JSONArray(builder.toString());
        } catch (Exception e) {
            Log.w("GeoSearch", e.toString());
        }
        return null;
    }

    private void showToast(String msg, int dur) {
        Toast.makeText(context, msg, dur).show();
    }

    private String[] formatResults() {

        if (results != null && !results.isEmpty()) {

            String[] items = new String[results.size()];

            for (int i = 0; i < items.length; i++) {

                SearchResult result = results.get(i);
                String name = result.getName();

                // the response was read byte by byte as Latin-1, decode it again as UTF-8
                try {
                    name = new String(name.getBytes("ISO-8859-1"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // If the charset is unavailable, the name stays as it was read.
                    e.toString();
                }

                items[i] = name + "\n" + CoordinateFormat.format(result.getLatitude(), result.getLongitude());
            }
            return items;
        }
        return null;
    }

    @Override
    protected JSONArray doInBackground(Void... voids) {
        return fetchJson(query);
    }

    public void setCallback(SearchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(JSONArray response) {

        // Runs on the UI thread. The progress dialog is closed first, because it is not cancelable
        // and nothing else dismisses it.
        progressDialog.dismiss();
        int duration = Toast.LENGTH_LONG;
        // The error text remains only when reading the entries throws, and the toast is then short
        // because the duration was already lowered.
        String toastText = context.getString(R.string.pref_act_error);

        if (response != null) {

            duration = Toast.LENGTH_SHORT;

            try {

                if (response.length() > 0) {

                    results = new ArrayList<>();

                    for (int i = 0; i < response.length(); i++) {

                        // An entry missing display_name, lat or lon throws, dropping the whole
                        // list into the error toast.
                        results.add(new SearchResult(response.getJSONObject(i).getString("display_name"),
                                (float) response.getJSONObject(i).getDouble("lat"),
                                (float) response.getJSONObject(i).getDouble("lon")));
                    }

                    final String[] items = formatResults();
                    if (items != null && items.length > 0) {

                        // With setCancelable(false), back presses do not close the list, so it
                        // ends only through Cancel or a choice.
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.pref_act_choose_loc)
                                .setCancelable(false)
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        callback.cancel();
                                        dialog.cancel();
                                    }
                                })
                                .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int index) {
                                        SearchResult result = results.get(index);
                                        callback.onResultSelected(items[index],
                                                result.getLatitude(), result.getLongitude());
                                        dialog.dismiss();
                                    }
                                })

                                .show();
                        // Returning here keeps callback.cancel from firing while the list is open.
                        return;

                    } else {
                        toastText = context.getString(R.string.pref_act_no_res_found);
                    }
                } else {
                    toastText = context.getString(R.string.pref_act_no_res_found);
                }

            } catch (Exception e) {
                Log.w("GeoSearch", e.toString());
            }
        } else {
            toastText = context.getString(R.string.pref_act_make_sure_con);
        }
        showToast(toastText, duration);
        callback.cancel();
    }

    @Override
    protected void onPreExecute() {
        // The dialog blocks input until onPostExecute dismisses it, so it stays up for the whole
        // fetch.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(null);
        progressDialog.setMessage(context.getString(R.string.progress_dialog_title_connecting));
        progressDialog.show();
    }
}
