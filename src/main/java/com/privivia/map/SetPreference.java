/*
 * Runs the map app's settings screen, built from the preferencias resource. Clicks on the map,
 * theme and track entries open a file picker or web activity with request codes 4, 5, 7 or 8.
 * onActivityResult writes the chosen path into the "prefMapSave" store and the entry's summary.
 * The screen's own preference store is a separate object: onResume and onPause attach and detach
 * the change listener on it, and that listener shows list labels as summaries and asks for a
 * custom number when "pref_KM" becomes "2".
 */
package com.privivia.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Map;

/**
 * Settings activity that also listens for changes to its preference screen's store, but only
 * between onResume and onPause.
 */
public class SetPreference extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //onCreate is only called once when this activity launches
        SharedPreferences prefMap = getSharedPreferences("prefMapSave", MODE_PRIVATE);
        // The hierarchy must be inflated before the findPreference calls below, because they look
        // up keys in it and would get null otherwise.
        addPreferencesFromResource(R.xml.preferencias);

        // Keeps the display awake and hides the status bar while settings are open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // to hide the notification bar AKA full screen mode.

        //!!!!!!!!!!!!!!!!!!!!---BOTON--- Web Mapsforge-------------------!!!!!!!!!!!
        Preference PrefWebMapsforge = findPreference("WebServerMapsforge");
        PrefWebMapsforge.setSummary("http://download.mapsforge.org");
        PrefWebMapsforge.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // The URL and local-folder extras use the same string as key and value; only
                // MapWebActivity decides how they are read.
                Intent intent = new Intent(getBaseContext(), MapWebActivity.class);
                intent.putExtra("accepted_file_extensions", "map");
                //filtro: directorio /download.mapsforge.org/maps
                intent.putExtra("http://download.mapsforge.org/maps/", "http://download.mapsforge.org/maps/");
                //filtro: local directorio /sdcard/privivia/maps/
                intent.putExtra("/sdcard/privivia/maps/", "/sdcard/privivia/maps/");
                // Request code 4 has no case in onActivityResult, so whatever this activity
                // returns changes nothing here.
                startActivityForResult(intent, 4);
                return true;
            }
        });
        //!!!!!!!!!!!!!!!!!!!------BOTON------Files Maps *.Map--------------!!!!!!!!!!!
        Preference PrefLoadMap = findPreference("LoadMapFile");
        // Shows the last path saved in "prefMapSave", or an empty summary before any map has been
        // picked.
        PrefLoadMap.setSummary(prefMap.getString("LoadMapFile", ""));
        PrefLoadMap.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getBaseContext(), FilePickerActivity.class);
                ArrayList<String> extensions = new ArrayList<String>();
                extensions.add(".map");
                // The picker gets a list of accepted suffixes and a starting folder; the selected
                // path comes back in the "file_path" extra.
                intent.putExtra("accepted_file_extensions", extensions);
                intent.putExtra("file_path", "/sdcard/privivia/maps/"); //filtro: local directorio "/sdcard/privivia/maps/"
                // Code 5 routes the result to the map-file case of onActivityResult.
                startActivityForResult(intent, 5);
                return true;
            }
        });
        //!!!!!!!!!!!!!!!!!!!------BOTON------Theme * .xml--------------!!!!!!!!!!!
        Preference PrefLoadTheme = findPreference("LoadMapTheme");
        PrefLoadTheme.setSummary(prefMap.getString("LoadMapTheme", ""));
        PrefLoadTheme.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getBaseContext(), FilePickerActivity.class);
                ArrayList<String> extensions = new ArrayList<String>();
                extensions.add(".xml");
                intent.putExtra("accepted_file_extensions", extensions);
                intent.putExtra("file_path", "/sdcard/privivia/maps/"); //filtro: local directorio "/sdcard/privivia/maps/"
                // Code 7 routes the result to the theme case, which stores it under
                // "LoadMapTheme".
                startActivityForResult(intent, 7);
                return true;
            }
        });
        //!!!!!!!!!!!!!!!!!!!------BOTON------Tracks GPS--------------!!!!!!!!!!!
        Preference TrackFileKmlGpx = findPreference("TrackFileKmlGpx");
        TrackFileKmlGpx.setSummary(prefMap.getString("TrackFileKmlGpx", ""));
        TrackFileKmlGpx.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // The store is read again at click time, so the dialog shows the current path,
                // including one picked after onCreate ran.
                SharedPreferences prefMap = getSharedPreferences("prefMapSave", MODE_PRIVATE);

                showAlert(getString(R.string.stTrackFileKmlGpx), prefMap.getString("TrackFileKmlGpx", ""));

                return true;
            }
        });
        // !!!!!!!!!!!!!!!!!!!------BOTON------TRACK DIRECTO ON/OFF--------------!!!!!!!!!!!
        final Preference CheckBoxTrack = findPreference("TRACK_DIRECTO");
        CheckBoxTrack.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // The framework toggles the checkbox before calling this listener, so isChecked()
                // already returns the new state. That state is copied into "prefMapSave" so code
                // reading that store sees it.
                CheckBoxPreference MapTrackMode = (CheckBoxPreference) findPreference("TRACK_DIRECTO");
                SharedPreferences prefMap = getSharedPreferences("prefMapSave", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefMap.edit();
                // commit() writes synchronously, so the value is on disk before the click handling
                // returns.
                editor.putBoolean("TRACK_DIRECTO", MapTrackMode.isChecked()).commit();

                return true;
            }
        });
    }

    //------------------------------------------------ MENUS ---------------------------------------------
    /**
     * respond to the action executed from the Intent chosen
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String tmp;
        // A cancelled or failed pick leaves both the summary and the stored path untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                //----------------------------------------------------
                case 5: //entrada Mapfile
                    // A result without "file_path" is ignored rather than clearing the existing
                    // value.
                    if (data.hasExtra("file_path")) {
                        tmp = data.getStringExtra("file_path");
                        Preference PrefFileMap = findPreference("LoadMapFile");
                        PrefFileMap.setSummary(tmp);
                        SharedPreferences prefMap = getSharedPreferences("prefMapSave", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefMap.edit();
                        editor.putString("LoadMapFile", tmp).commit();

                    }
                    break;
                //----------------------------------------------------
                case 7: //entrada Theme
                    if (data.hasExtra("file_path")) {
                        tmp = data.getStringExtra("file_path");
                        Preference PrefFileMap = findPreference("LoadMapTheme");
                        PrefFileMap.setSummary(tmp);
                        SharedPreferences prefMap = getSharedPreferences("prefMapSave", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefMap.edit();
                        editor.putString("LoadMapTheme", tmp).commit();
                    }
                    break;
                //----------------------------------------------------
                case 8: //Tracks en GPX o KML
                    if (data.hasExtra("file_path")) {
                        tmp = data.getStringExtra("file_path");
                        Preference PrefFileMap = findPreference("TrackFileKmlGpx");
                        PrefFileMap.setSummary(tmp);
                        SharedPreferences prefMap = getSharedPreferences("prefMapSave", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefMap.edit();
                        // The track path and the "TrackRun" flag are committed together. The
                        // Remove button in showAlert reverses both: empty path and false.
                        editor.putString("TrackFileKmlGpx", tmp);
                        editor.putBoolean("TrackRun", true).commit();
                    }
                    break;
                //----------------------------------------------------
            }

        }

    }

    /**
     * Builds a three-button dialog for the track file: Add/Change opens the picker, Remove clears
     * the stored track, and Cancel does nothing.
     */
    private void showAlert(String title, String mensagem) {
        AlertDialog.Builder ADbuilder = new AlertDialog.Builder(this);
        ADbuilder.setTitle(title);
        ADbuilder.setMessage(mensagem);
        // Add the button
        ADbuilder.setPositiveButton("Add/Change", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Unlike the map and theme pickers, no starting folder is passed here. Both letter
                // cases are listed, so "route.GPX" and "route.gpx" are both accepted.
                Intent intent = new Intent(getBaseContext(), FilePickerActivity.class);
                ArrayList<String> extensions = new ArrayList<String>();
                extensions.add(".kml");
                extensions.add(".gpx");
                extensions.add(".KML");
                extensions.add(".GPX");
                intent.putExtra("accepted_file_extensions", extensions);
                // Code 8 sends the picked file to the track case, which also sets "TrackRun" to
                // true.
                startActivityForResult(intent, 8);
            }
        });

        // Add the Cancel button
        ADbuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // cancel
            }
        });

        // Add the Neutral button / borrar track
        ADbuilder.setNeutralButton("Remove", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Clears the summary and stored path immediately, without asking for confirmation.
                Preference PrefFileMap = findPreference("TrackFileKmlGpx");
                PrefFileMap.setSummary(""); //borrar texto linea inferior
                SharedPreferences prefMap = getSharedPreferences("prefMapSave", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefMap.edit();
                editor.putString("TrackFileKmlGpx", "");
                editor.putBoolean("TrackRun", false).commit();
            }
        });

        // show the AlertDialog
        AlertDialog helpDialog = ADbuilder.create();
        helpDialog.show();
    }

    //------------------------------------------------ CICLO DE VIDA ---------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        Preference pref = null;
        // Walks every key stored for the screen. Keys with no matching preference in the XML give
        // null from findPreference, fail the instanceof test and are skipped.
        Map<String, ?> sharedPreferencesMap = getPreferenceScreen().getSharedPreferences().getAll();
        for (Map.Entry<String, ?> entry : sharedPreferencesMap.entrySet()) {
            pref = findPreference(entry.getKey());
            if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                // Replaces the raw stored value with its display label, so a list whose value "2"
                // maps to a label like "User defined" shows that label.
                pref.setSummary(listPref.getEntry()); //sustituir value por entry
            }
        }

        // Registering here and unregistering in onPause keeps the listener, and the dialogs it
        // opens, limited to while the screen is visible.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    //listener de cambios en  "preferencias.xml"
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // tmp2 stays "" unless the changed key belongs to a ListPreference, so the "pref_KM" test
        // below can only match a list value.
        String tmp = "";
        String tmp2 = "";

        Preference pref = findPreference(key);
        tmp = key;

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry()); //sustituir value por entry
            tmp2 = listPref.getValue().toString(); //resgatar value para comparacion
        }
        // Only choosing value "2" for "pref_KM" opens the input box. Re-selecting "2" when it is
        // already stored may not fire a change, so no box appears.
        if (tmp.equals("pref_KM") && tmp2.equals("2")) {
            //caso no Value sea "2""User defined", mostrar caja input
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(R.string.stInput);
            final EditText input = new EditText(this);
            // The phone keypad lets the user type digits together with separators such as comma or
            // dot.
            input.setInputType(InputType.TYPE_CLASS_PHONE);
            alert.setView(input);

            alert.setPositiveButton(R.string.stOk, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString();
                    Log.i("value", value);

                    // The comma is turned into a decimal point for parseDouble. For example, "1,5"
                    // becomes "1.5" and parses to 1.5, while "abc" fails.
                    String entrada = value.replace(",", ".");
                    Log.i("entrada", entrada);
                    double temp = 0;
                    try {
                        temp = Double.parseDouble(entrada);
                    } catch (NumberFormatException e) {
                        // The error dialog is titled with the raw text the user typed, and return
                        // skips saving, so "unidade1" keeps its previous value.
                        new AlertDialog.Builder(SetPreference.this).setTitle(value).setMessage(R.string.stWrongNumber)
                                .setPositiveButton(R.string.stOk, null).show();
                        return;
                    }
                    SharedPreferences prefMap = getSharedPreferences("prefMapSave", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefMap.edit();
                    // The number is stored as the string form of the double, so input "2" is saved
                    // as "2.0", and "1,5" as "1.5".
                    editor.putString("unidade1", String.valueOf(temp));
                    Log.i("temp", String.valueOf(temp));
                    editor.commit();
                }
            });

            // Cancelling leaves "pref_KM" at "2" without writing any new "unidade1" value.
            alert.setNegativeButton(R.string.stCancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

            alert.show();
        }
    }
}
