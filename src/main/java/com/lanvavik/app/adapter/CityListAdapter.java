/*
 * Shows a searchable list of cities whose rows let the user download a city's node list from a web
 * service, or delete the copy kept by SavedNodesModel. Row clicks go to requestDownloadCity or
 * requestRemoveCity, which look up the CityItem by the row's position in cities. A download is an
 * asynchronous OkHttp call. Its callback fills the shared fields resultCode, dialogMessage, cityId
 * and results off the main thread, then updates the row on the UI thread; cancel() makes arriving
 * responses be dropped. Removal asks for confirmation, then deletes on a new thread while the row
 * shows a loader.
 */
package com.lanvavik.app.adapter;

import okhttp3.Response;
import okhttp3.Request;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.cunoraz.gifview.library.GifView;
import com.lanvavik.app.activity.AppHomeActivity;
import com.lanvavik.app.activity.BaseActivity;
import com.lanvavik.app.handler.VSOkHttpClient;
import com.lanvavik.app.model.CityItem;
import com.lanvavik.app.model.SavedNodesModel;
import com.lanvavik.app.model.User;
import com.lanvavik.app.utility.KeyStoreUtils;
import com.lanvavik.app.utility.NetworkUtils;

import io.fluenzity.app.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityListAdapter extends RecyclerView.Adapter<CityListAdapter.MyViewHolder> {

    private static String TAG = CityListAdapter.class.getName();
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * The list passed in by the caller and shown by the adapter; filter() clears and refills it in
     * place, so the caller's list changes too.
     */
    private List<CityItem> cities;
    /**
     * Snapshot of the cities taken once in the constructor; filter() always rebuilds cities from
     * this copy, never from the shown list.
     */
    private List<CityItem> allCities;

    protected CityListAdapter.OnItemClickListener listener;

    Dialog dialog = null;                                                                           //common dialog to show message in order to receive answer from user

    /**
     * Set only by cancel(), and reset in the constructor and when a download starts. While it is
     * true, every download response on this adapter is dropped.
     */
    private Boolean cancelled = false;                                                              //Requested is cancelled by user, so no data must be used!

    /**
     * Written on the OkHttp callback thread for an OK response, and passed with cityId to
     * saveCityNodes on the UI thread.
     */
    JSONArray results = null;                                                                       //nodes obtained in download
    String cityId = "";                                                                             //city downloaded
    /**
     * Set by requestRemoveCity before the confirmation dialog opens and read by the OK button's
     * thread, so the id deleted is that of the last row whose removal was requested.
     */
    String pendingCityId = "";                                                                      //Moment for remove city selected by user. Only deletion when user takes decision

    /**
     * Written on the callback thread and read later by the UI runnable that shows the error
     * dialog.
     */
    String dialogMessage;                                                                           //server response
    String successMessage;                                                                          //server response
    /**
     * 0 means an OK answer, 1 a KO answer, and -1 (the default set for each response) anything
     * else; the UI runnable treats every value but 0 as failure.
     */
    int resultCode;                                                                                 //server response

    /**
     * Receives the tapped CityItem and its position in the shown, possibly filtered, list.
     */
    public interface OnItemClickListener {
        void onItemClick(CityItem item, int position);
    }

    /**
     * cell view on main recycler
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * These fields are filled by ButterKnife.bind in the constructor through the matching
         * binding class, and are null until then.
         */
        @BindView(R.id.layout_item)  LinearLayout layout_item;
        @BindView(R.id.iv_logo)      ImageView iv_logo;
        @BindView(R.id.tv_name)      TextView tv_name;
        @BindView(R.id.tv_desc)      TextView tv_desc;
        @BindView(R.id.btn_download) ImageButton btn_download;
        @BindView(R.id.iv_tick)      ImageView iv_tick;
        @BindView(R.id.iv_loader)    GifView iv_loader;
        @BindView(R.id.deleteimage)  RelativeLayout deleteimage;

        /**
         * Item and position from the latest bind(); the click handlers use position to look the
         * item up again in cities.
         */
        private CityItem item;
        private int      position;

        /**
         * constructor and inflater
         */
        public MyViewHolder(View view) {
            super(view);

            // Must run before the listener calls below, because the bound fields are null until
            // ButterKnife fills them.
            ButterKnife.bind(this, view);

            //initialize components
            btn_download.setOnClickListener(this);

            //delete complete city
            deleteimage.setOnClickListener(this);
            // The tick starts hidden and bind() sets its real state; tapping it also leads to
            // removal, the same as the delete area.
            iv_tick.setVisibility(View.GONE);
            iv_tick.setOnClickListener(this);
        }

        /**
         * define Layout
         */
        public void bind(CityItem item, int position) {

            this.item = item;
            this.position = position;

            tv_name.setText(item.getCity());

            // The stored check runs on every bind, so a recycled row always takes the state of the
            // city it now shows. A stored city shows the tick and delete area and hides download;
            // a city not stored shows the reverse.
            String idCity = Integer.toString(item.getIdCity());                                     //is city stored
            if (SavedNodesModel.getInstance(context).isAlreadyStored(idCity)) {
                iv_tick.setVisibility(View.VISIBLE);
                btn_download.setVisibility(View.GONE);
                deleteimage.setVisibility(View.VISIBLE);
            } else {
                iv_tick.setVisibility(View.GONE);
                btn_download.setVisibility(View.VISIBLE);
                deleteimage.setVisibility(View.GONE);
            }
        }

        /**
         * click on item
         */
        @Override
        public void onClick(View v) {
            // Dispatches by view id. The position used is the one saved in bind(), so it indexes
            // the shown list as it was at bind time.
            switch (v.getId()) {
                case R.id.layout_item:

                    if (listener != null) {
                        listener.onItemClick(item, position);
                    }
                    break;

                case R.id.btn_download:                                                             //download Button clicked
                    requestDownloadCity(this, position);
                    break;

                case R.id.iv_tick:                                                                  //remove complete City
                    requestRemoveCity(this, position);
                    break;

                case R.id.deleteimage:
                    requestRemoveCity(this, position);
                    break;

            }
        }
    }

    /**
     * constructor
     */
    public CityListAdapter(Context context, List<CityItem> cities, CityListAdapter.OnItemClickListener listener) {

        this.context = context;
        this.cities = cities;
        this.listener = listener;

        allCities = new ArrayList<>();                                                              //Create a copy (for search module)
        allCities.addAll(cities);

        //Note that progressDialog is created with parent context
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.updating___));
        progressDialog.setTitle(R.string.PleaseWait);
        // Not cancelable, so once a download shows it, only hideProgressDialog can close it.
        progressDialog.setCancelable(false);

        cancelled = false;
    }


    /**
     * Assign data item
     */
    @Override
    public void onBindViewHolder(CityListAdapter.MyViewHolder holder, int position) {
        // position indexes cities, the possibly filtered list, not allCities.
        holder.bind(cities.get(position), position);
    }

    /**
     * obtain item layout
     */
    @Override
    public CityListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching to the parent, because RecyclerView adds the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.city_item_cell, parent, false);
        return new CityListAdapter.MyViewHolder(itemView);
    }


    /**
     * get total items
     */
    @Override
    public int getItemCount() {
        // Counts the shown list, so a filter that matches nothing yields zero rows.
        return cities.size();
    }


    /**
     * remove city option selected by user
     */
    private void requestRemoveCity(final CityListAdapter.MyViewHolder holder, int position) {

        // Only records the id and opens the dialog; nothing is deleted until the user accepts.
        final CityItem item = cities.get(position);                                                 //City Item in list

        String idCity = Integer.toString(item.getIdCity());                                         //Id city value - supposed it was download previously
        Log.d(TAG, "idCity to remove=" + idCity);

        String city = item.getCity();                                                               //City value - supposed it was download previously
        Log.d(TAG, "city to remove=" + city);

        pendingCityId = idCity;                                                                     //Moment for remove city selected by user. Only deletion when user takes decision

        showRemoveCityDialog(holder, city);
    }

    /**
     * Download city option is activated
     */
    private void requestDownloadCity(final CityListAdapter.MyViewHolder holder, int position) {

        final CityItem item = cities.get(position);                                                 //City Item in list

        String idCity = Integer.toString(item.getIdCity());                                         //Id city value to download
        Log.d(TAG, "idCity to download=" + idCity);

        // The holder is passed on so that the request's callbacks can update this row's views.
        downloadCity(idCity, holder);
    }


    /**
     * update cities with filtered
     */
    public void filter(String text) {

        // Clears the shown list, then refills it from allCities. An empty text restores every
        // city; otherwise each city whose lowercased name contains text is kept, in allCities
        // order. Example: with Berlin, Bern and Oslo, text "ber" keeps Berlin and Bern. text
        // itself is not lowercased, so "Ber" keeps none.
        cities.clear();

        if (text.length() == 0) {
            cities.addAll(allCities);
        } else {
            for (CityItem item : allCities) {
                if (item.getCity().toLowerCase().contains(text)) {
                    cities.add(item);
                }
            }
        }

        // Redraws all rows, since any number of entries may have changed.
        notifyDataSetChanged();
    }


    /**
     * mark any running request as cancelled, so its result is ignored
     */
    public void cancel() {
        // The request keeps running; its response is discarded when it arrives. The next download
        // clears the flag.
        cancelled = true;
    }


    /**
     * attempt to download city nodes
     */
    private void downloadCity(String idCity, final CityListAdapter.MyViewHolder holder) {

        try {
            // Both checks return before any row or dialog change, so an unregistered user or a
            // missing network leaves the row untouched.
            if (!User.getInstance(context).isCurrentUser()) {
                AppHomeActivity.showRegisterDialog(context);
                return;
            }

            if (!NetworkUtils.isConnectedToNetwork(context)) {
                showMessageDialog(context.getString(R.string.information), context.getString(R.string.you_need_internet));
                return;
            }

            // Swaps the download button for the animated loader; both callback paths undo this on
            // the UI thread.
            holder.btn_download.setVisibility(View.GONE);
            holder.iv_loader.setVisibility(View.VISIBLE);
            holder.iv_loader.play();//Inicio loader

            showProgressDialog();
            // Clears any earlier cancel so this request's response is used; a cancel() after this
            // point drops it.
            cancelled = false;

            String userId = KeyStoreUtils.getValue(context, "ksWe2xUserId");                       //Get values from user, so request to webservices can be done
            String accessToken = KeyStoreUtils.getValue(context, "ksWe2xAccessToken");
            Map<String, String> map = new HashMap<>();
            map.put("user_id", userId);
            map.put("access_token", accessToken);
            String httpService = "https://node-api.example/v1/nodes/download/city/" + idCity;

            Log.d(TAG, "doDownloadCity:httpService=" + httpService);

            // The request is signed by VSOkHttpClient using the map of user id and access token
            // plus the city id.
            Request request = VSOkHttpClient.requestSigned(httpService, "GET", map, idCity);             //Request for download city nodes

            // enqueue returns at once and the callbacks run on an OkHttp background thread. That
            // is why every view change goes through runOnUiThread, and why context is cast to
            // BaseActivity, which this adapter therefore requires.
            VSOkHttpClient.getClient().newCall(request).enqueue(new okhttp3.Callback() {

                // The failure path records the message in dialogMessage and restores the row.
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    call.cancel();

                    Log.e(TAG, "doDownloadCity:onFailure=" + e.toString());
                    dialogMessage = e.getMessage();                                                 //Error message to show
                    ((BaseActivity) context).runOnUiThread(() -> {
                        hideProgressDialog();
                        holder.iv_loader.pause();//stop Loader
                        holder.iv_loader.setVisibility(View.GONE);
                        holder.btn_download.setVisibility(View.VISIBLE);
                        showMessageDialog("Error", dialogMessage);
                    });
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) {

                    // A cancelled request only closes the progress dialog; no fields are written
                    // and the row is left as it is.
                    if (cancelled) {                                                                //No message to show.
                        hideProgressDialog();
                        return;
                    }

                    // Defaults are reset for each response so values from an earlier download
                    // never carry over. Any path that sets nothing keeps resultCode -1 and the
                    // try_again message.
                    dialogMessage = context.getString(R.string.try_again);                          //initialize error message to show
                    successMessage = "";
                    resultCode = -1;

                    try {

                        // body().string() reads the whole body. A body that is not JSON throws
                        // into the catch below, which leaves the defaults and so leads to an error
                        // dialog.
                        JSONObject json = new JSONObject(response.body().string());

                        System.gc();

                        // Checked again because cancel() may be called while the body is being
                        // read.
                        if (cancelled) {                                                            //No message to show.
                            hideProgressDialog();
                            return;
                        }

                        /**
                         * Get status code (mandatory)
                         */
                        if (json.has("status")) {
                            String status = json.getString("status");

                            if (status.equals("OK")) {
                                resultCode = 0;                                                     //Download performed
                                successMessage = context.getString(R.string.transfer_ok);
                                cityId = json.getString("idCity");                           //idCity parameter in v1/nodes/download/city/{idCity}.
                                if (json.has("results")) {                                          //Example message: {status:'OK', idCity:'id123', results:[....]}
                                    try {
                                        // A results value that is not an array is logged and
                                        // stored as null, so the download itself still counts as
                                        // OK.
                                        results = json.getJSONArray("results");
                                    } catch (Exception e) {
                                        results = null;
                                        Log.e(TAG, "ERROR in doDownloadCity=" + e.toString());
                                    }
                                }

                            } else if (status.equals("KO")) {

                                resultCode = 1;                                                     //No download performed

                                String codeError = "";
                                // A KO body without err.error.code lands in the catch and leaves
                                // codeError empty, which matches no case below.
                                try {
                                    codeError = json.getJSONObject("err")
                                            .getJSONObject("error")
                                            .getString("code");

                                } catch (Exception e) {                                             //If all Ok, it should not be an Exception. Works even if message is not as expected.
                                    Log.e(TAG, "codeError ERROR::" + e.toString());
                                    Crashlytics.logException(e);
                                }

                                int opt = -1;
                                // Maps the server's code to an index for the message switch. An
                                // unknown or empty code leaves opt at -1, so dialogMessage stays
                                // try_again. Example: code 193 gives opt 12 and the
                                // you_cant_send_to_you text.
                                switch (codeError) {

                                    case "284":                                                     //"can't send to paypal"
                                        opt = 13;
                                        break;

                                    case "194":
                                        opt = 4;
                                        break;

                                    case "216":
                                        opt = 7;
                                        break;

                                    case "153":
                                        opt = 3;
                                        break;

                                    case "193":                                                     //"can not sent to yourself"
                                        opt = 12;
                                        break;

                                    case "157":                                                     //"not enough balance"
                                        opt = 10;
                                        break;

                                    case "113":
                                        opt = 1;
                                        break;

                                    case "404":
                                        opt = 9;
                                        break;

                                    case "149":
                                        opt = 6;
                                        break;

                                    case "218":
                                        opt = 8;
                                        break;


                                    case "151":
                                        opt = 2;
                                        break;

                                    case "155":                                                     //"address to does not exist"
                                        opt = 11;
                                        break;

                                    case "217":
                                        opt = 5;
                                        break;

                                    case "213":
                                        opt = 0;
                                        break;

                                }

                                // opt 0 to 9 share the generic transfer error; 10 to 13 have their
                                // own text.
                                switch (opt) {
                                    case 12:

                                        dialogMessage = context.getString(R.string.you_cant_send_to_you);

                                        break;

                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                        dialogMessage = context.getString(R.string.transfer_error);
                                        break;

                                    case 11:
                                        dialogMessage = context.getString(R.string.address_to_does_not_exist);
                                        break;

                                    case 10:
                                        dialogMessage = context.getString(R.string.the_user_does_not_own_enough_balance);
                                        break;

                                    case 13:
                                        dialogMessage = context.getString(R.string.could_not_be_sent_the_money_to_paypal);
                                        break;

                                }
                            }
                        } else {
                            dialogMessage = context.getString(R.string.msg_general_error);
                        }

                    } catch (Exception e) {
                        // A parse failure is only logged. The UI runnable still runs with whatever
                        // resultCode and dialogMessage were set, so the user sees an outcome
                        // either way.
                        Log.e("OKHTTP", e.toString());
                        Crashlytics.logException(e);
                    }

                    ((BaseActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Failures in view updates or in saving are caught and logged, so the
                            // runnable never throws on the UI thread.
                            try {

                                hideProgressDialog();

                                if (resultCode == 0) {                                              //item is injected after download node list

                                    // The download button stays hidden because the city is now
                                    // stored; the tick and delete area replace the loader.
                                    holder.iv_loader.pause();//stop Loader
                                    holder.iv_loader.setVisibility(View.GONE);
                                    holder.iv_tick.setVisibility(View.VISIBLE);
                                    holder.deleteimage.setVisibility(View.VISIBLE);

                                    // Rechecked here because cancel() may come between parsing and
                                    // this runnable. A late cancel still shows the row as stored
                                    // but skips the save.
                                    if (!cancelled) {
                                        SavedNodesModel.getInstance(context)
                                                .saveCityNodes(cityId, results);
                                    }

                                } else {

                                    // On failure the row is reset to the not-stored state before
                                    // the error dialog opens.
                                    holder.iv_loader.pause();//stop Loader
                                    holder.iv_loader.setVisibility(View.GONE);
                                    holder.iv_tick.setVisibility(View.GONE);
                                    holder.deleteimage.setVisibility(View.GONE);
                                    holder.btn_download.setVisibility(View.VISIBLE);

                                    showMessageDialog("Error", dialogMessage);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                            }
                        }
                    });
                }
            });

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            Crashlytics.logException(e);
        }
    }

    /**
     * Show message dialog
     */
    public void showMessageDialog(String strTitle, String strDesc) {

        // Each call builds a new dialog and overwrites the shared dialog field.
        dialog = new Dialog(context);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_copied);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        final TextView tv_name = (TextView) dialog.findViewById(R.id.tv_name);
        tv_name.setText(strTitle);

        // description label
        final TextView tv_desc = (TextView) dialog.findViewById(R.id.tv_desc);
        tv_desc.setText(strDesc);

        // The passed title only selects the branch, since both branches overwrite it. "Error" gets
        // the transfer_ko text and a red cross; any other title gets the review text and icon.
        if ("Error".equals(strTitle)) {
            ((ImageView) dialog.findViewById(R.id.iv_logo)).setImageResource(R.drawable.cross_red);
            tv_name.setText(context.getString(R.string.transfer_ko));
            Button btn_cancel = ((Button) dialog.findViewById(R.id.btn_cancel));
            btn_cancel.setVisibility(View.VISIBLE);
            ((Button) dialog.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

        } else {
            ((ImageView) dialog.findViewById(R.id.iv_logo)).setImageResource(R.drawable.review);
            tv_name.setText(context.getString(R.string.review));
            Button btn_cancel = ((Button) dialog.findViewById(R.id.btn_cancel));
            btn_cancel.setVisibility(View.VISIBLE);
            ((Button) dialog.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        dialog.show();
    }

    /**
     * Show busy
     */
    private void showProgressDialog() {
        Log.d("ProgressDialog", "showProgressDialog");
        // Shown only when not already visible, so a second download started while one runs does
        // not show it twice.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * HIde busy
     */
    private void hideProgressDialog() {
        Log.d("ProgressDialog", "hideProgressDialog");
        // Does nothing when the dialog is absent or already closed, so both the cancelled path and
        // the UI runnable may call it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Show confirmation dialog for removing the city
     */
    private void showRemoveCityDialog(final CityListAdapter.MyViewHolder holder, String city) {

        dialog = new Dialog(context);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_2options);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // title or name label
        final TextView tv_name = (TextView) dialog.findViewById(R.id.tv_name);
        tv_name.setText(context.getString(R.string.remove_city_title));

        // description label
        final TextView tv_desc = (TextView) dialog.findViewById(R.id.tv_desc);
        // The city name fills the format placeholder in remove_city_content.
        tv_desc.setText(String.format(context.getString(R.string.remove_city_content), city));

        final ImageView iv_logo = (ImageView) dialog.findViewById(R.id.iv_logo);
        iv_logo.setImageResource(R.drawable.confirmation);

        Button btn_cancel = ((Button) dialog.findViewById(R.id.btn_cancel));
        Button btn_ok = ((Button) dialog.findViewById(R.id.btn_accept));

        btn_cancel.setVisibility(View.VISIBLE);
        btn_ok.setVisibility(View.VISIBLE);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; pendingCityId keeps its value until the next
                // removal request overwrites it.
                dialog.dismiss();
            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Deletion runs on a new thread, while showLoader and hideLoader post their view
                // changes to the UI thread. The 2000 ms sleep keeps the loader visible for at
                // least two seconds after deleteCity returns. The finally block restores the row
                // even if deletion throws.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            showLoader(holder);
                            SavedNodesModel.getInstance(context).deleteCity(pendingCityId);
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            hideLoader(holder);
                        }
                    }
                }).start();
            }
        });

        dialog.show();
    }

    /**
     * show loader over item in items list
     */
    private void showLoader(final CityListAdapter.MyViewHolder holder) {

        ((BaseActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides both removal controls, so no second removal can be started from this row
                // while the loader plays.
                holder.iv_tick.setVisibility(View.GONE);
                holder.deleteimage.setVisibility(View.GONE);
                holder.iv_loader.setVisibility(View.VISIBLE);
                holder.iv_loader.play();//Inicio loader
            }
        });
    }

    /**
     * Stop loader over item in items list
     */
    private void hideLoader(final CityListAdapter.MyViewHolder holder) {

        ((BaseActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Leaves the row in the not-stored state: loader and delete area hidden, download
                // shown; showLoader has already hidden the tick.
                holder.iv_loader.pause();//stop Loader
                holder.iv_loader.setVisibility(View.GONE);
                holder.deleteimage.setVisibility(View.GONE);
                holder.btn_download.setVisibility(View.VISIBLE);
            }
        });

    }

}
