/*
 * Lists the account's fusion tables (shown as trips) and lets the user pick one as the target for
 * recorded locations. It also creates, removes and shares tables through FusionTableService.
 * Network work runs in AsyncTask subclasses whose onPostExecute either shows a toast or starts
 * FusionTableListRefresher, which refetches the account email and table list and then rebuilds the
 * list adapter. The recording target lives only in LatifyPreferences, so row highlighting and
 * quick-action items follow that preference each time the adapter is rebuilt. Sharing is a chain
 * of calls: a quick action or context item stores selectedFusionTable, the contact picker returns
 * through onActivityResult, an email dialog then a permission dialog follow, and TripSharer
 * applies the chosen role.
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
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.OpenableColumns;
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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torletec.latify.core.R;
import com.torletec.latify.core.google.docs.model.AclRole;
import com.torletec.latify.core.google.docs.model.DocumentListEntry;
import com.torletec.latify.core.google.docs.model.Entry;
import com.torletec.latify.core.quickaction.ActionItem;
import com.torletec.latify.core.quickaction.QuickAction;
import com.torletec.latify.core.util.ActivityUtils;
import com.torletec.latify.core.util.LatifyPreferences;
import com.torletec.latify.core.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FusionTablesOverview extends ListActivity {
    /**
     * Action ids for the quick action items; they only need to differ from one another, since the
     * click listener matches on them and the display order comes from the order in which items are
     * added.
     */
    private static final int ID_INFO = 1;
    private static final int ID_SHARE = 2;
    private static final int ID_RECORD = 4;
    private static final int ID_STOPRECORD = 6;
    private static final int ID_VIEW = 5;
    private static final int ID_ERASE = 3;
    /**
     * Context menu item ids, offset from Menu.FIRST and matched in onContextItemSelected.
     */
    private static final int CONTEXT_DELETE = Menu.FIRST;
    private static final int CONTEXT_SHARE = Menu.FIRST + 1;

    static SendData sendData;

    private FusionTableService fusionTableService;

    /**
     * FusionTableListRefresher replaces this whole list on a background thread, and the adapter is
     * only rebuilt from it in onPostExecute, so a failed fetch leaves the previous list on screen.
     */
    private List<DocumentListEntry> fusionTables = new ArrayList<DocumentListEntry>();
    /**
     * Email of the signed-in account, filled in by FusionTableListRefresher; ownership checks
     * compare each table's author email against it, so they only make sense after the first
     * refresh has finished.
     */
    private String authorEmail;
    private SharedPreferences prefs;
    private LatifyPreferences latifyPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fusion_tables);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        latifyPreferences = new LatifyPreferences(prefs);

        // Registered so that a long press on a row opens the share/delete context menu.
        registerForContextMenu(getListView());

        fusionTableService = new FusionTableService(this, latifyPreferences);

        // Starts the first asynchronous fetch; the list has no adapter until that task's
        // onPostExecute runs.
        executeRefreshFusionTables();

        // Tapping a row runs the same verify-and-select task as the quick action's record item,
        // making that table the recording target if its structure checks out.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                DocumentListEntry fusionTable = getFusionTableFromAdapter(position);
                String tableId = fusionTable.getTableId();
                String tableName = fusionTable.title;
                new RecordLocationsToFusionTableTask(tableId, tableName)
                        .execute();
            }
        });
        if (Utils.isLiteVersion(getApplicationContext())) {
            Utils.showAdd(this);
        }
    }

    /**
     * Caches a row's subviews on its recycled view so getView avoids repeating findViewById
     * lookups for them.
     */
    static class ViewHolder {
        TextView txtTableName;
        TextView txtTableModified;
        TextView txtTableOwner;
        ImageView icon;
        RadioButton radio;
        RelativeLayout layout;
    }

    /**
     * Compares the table's id with the recording target stored in preferences; rows and quick
     * actions are marked from this on every adapter rebuild.
     */
    private boolean isCurrentlySelected(DocumentListEntry fusionTable) {
        return fusionTable.getTableId().equals(
                latifyPreferences.getFusionTableId());
    }

    /**
     * Ownership means the table's author email equals authorEmail; if no refresh has set
     * authorEmail, equals is called on null and throws, which getView's catch absorbs for that
     * row.
     */
    private boolean isOwnedByMe(DocumentListEntry fusionTable) {
        return authorEmail.equals(fusionTable.author.email);
    }

    /**
     * Create the quick action for trips in the list.
     *
     * @param fusionTable the fusion table to work on
     * @return the created quick action
     */
    private QuickAction createQuickAction(final DocumentListEntry fusionTable) {

        // All six items are built on every call, but only a subset is added below, depending on
        // ownership, selection and lite mode.
        ActionItem infoItem = new ActionItem(ID_INFO, "Trip info", getResources().getDrawable(R.drawable.menu_info));
        ActionItem shareItem = new ActionItem(ID_SHARE, "Share trip", getResources().getDrawable(R.drawable.action_item_share));
        ActionItem eraseItem = new ActionItem(ID_ERASE, "Remove trip", getResources().getDrawable(R.drawable.menu_eraser));
        ActionItem recordItem = new ActionItem(ID_RECORD, "Start recording", getResources().getDrawable(R.drawable.action_item_rec));
        ActionItem recordStopItem = new ActionItem(ID_STOPRECORD, "Stop recording", getResources().getDrawable(R.drawable.action_item_recstop));
        ActionItem viewItem = new ActionItem(ID_VIEW, "View trip", getResources().getDrawable(R.drawable.action_item_map));
        QuickAction quickAction = new QuickAction(this, LinearLayout.VERTICAL);

        // Worked cases: a table owned by someone else and not selected shows only info and view;
        // an owned, selected table in the full version shows info, remove, share, stop and view; a
        // non-owned table that is selected still gets stop recording.
        quickAction.addActionItem(infoItem);
        if (isOwnedByMe(fusionTable) && !Utils.isLiteVersion(getApplicationContext())) {
            quickAction.addActionItem(eraseItem);
        }
        if (isOwnedByMe(fusionTable)) {
            quickAction.addActionItem(shareItem);
        }
        if (isCurrentlySelected(fusionTable)) {
            quickAction.addActionItem(recordStopItem);
        } else {
            if (isOwnedByMe(fusionTable)) {
                quickAction.addActionItem(recordItem);
            }
        }
        quickAction.addActionItem(viewItem);

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // Stored before dispatch because the share path continues through the contact
                // picker and onActivityResult, and popReadWriteDialog later hands this field to
                // TripSharer.
                selectedFusionTable = fusionTable;
                if (actionId == ID_INFO) {
                    ActivityUtils.showFusionTableInfo(FusionTablesOverview.this, selectedFusionTable);
                } else if (actionId == ID_SHARE) {
                    shareSelectedFusionTable();
                } else if (actionId == ID_ERASE) {
                    // The item filtering above already limits removal to owners in the full
                    // version.
                    new FusionTableDropper(fusionTable).execute();
                } else if (actionId == ID_RECORD) {
                    if (Utils.isLiteVersion(getApplicationContext())) {
                        Utils.showPopup(FusionTablesOverview.this, "Not supported", "recording is not supported in the lite version.");
                    } else {
                        new RecordLocationsToFusionTableTask(fusionTable.getTableId(), fusionTable.title).execute();
                    }
                } else if (actionId == ID_STOPRECORD) {
                    // Stopping only clears the stored target and rebinds the list; no network call
                    // is made.
                    disableFusion();
                } else if (actionId == ID_VIEW) {
                    String tableId = fusionTable.getTableId();
                    String tableName = fusionTable.title;
                    Utils.logDebugMsg(this, "Launching the fusion table viewer with " + tableId);
                    ActivityUtils.showFusionTableViewer(FusionTablesOverview.this, tableId, tableName);
                }
            }
        });

        return quickAction;
    }

    /**
     * A fresh adapter is created on each call rather than notifying the old one, so every row is
     * rebound against the current preference and ownership state.
     */
    private void setupListAdapter() {
        setListAdapter(new FusionTableAdapter(fusionTables));
    }

    /**
     * Reads the stream attached to a send intent. Without EXTRA_STREAM nothing is set. For content
     * URIs the display name, MIME type and byte size are filled in from OpenableColumns; for other
     * schemes only uri is set and the rest keep their defaults (null and 0).
     */
    static class SendData {
        Uri uri;
        String fileName;
        String contentType;
        long contentLength;

        SendData(Intent intent, ContentResolver contentResolver) {
            Bundle extras = intent.getExtras();
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
                this.uri = uri;

                if (uri.getScheme().equals("content")) {
                    Cursor c = contentResolver.query(uri, null, null, null, null);
                    // Only the first row of the query result is read.
                    c.moveToFirst();
                    fileName = c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                    contentType = intent.getType();
                    int colIdx = c.getColumnIndexOrThrow(OpenableColumns.SIZE);
                    contentLength = c.getLong(colIdx);
                    c.close();
                }
            }
        }
    }

    /**
     * Binds each table to a fusion_tables_row view; it wraps the list passed in, so a later
     * reassignment of fusionTables needs a new adapter via setupListAdapter.
     */
    class FusionTableAdapter extends ArrayAdapter<DocumentListEntry> {
        FusionTableAdapter(List<DocumentListEntry> trips) {
            super(FusionTablesOverview.this, R.layout.fusion_tables_row, trips);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Subviews are inflated and looked up only for a new row; recycled rows reuse the
            // holder stored as the view tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.fusion_tables_row, parent, false);
                holder = new ViewHolder();
                holder.txtTableName = (TextView) convertView.findViewById(R.id.row_tablename);
                holder.txtTableModified = (TextView) convertView.findViewById(R.id.row_tablemodified);
                holder.txtTableOwner = (TextView) convertView.findViewById(R.id.row_tableowner);
                holder.icon = (ImageView) convertView.findViewById(R.id.row_fusiontable_icon);
                holder.layout = (RelativeLayout) convertView.findViewById(R.id.row_layout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The share icon is looked up on every bind rather than cached in the holder. Its
            // click listener is replaced each time, so it always opens the quick action for the
            // current position.
            final ImageView shareImage = (ImageView) convertView.findViewById(R.id.fusiontable_share_icon);
            final DocumentListEntry fusionTable = getFusionTableFromAdapter(position);
            // Any exception while binding is printed and the row is returned as far as it was
            // filled, so one bad entry does not stop the other rows from rendering.
            try {
                holder.txtTableName.setText(fusionTable.title);
                holder.txtTableOwner.setText(fusionTable.author.getAuthorAndEmail());
                holder.txtTableModified.setText(fusionTable.getFormattedUpdateDate());
                // The recording target is shown in red with " (recording)" appended, e.g. a title
                // "Morning run" becomes "Morning run (recording)"; other rows are set back to
                // black because a recycled view may still carry the red colour.
                if (isCurrentlySelected(fusionTable)) {
                    holder.txtTableName.setTextColor(Color.RED);
                    holder.txtTableName.setText(holder.txtTableName.getText() + " (recording)");
                } else {
                    holder.txtTableName.setTextColor(Color.BLACK);
                }
                // The grey icon marks tables owned by another account.
                if (isOwnedByMe(fusionTable)) {
                    holder.icon.setImageResource(R.drawable.fusion_list_icon);
                } else {
                    holder.icon.setImageResource(R.drawable.fusion_list_icon_grey);
                }

                // A new quick action is built on each bind so its item set reflects the table's
                // current ownership and selection.
                final QuickAction quickAction = createQuickAction(fusionTable);
                shareImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        quickAction.show(v);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Assumes the list adapter is a FusionTableAdapter, which holds once setupListAdapter has run;
     * positions come from the list view, so they index the adapter's current list.
     */
    private DocumentListEntry getFusionTableFromAdapter(int position) {
        return  ((FusionTableAdapter) this.getListAdapter()).getItem(position);
    }

    /**
     * Request code for the contact picker; onActivityResult acts on no other code.
     */
    private static final int CONTACT_PICKER_RESULT = 1001;

    /**
     * Table the user last chose to share or delete; it outlives the dialog chain and is read by
     * popReadWriteDialog when it starts TripSharer.
     */
    DocumentListEntry selectedFusionTable = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false in the lite version shows no options menu, so create, refresh and
        // disable are reachable from here only in the full version.
        if (!Utils.isLiteVersion(getApplicationContext())) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.fusion_tables_menu, menu);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.fusion_table_menu_add) {
            showTableNamePopup();
        } else if (item.getItemId() == R.id.fusion_table_menu_refresh) {
            executeRefreshFusionTables();
        } else if (item.getItemId() == R.id.fusion_table_menu_disable) {
            disableFusion();
        } else {
            // Unknown items are left to other handlers by returning false.
            return false;
        }
        return true;
    }

    /**
     * Creates a geo table with the user's chosen name in the background; the name is passed
     * through as typed, so an empty entry in the dialog is sent as an empty name.
     */
    private class AddFusionTableTask extends AsyncTask<Uri, Void, Void> {
        private String tableName;
        private String tableId;
        private boolean success = false;

        public AddFusionTableTask(String tableName) {
            this.tableName = tableName;
        }

        @Override
        protected Void doInBackground(Uri... params) {
            try {
                // Any exception from createGeoTable leaves success false, and onPostExecute then
                // shows the failure toast instead of refreshing.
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
                Toast.makeText(getApplicationContext(), "Table " + tableName + " with ID " + tableId + " created.", Toast.LENGTH_LONG).show();
                // On success the list is refetched so the new table appears.
                new FusionTableListRefresher().execute();
            } else {
                Toast.makeText(getApplicationContext(), "Table " + tableName + " creation failed.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void createNewFusionTable(String tableName) {
        AddFusionTableTask fusionTableTask = new AddFusionTableTask(tableName);
        fusionTableTask.execute();
    }

    /**
     * Clears the stored target and rebuilds the adapter at once, so the red "(recording)" marker
     * and the stop item disappear without a network refresh.
     */
    private void disableFusion() {
        latifyPreferences.clearFusionTableId();
        setupListAdapter();
        Toast.makeText(getApplicationContext(), "Locations will no longer be recorded to a trip.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Both items are always added; onContextItemSelected decides whether they apply to the
        // pressed row.
        menu.add(0, CONTEXT_SHARE, 0, R.string.fusion_tables_context_share);
        menu.add(0, CONTEXT_DELETE, 0, R.string.fusion_tables_context_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        DocumentListEntry fusionTable = getFusionTableFromAdapter(aInfo.position);
        // Same conditions as the quick action: only the owner's trips, and neither passes in the
        // lite version.
        if (!isOwnedByMe(fusionTable)) {
            return super.onContextItemSelected(item);
        }
        // Needed by the share path, which finishes in popReadWriteDialog.
        selectedFusionTable = fusionTable;
        if (item.getItemId() == CONTEXT_SHARE) {
            shareSelectedFusionTable();
        } else if (item.getItemId() == CONTEXT_DELETE) {
            if (Utils.isLiteVersion(getApplicationContext())) {
                Utils.showPopup(this, "Not supported", "Removing is not supported in the lite version.");
            } else {
                new FusionTableDropper(fusionTable).execute();
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * In the full version this launches the contact picker; its result arrives in onActivityResult
     * under CONTACT_PICKER_RESULT.
     */
    private void shareSelectedFusionTable() {
        if (Utils.isLiteVersion(getApplicationContext())) {
            Utils.showPopup(FusionTablesOverview.this, "Not supported", "Sharing is not supported in the lite version.");
        } else {
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
        }
    }


    /**
     * If starting the task throws, the cached list is emptied; the adapter is not rebuilt here, so
     * the visible rows change only when setupListAdapter next runs.
     */
    private void executeRefreshFusionTables() {
        FusionTableListRefresher task;
        try {
            task = new FusionTableListRefresher();
            task.execute();
        } catch (Exception ex) {
            Log.e("Latify", "Error during executeRefreshFusionTables", ex);
            this.fusionTables.clear();
        }
    }


    /**
     * Checks that a table has the structure needed for recording and, only if it does, stores its
     * id as the recording target.
     */
    private class RecordLocationsToFusionTableTask extends
            AsyncTask<Uri, Void, Void> {
        private String tableName;
        private String tableId;
        private boolean success = false;

        public RecordLocationsToFusionTableTask(String tableId, String tableName) {
            this.tableId = tableId;
            this.tableName = tableName;
        }

        @Override
        protected Void doInBackground(Uri... params) {
            // The check goes through the service off the UI thread. The preference is written
            // here, before onPostExecute refreshes the list, so the refreshed rows already show
            // the new marker.
            if (fusionTableService.verifyGeoTable(tableId)) {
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
                String txt = getApplicationContext()
                        .getString(
                                R.string.fusion_tables_share_table_valid_structure);
                Toast.makeText(getApplicationContext(), txt + " " + tableName,
                        Toast.LENGTH_LONG).show();
                new FusionTableListRefresher().execute();
            } else {
                // The table is not usable for recording locations, as it
                // has not the right structure.
                String txt = getApplicationContext()
                        .getString(
                                R.string.fusion_tables_share_table_invalid_structure);
                Toast.makeText(getApplicationContext(), txt + " " + tableName,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches the account metadata first so authorEmail is set before the table list is replaced;
     * both fields are written on the background thread and read by the rows only after
     * onPostExecute rebuilds the adapter.
     */
    private class FusionTableListRefresher extends

            AsyncTask<Uri, Void, Void> {

        @Override
        protected Void doInBackground(Uri... params) {
            try {
                Entry documentMetaData = fusionTableService.getDocumentMetaData();
                authorEmail = documentMetaData.author.email;
                Utils.logDebugMsg(this, " -------------- author email = " + documentMetaData.author.email);
                // If either call throws, the error is logged and the previous list stays in place.
                fusionTables = fusionTableService.getFusionTableDocuments();
            } catch (Exception ex) {
                Utils.addErrorMsg(this, "Error retrieving history", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs whether or not the fetch succeeded, so the list is rebuilt from whatever
            // fusionTables holds.
            setupListAdapter();
        }
    }


    /**
     * Drops the given table through the service; an IOException leads to the failure toast.
     */
    private class FusionTableDropper extends
            AsyncTask<Uri, Void, Void> {

        private DocumentListEntry documentListEntry;

        private boolean success = false;

        public FusionTableDropper(DocumentListEntry dle) {
            this.documentListEntry = dle;
        }

        @Override
        protected Void doInBackground(Uri... params) {
            try {
                fusionTableService.dropTable(documentListEntry.getTableId());
                success = true;
            } catch (IOException ex) {
                Utils.addErrorMsg(this, "Error removing trip", ex);
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (success) {
                Toast.makeText(getApplicationContext(), documentListEntry.title + " deleted.", Toast.LENGTH_LONG).show();
                // Refetch so the dropped table leaves the list.
                new FusionTableListRefresher().execute();
            } else {
                Toast.makeText(getApplicationContext(), "Error occured while removing " + documentListEntry.title, Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // A cancelled picker gives a non-OK result, which only logs a warning.
        if (RESULT_OK == resultCode) {
            switch (reqCode) {
                case (CONTACT_PICKER_RESULT):
                    Uri result = data.getData();
                    Utils.logDebugMsg(this, "Got a result: " + result.toString());
                    Cursor cursor = null;
                    try {
                        Utils.logDebugMsg(this, "Got a contact result: " + result.toString());

                        // get the contact id from the Uri
                        String id = result.getLastPathSegment();

                        // query for all emails of the contact
                        cursor = getContentResolver().query(Email.CONTENT_URI,
                                null,

                                Email.CONTACT_ID + "=?", new String[]{id}, null);

                        // Email.DATA holds the address itself; its index is looked up once for the
                        // loop below.
                        int emailIdx = cursor.getColumnIndex(Email.DATA);

                        // With no email rows no dialog is shown, so for a contact without an
                        // address the share flow ends here apart from the log line.
                        if (cursor.getCount() > 0) {
                            String[] emails = new String[cursor.getCount()];
                            // bools is passed to the dialog as the checked-items array, and the
                            // dialog writes each toggle into it, which is why the multi-choice
                            // listener can stay empty.
                            final boolean[] bools = new boolean[cursor.getCount()];
                            int i = 0;
                            // The cursor starts before the first row, so moveToNext visits each
                            // row once and fills emails in cursor order, matching the indexes in
                            // bools.
                            while (cursor.moveToNext()) {

                                String email = cursor.getString(emailIdx);
                                Utils.logDebugMsg(this, "Got email: " + email);
                                emails[i++] = email;
                            }
                            new AlertDialog.Builder(this)
                                    .setTitle("Share trip using email address : ")
                                    .setMultiChoiceItems(emails, bools,
                                            new DialogInterface.OnMultiChoiceClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int whichButton,
                                                        boolean isChecked) {
                                                }
                                            })
                                    .setPositiveButton(
                                            "OK",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int whichButton) {
                                                    // Collects the addresses whose boxes are ticked,
                                                    // e.g. emails {a, b, c} with bools {true, false,
                                                    // true} gives [a, c]; an empty selection still opens
                                                    // the permission dialog.
                                                    List<String> selectedEmails = new ArrayList<String>();
                                                    int idx = 0;
                                                    for (boolean bool : bools) {
                                                        if (bool) {
                                                            selectedEmails.add(emails[idx]);
                                                            Utils.logDebugMsg(this, "Checked email : " + emails[idx]);
                                                        }
                                                        idx++;
                                                    }
                                                    Utils.logDebugMsg(this, "" + bools);

                                                    popReadWriteDialog(selectedEmails);

                                                }
                                            })
                                    .setNegativeButton("Cancel",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int whichButton) {
                                                }
                                            }).show();
                        } else {
                            Utils.logDebugMsg(this, "No results");
                        }
                    } catch (Exception e) {
                        Utils.addErrorMsg(this, "Failed to get email data", e);
                    } finally {
                        // Closed in finally so the cursor is released whether the dialog was shown
                        // or an exception occurred.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    break;
            }
        } else {
            Utils.logDebugMsg(this, "Warning: activity result not ok");
        }
    }

    private void popReadWriteDialog(final List<String> selectedEmails) {
        // A position in vals maps to a role: 0 is Read, 1 is Write, 2 is No access.
        final String[] vals = new String[]{"Read", "Write", "No access"};
        new AlertDialog.Builder(this)
                .setTitle("What permissions would like to grant : ")
                .setSingleChoiceItems(vals, -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        })
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // getCheckedItemPosition gives -1 when nothing was picked; that
                                // matches no branch and leaves aclRole null, the same role that is
                                // sent for "No access".
                                int pos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                                AclRole aclRole = null;
                                if (pos == 0) {
                                    aclRole = AclRole.READER;
                                } else if (pos == 1) {
                                    aclRole = AclRole.WRITER;
                                } else if (pos == 2) {
                                    aclRole = null;
                                }

                                // selectedFusionTable was set when the share action started,
                                // before the contact picker opened.
                                new TripSharer(selectedFusionTable, selectedEmails, aclRole).execute();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                            }
                        }).show();
    }

    /**
     * Asks for a table name and passes it to createNewFusionTable when OK is pressed.
     */
    private void showTableNamePopup() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(
                R.layout.new_fusion_table_popup, null);
        final EditText editText = (EditText) textEntryView
                .findViewById(R.id.new_fusion_tablename_edit);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(R.string.fusion_tables_create_title)
                .setView(textEntryView)
                .setPositiveButton(R.string.fusion_tables_create_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                createNewFusionTable(editText.getText()
                                        .toString());
                            }
                        })
                .setNegativeButton(R.string.fusion_tables_create_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.cancel();
                            }
                        }).create();
        final AlertDialog alert = builder.create();

        // Once the name field gains focus, the dialog window is set to keep the soft keyboard
        // visible.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        alert.show();
    }

    /**
     * Applies one role to each selected address in turn through updateAcl.
     */
    private class TripSharer extends AsyncTask<Uri, Void, Void> {

        private DocumentListEntry fusionTable;
        private List<String> gmailAddresses;
        private AclRole aclRole;

        private boolean success = false;

        public TripSharer(DocumentListEntry dle, List<String> gmailAddresses, AclRole role) {
            this.fusionTable = dle;
            this.gmailAddresses = gmailAddresses;
            this.aclRole = role;
        }

        @Override
        protected Void doInBackground(Uri... params) {
            try {
                // The first failing address stops the loop, so addresses after it are not updated
                // while earlier ones keep their new role; an empty list makes no calls and still
                // reports success.
                for (String gmail : gmailAddresses) {
                    fusionTableService.updateAcl(fusionTable, aclRole, gmail);
                }
                this.success = true;
            } catch (Exception ex) {
                this.success = false;
                Utils.addErrorMsg(this, "Error sharing fusion table", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Either toast is shown on the UI thread once all updateAcl calls have finished or one
            // has failed.
            if (! success) {
                Toast.makeText(getApplicationContext(), "An error occured while updating the sharing permissions", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Sharing permissions updated for " + fusionTable.title, Toast.LENGTH_LONG).show();
            }
        }


    }

}
