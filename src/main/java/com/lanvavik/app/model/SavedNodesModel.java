package com.lanvavik.app.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.util.Log;

import com.google.gson.Gson;
import com.lanvavik.app.utility.KeyStoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton. CRUD for saved nodes
 */
public class SavedNodesModel {
    private static String TAG = SavedNodesModel.class.getName();

    //object members
    private static SavedNodesModel instance = null;

    /**
     * Kept from the first getInstance call and used by every background thread to fetch the
     * encryption key.
     */
    private static Context context;
    private static NodesDbHelper nodesDbHelper;

    /**
     * Maps a city id to whether its nodes are in the table. It is static, so it lives for the
     * whole process. saveCityNodes and deleteCity write it before their background work runs, and
     * isAlreadyStored reads it before querying.
     */
    private static HashMap<String,Boolean> mapDbCache = new HashMap<>();

    // statements executed by the last save
    private ArrayList<String> insertedStatements = new ArrayList<>();

    /**
     * True from the start of a save until its transaction has been committed or the save has
     * failed. While it is set, isAlreadyStored answers from mapDbCache alone and never opens the
     * database.
     */
    private AtomicBoolean dbIsBusy;

    /**
     * Static inner class for db table
     */
    private static class NodesEntry implements BaseColumns {
        private static final String TABLE_NAME = "nodes";
        private static final String COLUMN_NAME_LAT = "lat";
        private static final String COLUMN_NAME_LNG = "lng";
        /**
         * The sine and cosine of lat and lng, in radians, are stored at insert time so the
         * distance expression built by buildDistanceQuery needs only multiplication and addition
         * in SQL.
         */
        private static final String COLUMN_NAME_SIN_LAT = "sin_lat";
        private static final String COLUMN_NAME_SIN_LNG = "sin_lng";
        private static final String COLUMN_NAME_COS_LAT = "cos_lat";
        private static final String COLUMN_NAME_COS_LNG = "cos_lng";
        private static final String COLUMN_NAME_ID_CITY = "id_city";
        private static final String COLUMN_NAME_JSON = "json";
    }

    /**
     * Inner class for db helper class
     */
    private static class NodesDbHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "Nodes.db";
        /**
         * Any change of this number drops and recreates the table (see onUpgrade and onDowngrade),
         * so all stored nodes are lost.
         */
        private static final int DATABASE_VERSION = 4;

        private NodesDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i(TAG, "SavesNodesModel.onCreate");
            db.execSQL(SQL_CREATE_NODES);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(TAG, "SavesNodesModel.onUpgrade");
            // No migration: the old table and its rows are discarded before the table is
            // recreated.
            db.execSQL(SQL_DELETE_NODES);
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(TAG, "SavesNodesModel.onDowngrade");
            // Overridden because SQLiteOpenHelper's default onDowngrade throws. A lower version is
            // handled like an upgrade, by dropping the table.
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Private constructor. Singleton.
     * @param ctx the Application context
     */
    private SavedNodesModel(Context ctx) {
        SavedNodesModel.context = ctx;
        nodesDbHelper = new NodesDbHelper(context);
        dbIsBusy = new AtomicBoolean(false);
    }

    /**
     * Only the context passed on the first call is kept. Later calls return the same instance and
     * ignore ctx.
     */
    public static SavedNodesModel getInstance(Context ctx) {
        // init models
        if (instance == null) {
            instance = new SavedNodesModel(ctx);
        }
        return instance;
    }

