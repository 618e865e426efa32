/*
 * Shows a four-group expandable list (upload requests, transactions, entities, images) in which
 * each child is an ActiveAndroid model class name or an image folder path, with a live count
 * beside it. Child names become classes by joining a package prefix and calling Class.forName.
 * Folder paths are resolved through Utility.Storage. Counts are computed on every row bind in
 * setView, so the notifyDataSetChanged after each delete refreshes them. groupClicked and
 * childClicked ask for confirmation and then delete every row of the matching tables, or empty the
 * matching folders.
 */
package com.belritra.mobile1.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.belritra.mobile1.R;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class TransactionAdapter extends BaseExpandableListAdapter {

    private final Activity context;
    /**
     * Group keys: getGroup returns them, they key entitiesCollections, and setView and the click
     * handlers compare against them.
     */
    public static final String UPLOAD_REQUEST = "UploadRequest";
    public static final String TRANSACTIONS = "Transactions";
    public static final String ENTITIES = "Entities";
    public static final String IMAGES = "Images";
    /**
     * Joined with a child name to form a fully qualified class name, so "chat.Message" resolves
     * into the chat subpackage under this prefix.
     */
    public static final String DATA_PREFIX = "com.belritra.mobile1.model.data.";
    public static final String TRANSACTION_PREFIX = DATA_PREFIX + "transactions.";

    /**
     * Sets the display order of the groups, because getGroup indexes this list rather than the
     * map's key order.
     */
    private static final List<String> entities = Arrays.asList(UPLOAD_REQUEST, TRANSACTIONS, ENTITIES, IMAGES);
    /**
     * Maps each group to its children; it is built by an anonymous LinkedHashMap subclass with an
     * instance initializer, hence the serial warning suppression. Every name in entities needs a
     * key here, because getChildrenCount and getChild use the lookup result directly.
     */
    @SuppressWarnings("serial")
	private static final LinkedHashMap<String, List<String>> entitiesCollections = new LinkedHashMap<String, List<String>>() {
        {
            put(ENTITIES, Arrays.asList("Route", "Stop", "Shipment", "StopExceptionProcessed", "ShipmentItemConditionProcessed",
                    "StopPersistentStore", "NoteType", "InstructionsManual", "PushNotification",
                    "AppVersion", "chat.Message", "chat.ChatRoom"));
            // Resolved with TRANSACTION_PREFIX on delete, giving transactions.UploadRequest, the
            // same class as the import. Its row shows counts only and no name.
            put(UPLOAD_REQUEST, Arrays.asList("UploadRequest"));
            // Each class here is resolved under TRANSACTION_PREFIX and filtered on a
            // TransactionStatus column by countForTransaction, so any class added needs that
            // column.
            put(TRANSACTIONS, Arrays.asList("StopStatusTransaction", "StopExceptionTransaction",
                    "ShipmentItemConditionTransaction", "ItemTrackingNumberTransaction", "StopItemTransaction",
                    "StopPalletScanTransaction", "StopPalletTransaction", "StopEtaTransaction",
                    "StopEtaPrecallTransaction", "StopServiceStatusTransaction", "ServiceChecklistItemTransaction",
                    "StopChecklistItemContractorTransaction", "StopChecklistItemCustomerTransaction", "NoteTransaction",
                    "ImageTransaction", "ShipmentItemConditionImageTransaction", "ChecklistItemNoteTransaction",
                    "ItemDimensionTransaction", "FeedbackImageTransaction", "FeedbackTransaction",
                    "StopGroupTransaction", "StopUnGroupTransaction", "CompletedShipmentTransaction",
                    "StopGeofenceTransitionsTransaction"));
            // Paths are relative to the storage root given by Utility.Storage.getFile. The
            // processed and temp folders get rows of their own because getFileCountAt skips them
            // when counting a parent: images/signatures excludes images/signatures/processed.
            put(IMAGES, Arrays.asList("images/routeMaps", "images/exceptions", "images/signatures", "images/checklist",
                    "images/shipmentPhotos", "images/feedback", "images/signatures/processed",
                    "images/shipmentPhotos/processed", "images/feedback/temp", "images/idCard"));
        }
    };

    public TransactionAdapter(Activity context) {
        this.context = context;
    }

    @Override
    public int getGroupCount() {
        return entities.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return entitiesCollections.get(getGroup(groupPosition)).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return entities.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return entitiesCollections.get(getGroup(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids come from positions; hasStableIds can return true because the group and child lists
        // are static and never change.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Unique only within one group.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Inflates only when the list has no recycled header to reuse.
        if (convertView == null) {
            LayoutInflater layoutInflater = context.getLayoutInflater();
            convertView = layoutInflater.inflate(R.layout.group_header_text, null);
        }
        TextView headerText = (TextView) convertView.findViewById(R.id.header);
        headerText.setText(getGroup(groupPosition));

        return convertView;
    }

    /**
     * Kept in the row's tag so recycled rows skip findViewById.
     */
    private static class TransactionViewHolder {
        public TextView transactionCount;
        public TextView entityName;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TransactionViewHolder holder;

        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(R.layout.row_transaction_item, null);
            holder = new TransactionViewHolder();
            holder.transactionCount = (TextView) convertView.findViewById(R.id.transactionCount);
            holder.entityName = (TextView) convertView.findViewById(R.id.entityName);
            convertView.setTag(holder);
        } else {
            holder = (TransactionViewHolder) convertView.getTag();
        }

        setView(holder, groupPosition, childPosition);

        return convertView;
    }

    /**
     * Chooses the label and count text by group; each bind runs database queries or walks folders.
     * For example, "StopEtaTransaction" shows as "StopEta" and "images/feedback" shows as
     * "feedback".
     */
    private void setView(TransactionViewHolder holder, int groupPosition, int childPosition) {
        String groupName = getGroup(groupPosition);
        String childName = getChild(groupPosition, childPosition);

        if (groupName.equals(TRANSACTIONS)) {

            // replace strips every occurrence of "Transaction", not only the suffix.
            holder.entityName.setText(childName.replace("Transaction", ""));
            holder.transactionCount.setText(countForTransaction(childName));

        } else if (groupName.equals(ENTITIES)) {

            holder.entityName.setText(childName);
            holder.transactionCount.setText(countForEntity((childName)));

        } else if (groupName.equals(UPLOAD_REQUEST)) {

            holder.entityName.setText("");
            holder.transactionCount.setText(countForUploadRequest());

        } else {

            holder.entityName.setText(childName.replace("images/", ""));
            holder.transactionCount.setText(countForImage(childName));

        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * After a yes, removes every child of the tapped group. Images empties each listed folder.
     * Transactions and UploadRequest resolve names under the transactions package, and Entities
     * under the data package.
     */
    public void groupClicked(int groupPosition) {
        final String group = getGroup(groupPosition);

        new EtrackAlertDialogBuilder(context)
                .setMessage(String.format("Are you sure you want to delete all for '%s'?", group))
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (group.equals(IMAGES)) {
                            deleteImagesFor(group);
                            // Rebinding the rows recomputes the counts, so they show the result of
                            // the delete.
                            notifyDataSetChanged();
                        } else if (group.equals(TRANSACTIONS) || group.equals(UPLOAD_REQUEST)) {
                            deleteModelsFor(group, TRANSACTION_PREFIX);
                            notifyDataSetChanged();
                        } else if (group.equals(ENTITIES)) {
                            deleteModelsFor(group, DATA_PREFIX);
                            notifyDataSetChanged();
                        }
                    }
                })
                .show();
    }

    /**
     * Same flow as groupClicked, but the delete is limited to the single tapped child.
     */
    public void childClicked(int groupPosition, int childPosition) {
        final String group = getGroup(groupPosition);
        final String child = getChild(groupPosition, childPosition);

        new EtrackAlertDialogBuilder(context)
                .setMessage(String.format("Are you sure you want to delete all for '%s'?", child))
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (group.equals(IMAGES)) {
                            deleteImage(child);
                            notifyDataSetChanged();
                        } else if (group.equals(TRANSACTIONS) || group.equals(UPLOAD_REQUEST)) {
                            deleteModel(child, TRANSACTION_PREFIX);
                            notifyDataSetChanged();
                        } else if (group.equals(ENTITIES)) {
                            deleteModel(child, DATA_PREFIX);
                            notifyDataSetChanged();
                        }
                    }
                })
                .show();
    }

    /**
     * Total counts every UploadRequest row, and current comes from UploadRequest.getCount(); for
     * example the row reads "Total: 5 | Current: 2".
     */
    private String countForUploadRequest() {
        int totalCount = getCountFor(UploadRequest.class);
        int currentCount = UploadRequest.getCount();

        return String.format("Total: %d | Current: %d", totalCount, currentCount);
    }

    /**
     * With 10 rows, of which 3 are pending, 2 queued and 5 processed, this yields "10 : 3 | 2 |
     * 5". Total counts rows of any status, so it need not equal the sum of the three.
     */
    private String countForTransaction(String transactionName) {
        // total : pending | queued | processed
        String current = "?";
        try {
            String className = TRANSACTION_PREFIX + transactionName;
            Class<? extends Model> entityClass = (Class<? extends Model>) Class.forName(className);
            int total = getCountFor(entityClass);
            int pending = getCountFor(entityClass, TransactionStatus.Pending);
            int queued = getCountFor(entityClass, TransactionStatus.Queued);
            int processed = getCountFor(entityClass, TransactionStatus.Processed);

            current = String.format("%d : %d | %d | %d", total, pending, queued, processed);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return current;
    }

    private String countForEntity(String entityName) {
        String current = "?";
        try {
            String className = DATA_PREFIX + entityName;
            // The unchecked cast is needed because Class.forName returns Class<?> while
            // Select.from needs a Model subclass.
            Class<? extends Model> entityClass = (Class<? extends Model>) Class.forName(className);
            int total = getCountFor(entityClass);

            current = String.format("%d", total);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return current;
    }

    private int getCountFor(Class<? extends Model> entityClass) {
        // Counts every row of the table mapped to the class.
        return new Select().from(entityClass).count();
    }

    private int getCountFor(Class<? extends Model> entityClass, TransactionStatus status) {
        // The stored column is compared with the enum's name() string.
        return new Select().from(entityClass)
                .where("TransactionStatus = ?", status.name())
                .count();
    }

    private String countForImage(String imagePath) {
        File folder = Utility.Storage.getFile(imagePath);
        int fileCount = getFileCountAt(folder);

        return String.format("%d", fileCount);
    }

    // Counts files recursively, skipping "processed" and "temp" subfolders
    private static int getFileCountAt(File folder) {
        int count = 0;
        File[] files = folder.listFiles();

        // listFiles returns null for a missing path or a non-directory, so such a folder counts as
        // 0.
        if (files == null) return 0;

        for (File file : files) {
            if (file.isDirectory()) {
                // The skip applies at every depth of the recursion, not only directly under the
                // starting folder.
                if (!file.getName().equals("processed") && !file.getName().equals("temp"))
                    count += getFileCountAt(file);
            } else
                count++;
        }
        return count;
    }

    private void deleteModel(Class<? extends Model> entityClass) {
        // Removes every row of the class's table, with no filter.
        new Delete().from(entityClass).execute();
    }

    private void deleteModel(String entityName, String packageName) {
        String className = packageName + entityName;

        // An unknown class name is only logged; nothing is deleted and the dialog flow carries on.
        try {
            Class<? extends Model> entityClass = (Class<? extends Model>) Class.forName(className);

            deleteModel(entityClass);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls deleteModel once for each child name of the group, each one resolved under the given
     * package prefix.
     */
    private void deleteModelsFor(String entityGroup, String packageName) {
        List<String> children = entitiesCollections.get(entityGroup);
        for (String child : children) {
            deleteModel(child, packageName);
        }
    }

    private void deleteImagesFor(String group) {
        // Empties each folder path of the group in list order, including the nested processed and
        // temp paths.
        List<String> children = entitiesCollections.get(group);
        for (String child : children) {
            deleteImage(child);
        }
    }

    private void deleteImage(String childPath) {
        File directory = Utility.Storage.getFile(childPath);
        Utility.Storage.deleteDirectory(directory, false);
    }

    /**
     * Wipes every image folder but keeps the contractor signature. The file is moved to the
     * storage root under its own name before the wipe, then moved back afterwards.
     */
    public void deleteAllImages() {
        // Move the contractor signature aside so it survives the wipe, then put it back
        String contractorIDFile = Utility.Storage.getContractorSignatureImageFilePath();
        File oldFile = new File(contractorIDFile);
        File newFile = Utility.Storage.getFile(oldFile.getName());
        oldFile.renameTo(newFile);
        for (String imagePath : entitiesCollections.get(IMAGES)) {
            File directory = Utility.Storage.getFile(imagePath);
            Utility.Storage.deleteDirectory(directory, false);
        }
        // Recreates the folder tree so the signature's original folder exists again before the
        // file is moved back into it.
        Utility.Storage.createDirectories();
        File fileToRename = new File(contractorIDFile);
        File originalFile = Utility.Storage.getFile(fileToRename.getName());
        originalFile.renameTo(fileToRename);
    }
}
