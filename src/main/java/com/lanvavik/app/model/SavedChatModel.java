/*
 * Stores chat messages in a local SQLite table and reads them back for the chat screens. A single
 * instance from getInstance owns the open helper, and the queries build SQL around the current
 * User's id and turn each row into a Chat object. insertChat stores a message and refreshes the
 * chat UI and badge, and setServerACK marks sent rows as acknowledged. sendNotSendChatsLastHour
 * resends this user's unacknowledged messages from the last hour. Queries that need a user return
 * null or 0 when User.isCurrentUser() is false.
 */
package com.lanvavik.app.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanvavik.app.activity.AppHomeActivity;
import com.lanvavik.app.activity.chat.ChatActivity;
import com.lanvavik.app.fragment.SettingsFragment;
import com.lanvavik.app.handler.ServerApi;
import com.lanvavik.app.utility.NetworkUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SavedChatModel {

	/**
	 * Context from the first getInstance call, which insertChat passes to ServerApi.deleteMsg.
	 */
	private static Context context;
	private AtomicBoolean dbIsBusy;
	private static ChatDbHelper chatDbHelper;
	private static SavedChatModel instance = null;
	/**
	 * At version 4, an upgrade or a downgrade drops and recreates the table, so any version change
	 * in either direction discards every stored message.
	 */
	private static class ChatDbHelper extends SQLiteOpenHelper {

		// If you change the database schema, you must increment the database version.
		private static final int DATABASE_VERSION = 4;
		private static final String DATABASE_NAME = "Chat.db";

		private ChatDbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(TAG, "SavesChatModel.onCreate");
			db.execSQL(SQL_CREATE_CHAT);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i(TAG, "SavesChatModel.onUpgrade");
			db.execSQL(SQL_DELETE_Chat);
			onCreate(db);
		}
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i(TAG, "SavesChatModel.onDowngrade");
			onUpgrade(db, oldVersion, newVersion);
		}
	}
	/**
	 * id is UNIQUE, so inserting a second row with the same non-null id fails. is_read and
	 * server_ack hold 0 or 1. origin_timestamp is in epoch milliseconds, because the resend code
	 * compares it with Date().getTime().
	 */
	private static final String SQL_CREATE_CHAT =
			"CREATE TABLE " + ChatEntry.TABLE_NAME + " (" +
					ChatEntry.COLUMN_ID + " VARCHAR(36) UNIQUE," +
					ChatEntry.COLUMN_USER_ORIGIN + " VARCHAR(7)," +
					ChatEntry.COLUMN_USER_DEST + " VARCHAR(7)," +
					ChatEntry.COLUMN_MSG + " VARCHAR(512)," +
					ChatEntry.ORIGIN_TIMESTAMP + " INTEGER," +
					ChatEntry.COLUMN_READ + " INTEGER," +
					ChatEntry.SERVER_ACK + " INTEGER" +
					")";
	private static final String SQL_DELETE_Chat =
			"DROP TABLE IF EXISTS " + ChatEntry.TABLE_NAME;
	private static class ChatEntry implements BaseColumns {
		private static final String TABLE_NAME = "chat";
		private static final String COLUMN_ID = "id";
		private static final String COLUMN_USER_ORIGIN = "user_origin";
		private static final String COLUMN_USER_DEST = "user_dest";
		private static final String COLUMN_MSG = "msg";
		private static final String ORIGIN_TIMESTAMP = "origin_timestamp";
		private static final String COLUMN_READ = "is_read";
		private static final String SERVER_ACK = "server_ack";
	}

	private static String TAG = "com.lanvavik.app.model.SavedChatModel";

	/**
	 * Wall-clock milliseconds of the last resend batch. It is static, shared by all callers, and
	 * null until the first batch runs.
	 */
	public static Long lastChatsCall;

	private SavedChatModel(Context context){
		this.context = context;
		chatDbHelper = new ChatDbHelper(context);
		this.dbIsBusy = new AtomicBoolean(false);
	}

	/**
	 * Only the first context is kept. Later calls return the same instance whatever context they
	 * pass.
	 */
	public static SavedChatModel getInstance(Context context){
		if(instance == null){
			instance = new SavedChatModel(context);
		}
		return instance;
	}
	/**
	 * Returns early when offline or when no user is logged in. It selects rows sent by this user
	 * with server_ack=0, then runs a batch only if rows exist and the throttle window has passed.
	 * Within a batch, only messages younger than one hour (3,600,000 ms) are resent. Older
	 * unacknowledged rows stay in the table and are skipped on every later call.
	 */
	public void sendNotSendChatsLastHour(Context context){
		Boolean hasInternetConnection = NetworkUtils.isConnectedToNetwork(context);
		if(!hasInternetConnection)
			return;

		User user = User.getInstance(context);
		Log.i("TAG", "getNotSendChatsLastHour");
		if(user.isCurrentUser()){
			Log.i("TAG", "getNotSendChatsLastHour 1");
			String userId = user.getUserId().toString();
			SQLiteDatabase db = chatDbHelper.getReadableDatabase();
			String sql = "SELECT " + ChatEntry.COLUMN_MSG + ", " + ChatEntry.ORIGIN_TIMESTAMP + ", " + ChatEntry.COLUMN_USER_ORIGIN + ", " + ChatEntry.COLUMN_USER_DEST + ", " + ChatEntry.SERVER_ACK
					+ " FROM " + ChatEntry.TABLE_NAME + " WHERE (" + ChatEntry.COLUMN_USER_ORIGIN+ "="+userId + " AND " + ChatEntry.SERVER_ACK + "=0" + ");";

			try(Cursor cursor = db.rawQuery(sql, null)) {
				// Throttle example: with lastChatsCall at 100000 and now at 115000, the gap is
				// 15000, which is not more than 20000, so nothing is sent. At 121000 the batch
				// runs.
				Long now = new Date().getTime();
				Integer seconds = 20;
				// resend at most once every 20 seconds
				if(cursor.getCount()>0 && (lastChatsCall == null || now - lastChatsCall > seconds * 1000)) {
					// The stamp is set before any message goes out, so a batch whose sends fail
					// still blocks the next try for 20 s.
					lastChatsCall = now;
					Log.i("TAG", "getNotSendChatsLastHour cursor.getCount() " +cursor.getCount() );
					while (cursor.moveToNext()) {
						Chat compactChat = new Chat();
						compactChat.setUser_dest(cursor.getString(cursor.getColumnIndex(ChatEntry.COLUMN_USER_DEST)));
						compactChat.setUser_origin(cursor.getString(cursor.getColumnIndex(ChatEntry.COLUMN_USER_ORIGIN)));
						compactChat.setOrigin_timestap(cursor.getLong(cursor.getColumnIndex(ChatEntry.ORIGIN_TIMESTAMP)));
						compactChat.setMsg(cursor.getString(cursor.getColumnIndex(ChatEntry.COLUMN_MSG)));
						compactChat.setServer_ack(cursor.getInt(cursor.getColumnIndex(ChatEntry.SERVER_ACK)));
						if(new Date().getTime() - compactChat.getOrigin_timestap() < 60*60*1000)
							ServerApi.sendMsg(compactChat, context, true);
					}
					Log.i("TAG", "getNotSendChatsLastHour" + sql);
				}
			} catch (Exception e) {
				Log.e("TAG", "getNotSendChatsLastHour ", e);
			}
		}

	}
	/**
	 * Returns messages in both directions between the current user and id, oldest first. The other
	 * id is bound as a parameter, and the own id is written into the SQL. is_read is not selected.
	 * A query error is logged, and the conversation is returned holding whatever rows were read
	 * before the error. With no current user the result is null.
	 */
	public Conversation getConversationWithUser(Context context, String id){
		User user = User.getInstance(context);
		Log.i("TAG", "getConversationWithUser");
		if(user.isCurrentUser()){
			Log.i("TAG", "getConversationWithUser 1");
			Conversation conversation = new Conversation();
			String myId = user.getUserId().toString();
			SQLiteDatabase db = chatDbHelper.getReadableDatabase();
			String sql = "SELECT " + ChatEntry.COLUMN_MSG + ", " + ChatEntry.ORIGIN_TIMESTAMP + ", " + ChatEntry.COLUMN_USER_ORIGIN + ", " + ChatEntry.COLUMN_USER_DEST + ", " + ChatEntry.SERVER_ACK
					+ " FROM " + ChatEntry.TABLE_NAME + " WHERE (" + ChatEntry.COLUMN_USER_DEST+ "="+myId+" AND " + ChatEntry.COLUMN_USER_ORIGIN+ "=?"
					+ ") OR (" + ChatEntry.COLUMN_USER_DEST+ "=? AND " + ChatEntry.COLUMN_USER_ORIGIN+ "="+myId
					+ ") ORDER BY " + ChatEntry.ORIGIN_TIMESTAMP;
			try(Cursor cursor = db.rawQuery(sql, new String[]{id, id})) {
				Log.i("TAG", "getConversationWithUser cursor.getCount() " +cursor.getCount() );
				while(cursor.moveToNext()){
					Chat compactChat = new Chat();
					compactChat.setUser_dest(cursor.getString(cursor.getColumnIndex(ChatEntry.COLUMN_USER_DEST)));
					compactChat.setUser_origin(cursor.getString(cursor.getColumnIndex(ChatEntry.COLUMN_USER_ORIGIN)));
					compactChat.setOrigin_timestap(cursor.getLong(cursor.getColumnIndex(ChatEntry.ORIGIN_TIMESTAMP)));
					compactChat.setMsg(cursor.getString(cursor.getColumnIndex(ChatEntry.COLUMN_MSG)));
					compactChat.setServer_ack(cursor.getInt(cursor.getColumnIndex(ChatEntry.SERVER_ACK)));
					conversation.addChat(compactChat);
				}
				Log.i("TAG", "getConversationWithUser" + sql);
				Log.i("TAG", "getConversationWithUser OK "+conversation.size() );
			} catch (Exception e) {
				Log.e("TAG", "getConversationWithUser ", e);
			}
			return conversation;
		}else
			return null;
	}

	/**
	 * Removes every message sent to or from id. Errors are only logged.
	 */
	public void deleteUser(String id) {
		try {
			SQLiteDatabase db = chatDbHelper.getReadableDatabase();
			db.execSQL("DELETE FROM " + ChatEntry.TABLE_NAME + " WHERE " + ChatEntry.COLUMN_USER_ORIGIN + "=? OR " + ChatEntry.COLUMN_USER_DEST + "=?", new Object[]{id, id});
		} catch (Exception e) {
			Log.e(TAG, "deleteCity", e);
		}
	}
	/**
	 * Removes all rows, because "WHERE 1" is true for every row.
	 */
	public void deleteDebug() {
		try {
			SQLiteDatabase db = chatDbHelper.getReadableDatabase();
			db.execSQL("DELETE FROM " + ChatEntry.TABLE_NAME + " WHERE 1");
		} catch (Exception e) {
			Log.e(TAG, "deleteCity", e);
		}
	}
	/**
	 * Logs each row's destination, origin and text, oldest first.
	 */
	public void printDebugTable(){
		Log.i("TAG", "printDebugTable() called");
		SQLiteDatabase db = chatDbHelper.getReadableDatabase();
		try(Cursor cursor = db.rawQuery("SELECT " + ChatEntry.COLUMN_MSG + ", " + ChatEntry.ORIGIN_TIMESTAMP + ", " + ChatEntry.COLUMN_USER_ORIGIN + ", " + ChatEntry.COLUMN_USER_DEST
				+ " FROM " + ChatEntry.TABLE_NAME + " WHERE 1 ORDER BY " + ChatEntry.ORIGIN_TIMESTAMP, null)) {

			while(cursor.moveToNext()){
				Log.i("TAG", "printDebugTable() " + cursor.getString(cursor.getColumnIndex(ChatEntry.COLUMN_USER_DEST)) + " " + cursor.getString(cursor.getColumnIndex(ChatEntry.COLUMN_USER_ORIGIN)) + " " + cursor.getString(cursor.getColumnIndex(ChatEntry.COLUMN_MSG)));
			}
		} catch (Exception e) {
			Log.i("TAG", "printDebugTable(): " + e.toString());
		}
	}
	/**
	 * Marks both directions of the conversation as read, not only the incoming messages, and does
	 * so without checking isCurrentUser. A null user id turns myId into "null", so the own-id
	 * comparisons match no row. The chat badge is updated even if the update failed.
	 */
	public void setReads(String otherUserParam, Context context ) {

		User user = User.getInstance(context);
		String myId = "" + user.getUserId();
		Log.i(TAG, "SavedChatModel.setReads");
		SQLiteDatabase db = chatDbHelper.getReadableDatabase();
		try {
			String sql = "UPDATE " + ChatEntry.TABLE_NAME + " SET " + ChatEntry.COLUMN_READ + " = 1" +
					" WHERE (" + ChatEntry.COLUMN_USER_DEST + "=" + myId + " AND " + ChatEntry.COLUMN_USER_ORIGIN + "=?" +
					") OR (" + ChatEntry.COLUMN_USER_DEST + "=? AND " + ChatEntry.COLUMN_USER_ORIGIN + "=" + myId + ")";
			Log.i(TAG, "SavedChatModel.setReads SQL " + sql);
			db.execSQL(sql, new Object[]{otherUserParam, otherUserParam});
		} catch (Exception e) {
			Log.e(TAG, "SavedChatModel.setReads", e);
		}
		AppHomeActivity.updateChatBadge();
	}
	/**
	 * Counts by stepping through the cursor. Unread rows the user sent are counted as well as
	 * those received. Returns 0 when no user is logged in, and on a query error returns the count
	 * reached so far.
	 */
	public Integer getNotReadCount(Context context) {

		User user = User.getInstance(context);
		if(user.isCurrentUser()){
			String userId = user.getUserId().toString();
			SQLiteDatabase db = chatDbHelper.getReadableDatabase();
			String sql = "SELECT " + ChatEntry.COLUMN_USER_ORIGIN + " FROM " + ChatEntry.TABLE_NAME
					+ " WHERE (" + ChatEntry.COLUMN_USER_DEST+ "="+userId + " OR " + ChatEntry.COLUMN_USER_ORIGIN + "="+userId + ") AND " + ChatEntry.COLUMN_READ+ "=0";
			int counter = 0;
			try(Cursor cursor = db.rawQuery(sql, null)) {
				while(cursor.moveToNext()){
					counter++;
				}
			} catch (Exception e) {
				Log.e("TAG", e.toString(), e);
			}
			return counter;
		}else
			return 0;
	}
	/**
	 * Reads every message involving the current user, newest first, and hands each one to
	 * Conversations.addChat in that order. This query has no catch block, so a SQL error reaches
	 * the caller, while try-with-resources still closes the cursor.
	 */
	public  Conversations getConversations(Context context) {
		User user = User.getInstance(context);
		if(user.isCurrentUser()){
			Conversations conversations = new Conversations();
			String userId = user.getUserId().toString();
			SQLiteDatabase db = chatDbHelper.getReadableDatabase();
			String sql = "SELECT " + ChatEntry.COLUMN_MSG + ", " + ChatEntry.ORIGIN_TIMESTAMP + ", " + ChatEntry.COLUMN_USER_ORIGIN + ", " + ChatEntry.COLUMN_USER_DEST + ", " + ChatEntry.COLUMN_READ + ", " + ChatEntry.SERVER_ACK
					+ " FROM " + ChatEntry.TABLE_NAME + " WHERE " + ChatEntry.COLUMN_USER_DEST+ "="+userId + " OR " + ChatEntry.COLUMN_USER_ORIGIN+ "="+userId + " ORDER BY " + ChatEntry.ORIGIN_TIMESTAMP + " DESC";

			try (Cursor cursor = db.rawQuery(sql, null)) {
				while(cursor.moveToNext()){
					Chat compactChat = new Chat();
					compactChat.setUser_dest(cursor.getString(cursor.getColumnIndex(ChatEntry.COLUMN_USER_DEST)));
					compactChat.setUser_origin(cursor.getString(cursor.getColumnIndex(ChatEntry.COLUMN_USER_ORIGIN)));
					compactChat.setOrigin_timestap(cursor.getLong(cursor.getColumnIndex(ChatEntry.ORIGIN_TIMESTAMP)));
					compactChat.setMsg(cursor.getString(cursor.getColumnIndex(ChatEntry.COLUMN_MSG)));
					compactChat.setIsRead(cursor.getInt(cursor.getColumnIndex(ChatEntry.COLUMN_READ)));
					compactChat.setServer_ack(cursor.getInt(cursor.getColumnIndex(ChatEntry.SERVER_ACK)));
					conversations.addChat(compactChat);
				}
			}
			return conversations;
		}else
			return null;
	}

	/**
	 * Matches on origin timestamp alone, so every message sharing that millisecond is marked
	 * acked. A null originTimestamp becomes "=null" and matches nothing.
	 */
	public void setServerACK(Long originTimestamp ){
		// The existing note holds: matching is by timestamp alone.
		try {
			SQLiteDatabase db = chatDbHelper.getReadableDatabase();
			db.execSQL("UPDATE " + ChatEntry.TABLE_NAME + " SET " + ChatEntry.SERVER_ACK + "=1"
					+ " WHERE " + ChatEntry.ORIGIN_TIMESTAMP + "=" + originTimestamp);
		} catch (Exception e) {
			Log.e(TAG, "setServerACK", e);
		}
	}
	/**
	 * Parameters are bound by position, so the Object[] order must match the column list. When the
	 * chat has an id, the server delete request is sent before the local insert, so it goes out
	 * even if the insert then fails. The from argument is only logged. A duplicate id breaks the
	 * UNIQUE rule: execSQL throws, the error is logged, and the three UI refreshes are skipped.
	 */
	public void insertChat(Chat chat, Integer isRead, String from, Integer serverAck) {
		Log.i(TAG, "SavedChatModel.insertChat from: " + from);
		SQLiteDatabase db = chatDbHelper.getReadableDatabase();
		try {
			String sql = "INSERT INTO "+ChatEntry.TABLE_NAME+
					" (" +
					ChatEntry.COLUMN_ID + "," +
					ChatEntry.COLUMN_USER_ORIGIN + "," +
					ChatEntry.COLUMN_USER_DEST + "," +
					ChatEntry.COLUMN_MSG + "," +
					ChatEntry.COLUMN_READ + "," +
					ChatEntry.SERVER_ACK + "," +
					ChatEntry.ORIGIN_TIMESTAMP +
					") VALUES (?, ?, ?, ?, ?, ?, ?);";
			if(chat.getId() != null){
				List<String> idsToDelete = new ArrayList<>();
				idsToDelete.add(chat.getId());
				ServerApi.deleteMsg(idsToDelete, context);
			}
			Log.i(TAG, "SavedChatModel.insertChat SQL "+sql);
			db.execSQL(sql, new Object[]{chat.getId(), chat.getUser_origin(), chat.getUser_dest(), chat.getMsg(), isRead, serverAck, chat.getOrigin_timestap()});
			// The chat list, settings screen and badge are refreshed only after the row is
			// written, so they read the new message.
			ChatActivity.refreshChatList();
			SettingsFragment.refreshUi();
			AppHomeActivity.updateChatBadge();

		} catch (Exception e) {
			Log.e(TAG, "SavedChatModel.insertChat", e);
		}
	}
}