    /**
     * Retrieve all the saved nodes
     * @param handler handler callback
     */
    public void retrieveAllNodes(final Handler handler) {
        // Runs off the calling thread, and the result reaches the handler as a NodeList in
        // Message.obj. Rows whose JSON cannot be parsed are logged and skipped, so the list may be
        // shorter than the table, or empty.
        new Thread() {
            @Override
            public void run() {
                // Gets the data repository in read mode
                SQLiteDatabase db = nodesDbHelper.getReadableDatabase();
                // build the query
                String query = "SELECT " + NodesEntry._ID + ", "
                        + NodesEntry.COLUMN_NAME_LAT + ", "
                        + NodesEntry.COLUMN_NAME_LNG + ", "
                        + NodesEntry.COLUMN_NAME_JSON + " FROM " + NodesEntry.TABLE_NAME;
                try (Cursor cursor = db.rawQuery(query, null)) {
                    // initialize node list
                    NodeList nodesList = new NodeList();
                    // loop on all the results
                    String encSecret = KeyStoreUtils.getSecretKey(context);
                    while(cursor.moveToNext()) {
                        // get the json back from the db
                        String encNodeJson = cursor.getString(
                                cursor.getColumnIndex(NodesEntry.COLUMN_NAME_JSON)
                        );
                        String nodeJson = KeyStoreUtils.decodeString(encNodeJson, encSecret);
                        // instantiate the node with Gson
                        try {
                            Node newNode = new Gson().fromJson(nodeJson, Node.class);
                            // add it to the node list
                            nodesList.getNodeList().add(newNode);
                        } catch (Exception e) {
                            Log.e("NODES", e.toString());
                        }
                    }

                    // build msg and send it back to the handler
                    Message returnMessage = new Message();
                    returnMessage.obj = nodesList;
                    handler.sendMessage(returnMessage);
                }
            }
        }.start();
    }

    /**
     * radKm must parse as an integer. Otherwise parseInt throws inside the per-row try, every row
     * is skipped and an empty list is sent. At most 50 rows, nearest first, are examined, and the
     * result goes to the handler in Message.obj.
     */
    public void getNodesAroundMe(String radKm, double myLat, double myLng, final Handler handler) {
        final Double RADIUS_INC_KM = 25d; // cerchia di 25km entro la quale cercare potenziali nodi

        new Thread() {
            @Override
            public void run() {
                try {
                    NodeList nodesList = new NodeList();

                    // Gets the data repository in read mode
                    SQLiteDatabase db = nodesDbHelper.getReadableDatabase();

                    // build the query
                    String query = "SELECT " + NodesEntry.COLUMN_NAME_JSON + ", " + buildDistanceQuery(myLat, myLng)
                            + " AS distance FROM " + NodesEntry.TABLE_NAME + "  ORDER BY distance DESC LIMIT 0 , 50";
                    // The distance column is the cosine of the angle between the node and the
                    // given point: 1 at the same place, smaller further away. Sorting it DESC
                    // therefore puts the nearest nodes first, and LIMIT 0, 50 caps the rows read.
                    Log.i("TAG", "SQL: " + query);
                    try (Cursor cursor = db.rawQuery(query, null)) {
                        Log.i("TAG", "cursor.getColumnCount(): " + cursor.getColumnCount());
                        String encSecret = KeyStoreUtils.getSecretKey(context);
                        while (cursor.moveToNext()) {
                            // The distance column is only parsed for logging. The range check
                            // below uses getDistanceTo on the decoded node.
                            Double distanceOnlyDebug = Double.parseDouble(cursor.getString(cursor.getColumnIndex("distance")));
                            Log.i("TAG", "distanceOnlyDebug: " + distanceOnlyDebug);
                            // get the json back from the db
                            String encNodeJson = cursor.getString(
                                    cursor.getColumnIndex(NodesEntry.COLUMN_NAME_JSON)
                            );
                            String nodeJson = KeyStoreUtils.decodeString(encNodeJson, encSecret);
                            // instantiate the node with Gson
                            try {
                                Node newNode = new Gson().fromJson(nodeJson, Node.class);
                                // This is compared below against (radKm + 25) * 1000, truncated to
                                // an int first. For radKm "10" the limit is (10 + 25) * 1000 =
                                // 35000.
                                Integer distanceBetweenMeAndNode = newNode.getDistanceTo(myLat, myLng);
                                // add it to the node list; rows come nearest first, so stop at the first one out of range
                                if (distanceBetweenMeAndNode.intValue() <= ((Integer.parseInt(radKm) + RADIUS_INC_KM.intValue()) * 1000)) {
                                    nodesList.getNodeList().add(newNode);
                                } else {
                                    // Stopping here is valid only because the rows are sorted
                                    // nearest first. A row that fails to parse is skipped rather
                                    // than ending the loop.
                                    break;
                                }
                            } catch (Exception e) {
                                Log.e("NODES", e.toString());
                            }
                        }

                        // build msg and send it back to the handler
                        Message returnMessage = new Message();
                        returnMessage.obj = nodesList;
                        handler.sendMessage(returnMessage);
                    } // end cursor
                } catch (Exception e) {
                    // Failures opening or querying the database end here, and then no message is
                    // sent to the handler.
                    Log.e("TAG", e.toString(), e);
                }
            } // end run
        }.start();
    }

