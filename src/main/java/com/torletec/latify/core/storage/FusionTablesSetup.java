/*
 * Activity that lists the user's fusion tables from FusionTableService and lets the user pick one
 * as the active table, create a new one, share it by email or drop it. In the lite build it only
 * shows the upgrade section and an ad; otherwise onCreate builds the preferences and service and
 * starts a background refresh. Each service call runs in an AsyncTask: doInBackground talks to the
 * service, and onPostExecute shows a toast and, after a change, starts FusionTableListRefresher.
 * That refresher replaces fusionTables and rebuilds the adapter, whose rows highlight the table
 * matching the stored fusion table id.
 */
package com.torletec.latify.core.storage;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torletec.latify.core.R;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists and manages the user's fusion tables.
 */
public class FusionTablesSetup extends ListActivity {

    /**
     * Item ids for the two context menu entries; onCreateContextMenu adds them and
     * onContextItemSelected switches on them.
     */
    private static final int CONTEXT_DELETE = 1;
    private static final int CONTEXT_SHARE = 2;

    /**
     * Each record maps "table id" and "name" to strings. The refresher replaces the whole list, so
     * an adapter wraps whichever list instance was current when setupListAdapter ran.
     */
    private List<Map<String, String>> fusionTables = new ArrayList<Map<String, String>>();
    private SharedPreferences prefs;
    /**
     * Holds the stored fusion table id that marks the selected row and that verification and
     * disabling write.
     */
    private LatifyPreferences latifyPreferences;
    /**
     * Only created in the full build, so everything that calls the service depends on the non-lite
     * branch of onCreate.
     */
    private FusionTableService fusionTableService;
    private View freeSection;
    private ImageView marketImage;
    private TextView noRecords;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fusion_tables);

        this.freeSection = findViewById(R.id.intro_section_free);
        marketImage = (ImageView) findViewById(R.id.marketicon);
        noRecords = (TextView) findViewById(android.R.id.empty);

        // Lite build: shows the free section and hides the empty-list text. No preferences,
        // service, context menu or row listener are set up, so the list stays without an adapter.
        if (Utils.isLiteVersion(getApplicationContext())) {
            this.freeSection.setVisibility(View.VISIBLE);
            // enable link to market
            this.noRecords.setVisibility(View.GONE);
            this.marketImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("market://details?id=com.torletec.latify"));
                    startActivity(i);
                }
            });
        } else {
            // Full build: wires preferences and service before the first refresh, which needs
            // both.
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            latifyPreferences = new LatifyPreferences(prefs);

            // A long press on a row opens the Share/Delete menu built in onCreateContextMenu.
            registerForContextMenu(getListView());
            this.fusionTableService = new FusionTableService(this, this.latifyPreferences);

            // Returns at once; the list gets its adapter only when the refresh reaches
            // onPostExecute, so rows cannot be clicked before then.
            executeRefreshFusionTables();

            // Clicks take the row's table from the adapter, so they match the list shown even
            // while a refresh replaces fusionTables.
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Map<String, String> fusionTable = getFusionTableFromAdapter(position);
                    String tableId = fusionTable.get("table id");
                    String tableName = fusionTable.get("name");

                    // Checks the table's structure off the UI thread; only a valid table becomes
                    // the selected one, and the list is then refreshed to move the highlight.
                    new VerifyFusionTableTask(tableId, tableName).execute();
                }
            });
        }

        // Lite builds also get an ad, on top of the free section set up above.
        if (Utils.isLiteVersion(this.getApplicationContext())) {
            Utils.showAdd(this);
        }

    }

    /**
     * A new adapter each time makes every row call getView again, which re-reads the stored id, so
     * the highlight follows selection changes.
     */
    private void setupListAdapter() {
        setListAdapter(new FusionTableAdapter(fusionTables));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only in the full build; returning false for lite means no options
        // menu is shown.
        boolean handled = false;
        if (!Utils.isLiteVersion(getApplicationContext())) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.fusion_tables_menu, menu);
            handled = true;
        }
        return handled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.fusion_table_menu_add) {
            handled = true;
            showTableNamePopup();

        } else if (item.getItemId() == R.id.fusion_table_menu_refresh) {
            handled = true;
            executeRefreshFusionTables();

        } else if (item.getItemId() == R.id.fusion_table_menu_disable) {
            handled = true;
            disableFusion();

        }
        return handled;
    }

    /**
     * The name is passed exactly as typed, including an empty string; creation and the follow-up
     * refresh happen in the task.
     */
    private void createNewFusionTable(String tableName) {
        AddFusionTableTask addFusionTableTask = new AddFusionTableTask(tableName);
        addFusionTableTask.execute();
    }

    /**
     * Uncheck the fusion table.
     */
    private void disableFusion() {
        // Clears only the stored selection, with no service call; rebuilding the adapter repaints
        // every row unhighlighted.
        latifyPreferences.clearFusionTableId();
        setupListAdapter();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Share is added before Delete, so it appears first in the menu.
        menu.add(0, CONTEXT_SHARE, 0, R.string.fusion_tables_context_share);
        menu.add(0, CONTEXT_DELETE, 0, R.string.fusion_tables_context_delete);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The cast holds because the only view registered for a context menu is the list view in
        // onCreate.
        AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        // For an ArrayAdapter the item id is the position, so the id indexes the list the current
        // adapter was built over.
        Map<String, String> selectedRecord = getFusionTableFromAdapter((int) aInfo.id);
        String tableId = selectedRecord.get("table id");

        try {
            switch (item.getItemId()) {
            case CONTEXT_DELETE:

                // Dropping runs in the background; the task then refreshes the list.
                new FusionTableDropper(tableId).execute();

                handled = true;
                break;
            case CONTEXT_SHARE:

                // Sharing first checks whether the table is public; only then is the email chooser
                // opened.
                FusionTableSharer fusionTableSharer = new FusionTableSharer(tableId);
                fusionTableSharer.execute();
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        } catch (Exception ex) {
            // Exceptions are only logged; handled stays false when the failure comes before it is
            // set.
            Log.e("Latify", "Error during onContextItemSelected", ex);
        }

        return handled;
    }

    /**
     * Asynchronously refresh the list of fusion tables.
     */
    private void executeRefreshFusionTables() {
        // Only failures in creating or starting the task reach this catch; errors from the service
        // call are handled inside doInBackground.
        try {
            FusionTableListRefresher task = new FusionTableListRefresher();
            task.execute();
        } catch (Exception ex) {
            Log.e("Latify", "Error during executeRefreshFusionTables", ex);
            fusionTables.clear();
        }
    }

    /**
     * Reads from the adapter now shown rather than from fusionTables, so the position always
     * matches a visible row; it requires an adapter to be set.
     */
    private Map<String, String> getFusionTableFromAdapter(int position) {
        FusionTableAdapter adapter = (FusionTableAdapter) getListAdapter();
        return adapter.getItem(position);
    }

    private void showTableNamePopup() {

        LayoutInflater factory = LayoutInflater.from(this);
        // Inflated without a parent because the dialog supplies the container through setView.
        final View textEntryView = factory.inflate(R.layout.new_fusion_table_popup, null);
        final EditText editText = (EditText) textEntryView
                .findViewById(R.id.new_fusion_tablename_edit);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.fusion_tables_create_title)
                .setView(textEntryView)
                .setPositiveButton(R.string.fusion_tables_create_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Reads the field when OK is pressed and starts the create task
                                // with that text.
                                createNewFusionTable(editText.getText().toString());
                            }
                        }).setNegativeButton(R.string.fusion_tables_create_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        }).create();

        // This is the dialog that is shown and that the focus listener below refers to.
        final AlertDialog alert = builder.create();
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // When the name field gains focus the dialog's window is told to keep the soft
                    // keyboard visible so the user can type at once.
                    alert.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        alert.show();
    }

    class FusionTableAdapter extends ArrayAdapter<Map<String, String>> {

        /**
         * Backed directly by the given list, so positions index into the list passed in at
         * construction.
         */
        FusionTableAdapter(List<Map<String, String>> fusionTables) {
            super(FusionTablesSetup.this, R.layout.fusion_tables_row, fusionTables);
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // New rows are inflated once and their child views cached in a ViewHolder tag;
            // recycled rows reuse the cached views.
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.fusion_tables_row, parent, false);

                holder = new ViewHolder();

                holder.txtTableName = (TextView) convertView.findViewById(R.id.row_tablename);
                // The table id is shown in the view with id row_tablemodified.
                holder.txtTableId = (TextView) convertView.findViewById(R.id.row_tablemodified);
                holder.layout = (RelativeLayout) convertView.findViewById(R.id.row_layout);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The share icon is looked up on every call rather than cached in the holder.
            ImageView shareImage = (ImageView) convertView.findViewById(R.id.fusiontable_share_icon);

            Map<String, String> fusionTable = getFusionTableFromAdapter(position);

            try {
                holder.txtTableId.setText(fusionTable.get("table id"));
                holder.txtTableName.setText(fusionTable.get("name"));

                // The selected row gets a gray background and white text, all others white with
                // black text. A stored id of null matches no row; a record without "table id"
                // throws here and the catch below leaves the recycled colours in place.
                if (fusionTable.get("table id").equals(latifyPreferences.getFusionTableId())) {
                    holder.layout.setBackgroundColor(Color.GRAY);
                    holder.txtTableName.setTextColor(Color.WHITE);
                    holder.txtTableId.setTextColor(Color.WHITE);
                } else {
                    holder.layout.setBackgroundColor(Color.WHITE);
                    holder.txtTableName.setTextColor(Color.BLACK);
                    holder.txtTableId.setTextColor(Color.BLACK);
                }
                // Tapping the share icon only shows an explanatory popup; actual sharing goes
                // through the context menu.
                shareImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title = getApplicationContext().getString(
                                R.string.fusion_tables_share_popup_title);
                        String msg = getApplicationContext().getString(
                                R.string.fusion_tables_share_popup_msg);
                        Utils.showPopup(getContext(), title, msg);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Sends the table id in an email-style message through a chooser; called from
     * FusionTableSharer once the table is known to be public.
     */
    private void emailFusionTable(String tableId) {

        try {
            String emailTitle = getApplicationContext().getString(
                    R.string.fusion_tables_email_title);
            String emailBody = getApplicationContext().getString(R.string.fusion_tables_email_body);

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/html");
            i.putExtra(Intent.EXTRA_SUBJECT, emailTitle);
            // The body resource is treated as HTML with the table id appended at its end, and
            // Html.fromHtml turns it into styled text.
            i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody + tableId));

            startActivity(Intent.createChooser(i, getString(R.string.fusion_tables_share_popup)));
        } catch (Exception ex) {
            // Any failure, for example no activity to handle the chooser, is recorded through
            // Utils and shown as a toast.
            Utils.addErrorMsg(this, "Error sharing KML", ex);
            Toast.makeText(this, "Error sharing KML", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Populates the fusion table list and sets up the adapter.
     * 
     */
    private class FusionTableListRefresher extends AsyncTask<Uri, Void, Void> {

        @Override
        protected Void doInBackground(Uri... params) {
            try {
                // Replaces the field with the service's list; on an exception the previous list
                // stays and onPostExecute still rebuilds the adapter over it.
                fusionTables = fusionTableService.getFusionTables();
            } catch (Exception ex) {
                Utils.addErrorMsg(this, "Error retrieving history", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the UI thread after doInBackground, so the adapter and list view are only
            // touched there.
            setupListAdapter();

        }

    }

    /**
     * Drops a fusion table and refreshes the list.
     * 
     */
    private class FusionTableDropper extends AsyncTask<Uri, Void, Void> {

        private String tableId;

        public FusionTableDropper(String tableId) {
            this.tableId = tableId;
        }

        @Override
        protected Void doInBackground(Uri... params) {
            try {

                // An IOException is only printed; onPostExecute refreshes the list whether or not
                // the drop succeeded.
                fusionTableService.dropTable(tableId);

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Reloading from the service is what removes the dropped table from the visible list.
            FusionTableListRefresher task = new FusionTableListRefresher();
            task.execute();
        }

    }

    /**
     * Cache of a row's child views stored as the row's tag, so getView avoids repeated
     * findViewById calls for them.
     */
    static class ViewHolder {
        RadioButton radio;
        TextView txtTableId;
        TextView txtTableName;
        RelativeLayout layout;
    }

    private class AddFusionTableTask extends AsyncTask<Uri, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs the second after the
         * first completes.
         */
        private boolean success = false;
        private String tableName;
        private String tableId;

        public AddFusionTableTask(String tableName) {
            this.tableName = tableName;
        }

        @Override
        protected Void doInBackground(Uri... params) {
            try {
                // The id returned for the new table is shown in the success toast.
                tableId = fusionTableService.createGeoTable(tableName);
                success = true;
            } catch (Exception ex) {
                success = false;
                Utils.addErrorMsg(this, "Error adding fusion table", ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (success) {
                Toast.makeText(getApplicationContext(),
                        "Table " + tableName + " with ID " + tableId + " created.",
                        Toast.LENGTH_LONG).show();
                // Refreshes only after a successful create; on failure the list is left as it was.
                FusionTableListRefresher task = new FusionTableListRefresher();
                task.execute();
            } else {
                Toast.makeText(getApplicationContext(), "Table " + tableName + " creation failed.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private class FusionTableSharer extends AsyncTask<Uri, Void, Void> {

        private boolean success = false;
        private String tableId;

        public FusionTableSharer(String tableId) {
            this.tableId = tableId;
        }

        @Override
        protected Void doInBackground(Uri... params) {
            // Only a public table proceeds to the email step; a private one gets a toast instead.
            if (fusionTableService.isTablePublic(tableId)) {
                success = true;
            } else {
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (success) {
                emailFusionTable(tableId);
            } else {
                Toast.makeText(getApplicationContext(),
                        R.string.fusion_tables_share_table_private, Toast.LENGTH_LONG).show();
            }
        }
    }

    private class VerifyFusionTableTask extends AsyncTask<Uri, Void, Void> {

        private boolean success = false;
        private String tableId;
        private String tableName;

        public VerifyFusionTableTask(String tableId, String tableName) {
            this.tableId = tableId;
            this.tableName = tableName;
        }

        @Override
        protected Void doInBackground(Uri... params) {
            // The chosen table is stored as the selected one only if its structure verifies;
            // otherwise the stored id is unchanged.
            if (fusionTableService.verifyGeoTable(tableId)) {
                // Saved before onPostExecute starts the refresh, so the rebuilt rows highlight the
                // new table.
                latifyPreferences.setFusionTableId(tableId);
                success = true;
            } else {
                success = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (success) {
                String txt = getApplicationContext().getString(
                        R.string.fusion_tables_share_table_valid_structure);
                Toast.makeText(getApplicationContext(), txt + " " + tableName, Toast.LENGTH_LONG)
                        .show();

                // retrieve the tables to refresh which table is checked.
                FusionTableListRefresher task = new FusionTableListRefresher();
                task.execute();
            } else {
                String txt = getApplicationContext().getString(
                        R.string.fusion_tables_share_table_invalid_structure);
                Toast.makeText(getApplicationContext(), txt + " " + tableName, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Static slot for one SendData, shared by every instance of this activity.
     */
    static SendData sendData;

    /**
     * Captures the stream shared through an incoming intent: its uri and, for content uris, the
     * display name, MIME type and size.
     */
    static class SendData {
        Uri uri;
        String fileName;
        String contentType;
        long contentLength;

        SendData(Intent intent, ContentResolver contentResolver) {
            Bundle extras = intent.getExtras();

            // Without EXTRA_STREAM every field keeps its default: null references and a length of
            // 0.
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
                this.uri = uri;
                // Do we have a content: URI?
                if (uri.getScheme().equals("content")) {
                    Cursor c = contentResolver.query(uri, null, null, null, null);
                    // Name and size are taken from the first row of the query.
                    // getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks
                    // either column; the cursor is closed either way.
                    try {
                        c.moveToFirst();

                        this.fileName = c.getString(c
                                .getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                        // The MIME type comes from the intent itself, not from the content
                        // provider's query.
                        this.contentType = intent.getType();

                        this.contentLength = c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE));
                    } finally {
                        c.close();
                    }
                }
            }
        }
    }
}
