/*
 * Lets the user look up a train fare from rows stored in the local database, after downloading
 * those rows once from a web service. Three spinners are chained: picking a source station fills
 * the destination spinner from DatabaseHelper, picking a destination fills the train spinner, and
 * the fare button reads all three picks and asks the database for the fare. The options menu
 * starts a JSONTask that fetches a JSON array off the UI thread, then on the UI thread stores each
 * object as one row through saveDataToLocal and offers a reload. The navigation drawer opens other
 * screens or one of two popups, which share the pw field that the common close listener dismisses.
 */
package com.galbeza.br.railwayapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineFareQuery extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Created in onCreate; every load, query and insert method goes through it, so none of them
     * may run before onCreate has assigned it.
     */
    DatabaseHelper myDB;
    /**
     * Holds the popup shown most recently by showPurchaseTicket or showPopup; opening one replaces
     * the reference, and cancel_button dismisses whichever popup it currently points to.
     */
    private PopupWindow pw;
    private ImageButton Close;
    private Button purchaseTicket;
    Button   btnTestUpdate, btnViewAllData, btnDeleteData, btn_show_route, btn_show_fare;
    private TextView  lblWebData;
    EditText txtUpdateID, txtDeleteID;
    /**
     * Each spinner's adapter is rebuilt from the database when the spinner before it changes
     * selection, so To follows From and Train follows both.
     */
    Spinner spinnerStnFrom, spinnerStnTo, spinnerTrainList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_fare_query);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // refresh button
        FloatingActionButton btn_refresh = findViewById(R.id.btn_refresh);
        // Refresh recreates the activity from its own intent, which reloads all three spinners
        // from the database in one step instead of rebuilding each adapter by hand.
        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                startActivity(getIntent());
            }
        });
        // end of refresh
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer icon to the drawer; syncState below makes the icon
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The helper has to exist before loadStationFrom just below, which reads the station list
        // from it.
        myDB = new DatabaseHelper(this);
        lblWebData = findViewById(R.id.lblWebData);
        spinnerStnFrom = findViewById(R.id.spi_StationFrom);
        spinnerStnTo = findViewById(R.id.spi_StationTo);
        spinnerTrainList = findViewById(R.id.spi_TrainList);
        btn_show_fare = findViewById(R.id.btn_show_fare);
        // Android calls a spinner's selection listener for its initial selection once it is laid
        // out, so the listeners set next also fill To and Train without a tap.
        loadStationFrom();
        spinnerStnFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The item at position i is the station string from the adapter's list, and it
                // becomes the filter for the destination query.
                loadStationTo( adapterView.getItemAtPosition(i).toString() );

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerStnTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
               // From's current selection is read here rather than passed in, so the train list
               // always reflects the pair shown on screen.
               String stationFrom =  spinnerStnFrom.getSelectedItem().toString();
                String stationTo =  adapterView.getItemAtPosition(i).toString();
                loadTrain(stationFrom,  stationTo);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btn_show_fare.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showTicketFare();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and only leaves the screen when the drawer is already
        // shut.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.offline_fare_query, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The wait dialog is shown first; the task then downloads off the UI thread and its
        // onPostExecute later shows its own completion dialog.
        if (id == R.id.Download_Update) {
            showMessage("Please Wait.","Downloading data ....");
            new JSONTask().execute("http://tickets.example:8888/public/info/apifairquery?vr=1.2");

        }

        // Column indexes 0 to 10 must match the order of columns in the cursor from getAlldata;
        // for example index 8 is labelled FARE.
        if (id == R.id.btn_view_all_data) {
            Cursor res = myDB.getAlldata();
            if (res.getCount() == 0) {
                // show message
                showMessage("Error.", "No Data Found.");
            } else {
                // One block of eleven labelled lines is appended per row, so two rows give
                // twenty-two lines in a single dialog.
                StringBuffer buffer = new StringBuffer();
                while (res.moveToNext()) {
                    buffer.append("ID:" + res.getString(0) + "\n");
                    buffer.append("TRAIN_NO:" + res.getString(1) + "\n");
                    buffer.append("TRAIN_NAME:" + res.getString(2) + "\n");
                    buffer.append("STATION_FROM:" + res.getString(3) + "\n");
                    buffer.append("STATION_TO:" + res.getString(4) + "\n");
                    buffer.append("OFF_DAY:" + res.getString(5) + "\n");
                    buffer.append("DPT_TIME:" + res.getString(6) + "\n");
                    buffer.append("CLASS:" + res.getString(7) + "\n");
                    buffer.append("FARE:" + res.getString(8) + "\n");
                    buffer.append("STATUS:" + res.getString(9) + "\n");
                    buffer.append("SN:" + res.getString(10) + "\n");
                }

                // Show all data
                showMessage("Data.", buffer.toString());
            }
            // The cursor is closed whether or not it had rows.
            res.close();
        }
        if (id == R.id.Clear_Data) {
            // The message depends only on the returned row count; a count of 0, as on an already
            // empty table, shows the not-deleted toast.
            Integer deleteRows = myDB.deleteData("");
            String msgDelete = "";
            if (deleteRows > 0) {
                msgDelete = "All Data Deleted.";
            } else {
                msgDelete = "Data Not Deleted.";
            }
            setMessage(msgDelete);
        }

        // Every item, handled or not, still goes on to the default handling, whose result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        menuAction(item);
        int id = item.getItemId();

        // The drawer is closed after menuAction has already started any target screen.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    //create menu action method
    public void menuAction(MenuItem item) {
        // Each branch starts one screen or shows one popup; an id matching no branch does nothing.
        int id = item.getItemId();

        Intent intent = null;
        if (id == R.id.nav_home) {
            intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_ticket_availability) {
            intent = new Intent(this, TicketAvailability.class);
            startActivity(intent);

        } else if (id == R.id.nav_train_schedule) {
            intent = new Intent(this, TrainSchedule.class);
            startActivity(intent);

        } else if (id == R.id.nav_fare_query) {
            intent = new Intent(this, FairQuery.class);
            startActivity(intent);

        } else if (id == R.id.nav_fare_query_offl) {
            // Starts a fresh copy of this same screen on top of the current one, which stays in
            // the back stack.
            intent = new Intent(this, OfflineFareQuery.class);
            startActivity(intent);

        } else if (id == R.id.nev_purchase_ticket) {
            showPurchaseTicket();

        } else if (id == R.id.nav_visit_website) {
            intent = new Intent(this, Others_view.class);
            // The page address and title travel to the next screen as extras under the keys cUrl
            // and title.
            intent.putExtra("cUrl", "http://www.railway.gov.bd");
            intent.putExtra("title", "Railway Website");
            startActivity(intent);

        } else if (id == R.id.nev_about) {
            showPopup();

        }else if (id == R.id.btn_onlineTicket) {
            // ACTION_VIEW with a web address hands the page to whatever browser the device offers.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tickets.example"));
            startActivity(browserIntent);
        }

    }
    // create dialog show purchase ticket
    public void showPurchaseTicket() {
        try {
            // We need to get the instance of the LayoutInflater
            LayoutInflater inflater;
            Display display = getWindowManager().getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);

            int width = size.x;
            int height = size.y;

            // Popup is 80% of the display width and 70% of its height with integer division; a
            // 1080 by 1920 display gives 1080 - 216 = 864 by 1920 - 576 = 1344.
            int popupWidth = width - (width * 20 / 100);
            int popupHeight = height - (height * 30 / 100);

            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.purchaseticket,
                    findViewById(R.id.purchase_ticket));

            // Passing true makes the popup focusable, so it receives key input and the back key
            // dismisses it.
            pw = new PopupWindow(layout, popupWidth, popupHeight, true);
            pw.showAtLocation(layout, Gravity.CENTER, 0, 0);

            Close = layout.findViewById(R.id.btn_close_dialog);
            // The shared listener dismisses pw, which at this point is the popup just shown.
            Close.setOnClickListener(cancel_button);
            // Online Ticket
            purchaseTicket = layout.findViewById(R.id.btn_onlineTicket);
            purchaseTicket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tickets.example"));
                    startActivity(browserIntent);
                }
            });
            // Ticket from GP
            purchaseTicket = layout.findViewById(R.id.btn_tic_gp);
            purchaseTicket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // open the dialer with the USSD code filled in
                    Intent intent = new Intent("android.intent.action.DIAL");
                    // ACTION_DIAL only fills the dialer and does not place the call; the hash is
                    // percent-encoded because a raw one in a tel URI would start a fragment and be
                    // cut off.
                    intent.setData(Uri.parse("tel:" +
                            "*131" + Uri.encode("#")));

                    startActivity(intent);

                }
            });
        } catch (Exception e) {
            // Any failure, such as a view missing from the inflated layout, is printed and the
            // rest of the setup is skipped.
            e.printStackTrace();
        }
    }
    public void showPopup() {
        try {
            // We need to get the instance of the LayoutInflater
            LayoutInflater inflater;
            Display display = getWindowManager().getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);

            int width = size.x;
            int height = size.y;

            // Same sizing rule as showPurchaseTicket: 80% of the width and 70% of the height.
            int popupWidth = width - (width * 20 / 100);
            int popupHeight = height - (height * 30 / 100);

            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.about_app,
                    findViewById(R.id.about_app));

            pw = new PopupWindow(layout, popupWidth, popupHeight, true);
            pw.showAtLocation(layout, Gravity.CENTER, 0, 0);

            Close = layout.findViewById(R.id.btn_close_dialog);
            Close.setOnClickListener(cancel_button);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Attached only after pw has been assigned, so it always closes the popup that holds the
     * button.
     */
    private View.OnClickListener cancel_button = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pw.dismiss();
        }
    };

    public void resetDialog() {

    }
    public void saveDataToLocal(Integer ID, String TRAIN_NO, String TRAIN_NAME, String STATION_FROM, String STATION_TO, String OFF_DAY, String DPT_TIME, String CLASS, Integer FARE, String STATUS, Integer SN) {

        // Boxed values may be null when the JSON lacked a field, and they are passed to insertData
        // as they are.
        boolean isInserted = myDB.insertData(ID, TRAIN_NO, TRAIN_NAME, STATION_FROM, STATION_TO, OFF_DAY, DPT_TIME, CLASS, FARE, STATUS, SN);
        String msg = "";
        // A successful insert is silent; only failures raise a toast, one per failing row, so many
        // failed rows queue many toasts.
        if (isInserted == true) {
            return;
        }
        else msg = "Data Not Inserted.";
        setMessage(msg);
    }
    public void loadStationFrom(){

        // The first entry becomes the initial selection, which triggers loadStationTo through the
        // From listener.
        List<String> list = myDB.getFareStation();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerStnFrom.setAdapter(dataAdapter);

    }
    public void loadStationTo(String STATION_FROM) {
        // Lists only destinations the database pairs with the chosen source station.
        List<String> list = myDB.getFareStationTo(STATION_FROM);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerStnTo.setAdapter(dataAdapter);
    }
    public void loadTrain(String STATION_FROM, String STATN_TO){
        // Train entries are later split on '-' by showTicketFare, which treats the part before the
        // first dash as the train number.
        List<String> list = myDB.getFareTrain(STATION_FROM, STATN_TO);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTrainList.setAdapter(dataAdapter);
    }
    public void setMessage(String MSG) {
        Toast.makeText(this, MSG, Toast.LENGTH_LONG).show();
    }
    public void showMessage(String Title, String Message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(Title);
        builder.setMessage(Message);
        builder.show();
    }
    public void showTicketFare() {
         // A station selection whose first two characters are "--" counts as not chosen and stops
         // the lookup with a toast.
         if ( spinnerStnFrom.getSelectedItem().toString().substring(0,2).equals("--")  ) {
            setMessage("Please select station from");
        }else if (spinnerStnTo.getSelectedItem().toString().substring(0,2).equals("--") ) {
            setMessage("Please select station to");
        } else if (spinnerTrainList==null || spinnerTrainList.getSelectedItem()==null  ) {
            setMessage("Please select station train" + spinnerStnFrom.getSelectedItem().toString());
        } else {
            // all value are selected
            String STATION_FROM = spinnerStnFrom.getSelectedItem().toString();
            String  STATION_TO = spinnerStnTo.getSelectedItem().toString();
            String TRAIN_NO = spinnerTrainList.getSelectedItem().toString();
            String[] parts = null;
            if (TRAIN_NO != null) {
                // Only the text before the first dash is used; a hypothetical entry "701-Express"
                // gives parts[0] = "701".
                parts = TRAIN_NO.split("-");
            }
            // The fare text from the database is shown in a dialog titled with the full train
            // entry.
            String sFare = myDB.getTicketFare( STATION_FROM,  STATION_TO, parts[0] );
            showMessage(TRAIN_NO, sFare );

        }

    }

    /**
     * Takes the address as its single parameter, reports no progress, and returns the whole
     * response body as text, or null on failure.
     */
    public class JSONTask extends AsyncTask<String,String,String> {
        @Override
        protected String doInBackground(String... par) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                // Only the first argument is read; any extra addresses are ignored.
                URL url = new URL(par[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // HttpURLConnection throws an IOException here for error status codes, so a failed
                // request ends in the catch blocks and returns null.
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                // readLine drops the line breaks, so lines are joined with no separator; that is
                // harmless for JSON, where whitespace between tokens has no meaning.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                return buffer.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The finally block runs even after the return above, closing the connection and
                // reader before the text reaches onPostExecute.
                if (connection != null) {
                    connection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(String result) {
            // Runs on the UI thread, which is why it can write to the database helper and show
            // dialogs directly.
            super.onPostExecute(result);

            JSONArray jArray = null;
            try {
                // The body must be a top-level JSON array; null or any other shape leaves jArray
                // null and ends the method without a message.
                if (result != null) jArray = new JSONArray(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // download failed or returned no valid JSON
            if (jArray == null) {
                return;
            }

            Integer ID;
            String TRAIN_NO;
            String TRAIN_NAME;
            String STATION_FROM;
            String STATION_TO;
            String OFF_DAY;
            String DPT_TIME;
            String CLASS;
            Integer FARE;
            String STATUS;
            String INS_DATE;
            Integer SN;


            JSONObject jObject = null;
            StringBuffer jsonInfo = new StringBuffer();

            // Each field is read in its own try block, so a missing or mistyped field leaves only
            // that variable null while the others are still read.
            for (int i = 0; i < jArray.length(); i++) {
                jObject = null;
                try {
                    jObject = jArray.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Pulling items from the array

                ID = null;
                try {
                    // getInt also accepts a number written as a JSON string, such as "12", and
                    // throws only when the value cannot be read as a number.
                    ID = jObject.getInt("ID");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TRAIN_NO = null;
                try {
                    TRAIN_NO = jObject.getString("TRAIN_NO");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TRAIN_NAME = null;
                try {
                    TRAIN_NAME = jObject.getString("TRAIN_NAME");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                STATION_FROM = null;
                try {
                    STATION_FROM = jObject.getString("STATION_FROM");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                STATION_TO = null;
                try {
                    STATION_TO = jObject.getString("STATION_TO");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                OFF_DAY = null;
                try {
                    OFF_DAY = jObject.getString("OFF_DAY");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                DPT_TIME = null;
                try {
                    DPT_TIME = jObject.getString("DPT_TIME");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                CLASS = null;
                try {
                    CLASS = jObject.getString("CLASS");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                FARE = null;
                try {
                    FARE = jObject.getInt("FARE");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                STATUS = null;
                try {
                    STATUS = jObject.getString("STATUS");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                INS_DATE = null;
                try {
                    INS_DATE = jObject.getString("INS_DATE");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                SN = null;
                try {
                    SN = jObject.getInt("SN");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonInfo.append(TRAIN_NO + "--" + TRAIN_NAME + "\n");
                // Rows are stored one at a time as they are parsed, so rows saved before any later
                // failure stay in the database.
                saveDataToLocal(ID, TRAIN_NO, TRAIN_NAME, STATION_FROM, STATION_TO, OFF_DAY, DPT_TIME, CLASS, FARE, STATUS, SN);
            }

            // The dialog cannot be cancelled by tapping outside or pressing back, so the user has
            // to press RELOAD; it appears even when the array held no rows.
            AlertDialog.Builder alert = new AlertDialog
                    .Builder(OfflineFareQuery.this)
                    .setTitle("Installation completed.").setCancelable(false)
                    .setMessage("Please use reload button to refresh.")
                    .setPositiveButton("RELOAD", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            // The dialog is dismissed before the screen is finished and restarted,
                            // so the recreated screen reads the new rows into its spinners.
                            dialog.cancel();
                            finish();
                            startActivity(getIntent());
                        }
                    });


            alert.show();
        }
    }

}