    /**
     * Turns the cosine value from buildDistanceQuery back into kilometres on a sphere of radius
     * 6371 km. Example: 0.99 gives acos(0.99) ≈ 0.1415 rad, about 901.7 km, and 1 gives 0.
     * Math.acos returns NaN for input outside [-1, 1].
     */
    private double convertPartialDistanceToKm(double distance) {
        final double earth_r = 6371;
        double distInKm = Math.acos(distance) * earth_r;
        return distInKm;
    }


    /**
     * Returns an SQL expression, not a full query: cos(lat)*cos_lat*(cos_lng*cos(lng) +
     * sin_lng*sin(lng)) + sin(lat)*sin_lat. This equals the cosine of the central angle between
     * the given point and each row. Example: lat 0, lng 0 yields
     * (1.0*cos_lat*(cos_lng*1.0+sin_lng*0.0)+0.0*sin_lat), and a row at lat 0, lng 0 scores 1.0.
     * The constants are written into the SQL text in Double's string form.
     */
    private static String buildDistanceQuery(double latDegrees, double lngDegrees){
        final double cosLatDegrees = java.lang.Math.cos(deg2rad(latDegrees));
        final double sinLatDegrees = java.lang.Math.sin(deg2rad(latDegrees));
        final double cosLngDegrees = Math.cos(deg2rad(lngDegrees));
        final double sinLngDegrees = Math.sin(deg2rad(lngDegrees));
        String ret = "(" + cosLatDegrees + "*" + NodesEntry.COLUMN_NAME_COS_LAT + "*" + "(" +
                NodesEntry.COLUMN_NAME_COS_LNG + "*" + cosLngDegrees + "+" + NodesEntry.COLUMN_NAME_SIN_LNG + "*" + sinLngDegrees +
                ")"+ "+" + sinLatDegrees + "*" + NodesEntry.COLUMN_NAME_SIN_LAT +
                ")";
        return ret;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    private static void storeDbCache(String key, Boolean value) {
        try {
            mapDbCache.put(key, value);
        } catch (Exception e) {
            Log.e(TAG, "ERROR in storeDbCache=" + e.toString());
        }
    }

    /**
     * Returns false for a city with no entry, so callers cannot tell "unknown" from "not stored".
     */
    private static Boolean retrieveDbCache(String key) {
        Boolean value = false;
        try {
            Boolean tmpValue = mapDbCache.get(key);
            if (tmpValue != null) {
                value = tmpValue;
            }
            Log.d(TAG, "retrieveDbCache:key/value=" + key + "/" + value);
        } catch (Exception e) {
            Log.e(TAG, "ERROR in retrieveDbCache=" + e.toString());
        }
        return value;
    }

    private static void clearDbCache(String key) {
        try {
            mapDbCache.remove(key);
        } catch (Exception e) {
            Log.e(TAG, "ERROR in clearDbCache=" + e.toString());
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * Check if a given city has its nodes already stored in the device storage
     * @param idCity the id of the city of which is to be checked if it has its nodes stored in db
     * @return true if it is stored, false if it's not stored yet
     */
    public boolean isAlreadyStored(String idCity) {
        // Never throws: any error is logged and the answer is false. A result read from the
        // database is cached, so later answers for that city come from mapDbCache until
        // saveCityNodes or deleteCity overwrite it.
        Log.d(TAG, "isAlreadyStored CALLED, idCity=" + idCity);
        boolean isAlreadyStored = false;
        try {
            // While a save is running the database is not queried, and a city absent from the
            // cache is reported as not stored.
            if (dbIsBusy.get()) {
                return retrieveDbCache(idCity);
            } else {
                Boolean value = mapDbCache.get(idCity);
                if (value != null) {
                    return value;
                } else {
                    // Gets the data repository in read mode
                    SQLiteDatabase db = nodesDbHelper.getReadableDatabase();

                    // Issue SQL statement.
                    String sqlStr = "SELECT count(*) as numNodesStored FROM " + NodesEntry.TABLE_NAME +
                            " where " + NodesEntry.COLUMN_NAME_ID_CITY + " = ?;";

                    int numNodesStored = 0;
                    // Query
                    Cursor cursor = db.rawQuery(sqlStr, new String[]{String.valueOf(idCity)});
                    try {
                        // A count(*) without GROUP BY returns exactly one row. These checks only
                        // guard the read.
                        if (cursor != null && cursor.moveToFirst()) {
                            numNodesStored = cursor.getInt(0); // numNodesStored is the count at first column
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    isAlreadyStored = numNodesStored > 0;
                    storeDbCache(idCity, isAlreadyStored);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "ERROR in isAlreadyStored=" + e.toString());
        }
        return isAlreadyStored;
    }

    /**
     * Save all the nodes, given their json objects, without transforming them in Node java objects
     * @param jsonArrayResults the json array, as returned by API (with primaryKeys included)
     */
    public void saveCityNodes(final String idCity, final JSONArray jsonArrayResults) {
        Log.d(TAG, "SAVE CITY NODES CALLED, idCity=" + idCity);
        // Marked as stored before the thread starts, so isAlreadyStored returns true at once, even
        // while the rows are still being written; a failed save marks it as not stored again.
        storeDbCache(idCity, true);
        // Cleared only after the commit below.
        dbIsBusy.set(true);
        new Thread() {
            @Override
            public void run() {
                try {
                    // get the encryption key
                    String encSecret = KeyStoreUtils.getSecretKey(context);

                    // Gets the data repository in write mode
                    SQLiteDatabase db = nodesDbHelper.getWritableDatabase();

                    // Begin a transaction
                    db.beginTransaction();

                    // clear array
                    insertedStatements.clear();

                    // All inserts share one transaction, so they become visible together at the
                    // commit. saveJsonNode catches its own errors, so a malformed node is left out
                    // without rolling back the others.
                    int numNodes = jsonArrayResults.length();
                    Log.d(TAG, "Num nodes to save=" + numNodes);
                    for (int i = 0; i < numNodes; i++) {
                        JSONObject jsonObject = jsonArrayResults.getJSONObject(i);
                        saveJsonNode(db, jsonObject, idCity, encSecret);
                    }

                    // Mark the transaction as successful so it will be committed
                    db.setTransactionSuccessful();
                    // End the transaction
                    db.endTransaction();

                    // insertedStatements holds only the nodes whose insert succeeded, so this
                    // count can be lower than numNodes.
                    Log.d(TAG, "Num nodes saved=" + insertedStatements.size());

                    dbIsBusy.set(false);
                } catch (Exception e) {
                    Log.e(TAG, "ERROR in saveCityNodes=" + e.toString());
                    // nothing was committed: the city is not stored, and the save is over
                    storeDbCache(idCity, false);
                    dbIsBusy.set(false);
                }
            } // end run
        }.start();
    }

    /**
     * Deletes stored rows strictly inside the bounding box of the given nodes. Because the
     * comparisons are strict, rows exactly on an edge survive. With one node, or nodes sharing a
     * latitude or longitude, the box has no interior and nothing is deleted. Example: nodes at
     * (45.0, 9.0) and (45.2, 9.3) delete rows with 45.0 < lat < 45.2 and 9.0 < lng < 9.3. A null
     * or empty list does nothing, and errors are logged, not thrown.
     */
    private void deleteNodesAreaFromDB(NodeList nodeList){
        if(nodeList != null && nodeList.getNodeList() != null && nodeList.getNodeList().size() > 0) {
            try {
                Double maxLat = nodeList.getNode(0).getLat();
                Double minLat = nodeList.getNode(0).getLat();
                Double maxLng = nodeList.getNode(0).getLng();
                Double minLng = nodeList.getNode(0).getLng();
                for(Node node : nodeList.getNodeList()) {
                    if(node.getLng() < minLng) {
                        minLng = node.getLng();
                    }

                    if(node.getLng() > maxLng) {
                        maxLng = node.getLng();
                    }

                    if(node.getLat() < minLat){
                        minLat = node.getLat();
                    }

                    if(node.getLat() > maxLat){
                        maxLat = node.getLat();
                    }
                }
                Log.i("TAG", "deleteNodesAreaFromDB.maxLat: " + maxLat);
                Log.i("TAG", "deleteNodesAreaFromDB.minLat: " + minLat);
                Log.i("TAG", "deleteNodesAreaFromDB.maxLng: " + maxLng);
                Log.i("TAG", "deleteNodesAreaFromDB.minLng: " + minLng);

                SQLiteDatabase db = nodesDbHelper.getWritableDatabase();
                String sqlDelete = "DELETE FROM " + NodesEntry.TABLE_NAME + " WHERE lat < " + maxLat + " AND lat > " + minLat + " AND lng < " + maxLng + " AND lng > " + minLng;
                // Runs on its own, outside the insert transaction that saveAllNodes opens
                // afterwards.
                db.execSQL(sqlDelete);
            } catch (Exception e) {
                Log.e("TAG", "deleteNodesAreaFromDB.minLng: " + e.toString(), e);
            }
        }
    }


    /**
     * Save all the nodes, given their Node objects
     * @param nodes the NodeList object, as returned by API (with primaryKeys included)
     */
    public void saveAllNodes(final NodeList nodes) {
        // Unlike saveCityNodes, this does not touch mapDbCache. Its rows get no id_city, so they
        // take the column default of 0.
        Log.d(TAG, "SAVE ALL NODES CALLED");
        dbIsBusy.set(true);
        new Thread() {
            @Override
            public void run() {
                // Rows in the area covered by the new nodes are removed before any insert.
                // Afterwards that area holds only nodes from this list, plus rows lying exactly on
                // the box edge.
                try {
                    // remove the nodes already stored in the area covered by the new ones
                    deleteNodesAreaFromDB(nodes);
                    // get the encryption key
                    String encSecret = KeyStoreUtils.getSecretKey(context);

                    // Gets the data repository in write mode
                    SQLiteDatabase db = nodesDbHelper.getWritableDatabase();

                    // Begin a transaction
                    db.beginTransaction();

                    // clear array
                    insertedStatements.clear();

                    List<Node> nodeList = nodes.getNodeList();
                    int numNodes = nodeList.size();
                    Log.d(TAG, "Num nodes to save=" + numNodes);
                    for (int i = 0; i < numNodes; i++) {
                        Node curNode = nodeList.get(i);

                        saveNode(db, curNode, encSecret);
                    }

                    // Mark the transaction as successful so it will be committed
                    db.setTransactionSuccessful();
                    // End the transaction
                    db.endTransaction();

                    Log.d(TAG, "Num nodes saved=" + insertedStatements.size());

                    dbIsBusy.set(false);
                } catch (Exception e) {
                    Log.e(TAG, "ERROR in saveAllNodes=" + e.toString());
                }
            } // end run
        }.start();
    }

    /**
     * Save a single node to the app storage
     * This method puts the node a insert statement into the array for bulk db population
     * @param db  the db in which the insertion takes place
     * @param jsonObject the json object representing the node. This minimizes the number of
     *                   conversion json-Node-json used by the other saveNode method
     * @param encSecret  the secret used to encrypt the data
     */
    private void saveJsonNode(SQLiteDatabase db, JSONObject jsonObject, String idCity, String encSecret) {
        // jsonObject must have numeric lat and lng and an integer idNode; if any is missing, the
        // node is logged and skipped. idNode becomes _ID, so INSERT OR REPLACE overwrites an
        // existing row for the same node. The whole object, encrypted, goes into the json column,
        // which is what the read methods decode.
        try {
            // retrieve data from json object
            Double lat = jsonObject.getDouble(NodesEntry.COLUMN_NAME_LAT);
            Double lng = jsonObject.getDouble(NodesEntry.COLUMN_NAME_LNG);
            Integer idNode = jsonObject.getInt("idNode");

            // generate the json representation of the node
            String encJsonString = "";
            try {
                String tmpJsonString = jsonObject.toString();
                encJsonString = KeyStoreUtils.encodeString(tmpJsonString, encSecret);
            } catch (Exception e) {
                Log.e(TAG, "ERROR in saveJsonNode=" + e.toString());
            }

            // Coordinates and their sines and cosines are written into the SQL as literals. Only
            // id_city is bound as a parameter.
            String insertString = "INSERT OR REPLACE INTO " + NodesEntry.TABLE_NAME + " (" +
                    NodesEntry._ID + ", " +
                    NodesEntry.COLUMN_NAME_LAT + ", " +
                    NodesEntry.COLUMN_NAME_LNG + ", " +
                    NodesEntry.COLUMN_NAME_COS_LAT + ", " +
                    NodesEntry.COLUMN_NAME_SIN_LAT + ", " +
                    NodesEntry.COLUMN_NAME_COS_LNG + ", " +
                    NodesEntry.COLUMN_NAME_SIN_LNG + ", " +
                    NodesEntry.COLUMN_NAME_ID_CITY + ", " +
                    NodesEntry.COLUMN_NAME_JSON +
                    ") VALUES (" +
                    Integer.toString(idNode) + ", " +
                    Double.toString(lat) + ", " +
                    Double.toString(lng) + ", " +
                    Double.toString(Math.cos(deg2rad(lat))) + ", " +
                    Double.toString(Math.sin(deg2rad(lat))) + ", " +
                    Double.toString(Math.cos(deg2rad(lng))) + ", " +
                    Double.toString(Math.sin(deg2rad(lng))) + ", " +
                    "?, " +
                    "'" + encJsonString + "'" + ")";

            // saves the node to the db
            db.execSQL(insertString, new Object[]{idCity});
            // Recorded only after execSQL succeeds.
            insertedStatements.add(insertString);
        } catch (Exception e) {
            Log.e(TAG, "saveJsonNode", e);
        }
    }

    /**
     * Save a single node to the app storage
     * This method puts the node a insert statement into the array for bulk db population
     * @param db  the db in which the insertion takes place
     * @param node the Node object to be saved
     * @param encSecret  the secret used to encrypt the data
     */
    private void saveNode(SQLiteDatabase db, Node node, String encSecret) {
        try {
            // Same row layout as saveJsonNode but without id_city. The json column comes from
            // node.getEncJsonString.
            String insertString = "INSERT OR REPLACE INTO " + NodesEntry.TABLE_NAME + " (" +
                    NodesEntry._ID + ", " +
                    NodesEntry.COLUMN_NAME_LAT + ", " +
                    NodesEntry.COLUMN_NAME_LNG + ", " +
                    NodesEntry.COLUMN_NAME_COS_LAT + ", " +
                    NodesEntry.COLUMN_NAME_SIN_LAT + ", " +
                    NodesEntry.COLUMN_NAME_COS_LNG + ", " +
                    NodesEntry.COLUMN_NAME_SIN_LNG + ", " +
                    NodesEntry.COLUMN_NAME_JSON +
                    ") VALUES (" +
                    Integer.toString(node.getIdNode()) + ", " +
                    Double.toString(node.getLat()) + ", " +
                    Double.toString(node.getLng()) + ", " +
                    Double.toString(Math.cos(deg2rad(node.getLat()))) + ", " +
                    Double.toString(Math.sin(deg2rad(node.getLat()))) + ", " +
                    Double.toString(Math.cos(deg2rad(node.getLng()))) + ", " +
                    Double.toString(Math.sin(deg2rad(node.getLng()))) + ", " +
                    "'" + node.getEncJsonString(context, encSecret) + "'" + ")";
            db.execSQL(insertString);
            insertedStatements.add(insertString);
        } catch (Exception e) {
            Log.e(TAG, "saveNode", e);
        }
    }

    /**
     * Delete all the nodes belonging to a city
     * @param idCity the id of the city, to which the nodes belong to
     */
    public void deleteCity(final String idCity) {
        Log.d(TAG, "DELETE CITY CALLED");
        // Marked as not stored before the delete runs, so isAlreadyStored reports false
        // immediately.
        storeDbCache(idCity, false);
        new Thread() {
            @Override
            public void run() {
                try {
                    // Gets the data repository in write mode
                    SQLiteDatabase db = nodesDbHelper.getWritableDatabase();
                    String table = NodesEntry.TABLE_NAME;
                    String deleteString = "DELETE FROM " + table + " WHERE " + NodesEntry.COLUMN_NAME_ID_CITY
                            + " = ?";
                    db.execSQL(deleteString, new Object[]{idCity});
                } catch (Exception e) {
                    Log.e(TAG, "deleteCity", e);
                }
            } // end run
        }.start();
    }

    /**
     * Delete node given its id
     * @param idNode the id of the node that is to be deleted
     */
    public void deleteNode(int idNode) {
        // Runs synchronously on the caller's thread, unlike the other write methods. Errors are
        // logged, not thrown.
        try {
            // Gets the data repository in write mode
            SQLiteDatabase db = nodesDbHelper.getWritableDatabase();
            String table = NodesEntry.TABLE_NAME;
            String deleteString = "DELETE FROM " + table + " WHERE " +
                    NodesEntry._ID + " = " + Integer.toString(idNode);
            db.execSQL(deleteString);
        } catch (Exception e) {
            Log.e(TAG, "deleteNode", e);
        }
    }

    /**
     * Convert degrees to radians
     *
     * @param deg the degrees representation
     */
    public static double deg2rad(double deg) {
        // Example: 180 gives π, and 90 gives about 1.5708.
        return (deg * Math.PI / 180.0);
    }



    /**
     * _ID is INTEGER PRIMARY KEY, so it is the rowid and holds the node id. INSERT OR REPLACE uses
     * it to replace a node already stored. id_city defaults to 0 for rows written by saveAllNodes.
     */
    private static final String SQL_CREATE_NODES =
            "CREATE TABLE " + NodesEntry.TABLE_NAME + " (" +
                    NodesEntry._ID + " INTEGER PRIMARY KEY," +
                    NodesEntry.COLUMN_NAME_LAT + " REAL," +
                    NodesEntry.COLUMN_NAME_LNG + " REAL," +
                    NodesEntry.COLUMN_NAME_SIN_LAT + " REAL," +
                    NodesEntry.COLUMN_NAME_SIN_LNG + " REAL," +
                    NodesEntry.COLUMN_NAME_COS_LAT + " REAL," +
                    NodesEntry.COLUMN_NAME_COS_LNG + " REAL," +
                    NodesEntry.COLUMN_NAME_ID_CITY + " INTEGER DEFAULT 0," +
                    NodesEntry.COLUMN_NAME_JSON + " TEXT)";

    /**
     * Used by onUpgrade. IF EXISTS keeps the statement from failing when the table is absent.
     */
    private static final String SQL_DELETE_NODES =
            "DROP TABLE IF EXISTS " + NodesEntry.TABLE_NAME;
}
