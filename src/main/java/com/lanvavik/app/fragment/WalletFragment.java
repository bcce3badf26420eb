/*
 * Shows the signed-in user's wallet: balance, address with its QR code, and a paged list of
 * transfers fetched from a remote API. It also offers a date-range search panel and an options
 * popup that opens the request/send screen in a numeric mode. loadWallet is the entry point: it
 * reads the access token and user id from KeyStoreUtils, then either starts fetchBalance plus page
 * 1 of requestTransfers, or resets the screen to its not-registered state. Both calls answer on
 * OkHttp's background thread and post view work through runOnUiThread. Paging state (currentPage,
 * pageLimit, loadMore, noMoreResults) is shared by the scroll listener, searchTransfers and the
 * transfer callbacks.
 */
package com.lanvavik.app.fragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.lanvavik.app.activity.AppHomeActivity;
import com.lanvavik.app.activity.WalletDtlsActivity;
import com.lanvavik.app.activity.WalletReqSendFundActivity;
import com.lanvavik.app.adapter.WalletTransListAdapter;
import com.lanvavik.app.handler.JsonResultParser;
import com.lanvavik.app.handler.VSOkHttpClient;
import com.lanvavik.app.model.AppData;
import com.lanvavik.app.model.ResponseStatus;
import com.lanvavik.app.model.User;
import com.lanvavik.app.model.WalletTransItem;
import com.lanvavik.app.utility.AvatarUtils;
import com.lanvavik.app.utility.KeyStoreUtils;
import com.lanvavik.app.utility.NetworkUtils;

import io.fluenzity.app.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Passing this to setOnClickListener routes the header option buttons, the search button and both
 * date controls to onClick below. Transaction rows reach onItemClick through the adapter listener.
 */
public class WalletFragment extends BaseFragment implements WalletTransListAdapter.OnItemClickListener {
    /**
     * These fields are filled by ButterKnife.bind in onCreateView, so no method that touches a
     * view may run before that call.
     */
    @BindView(R.id.layout_header) LinearLayout layout_header;
    @BindView(R.id.tv_header) TextView tv_header;
    @BindView(R.id.btn_nav_option_1) RelativeLayout btn_nav_option_1;
    @BindView(R.id.btn_nav_option_2) RelativeLayout btn_nav_option_2;
    @BindView(R.id.help_focus) RelativeLayout help_focus;

    @BindView(R.id.rv_list) RecyclerView rv_list;
    @BindView(R.id.iv_wallet_qr) ImageView iv_wallet_qr;
    @BindView(R.id.tv_wallet_address) TextView tv_wallet_address;
    @BindView(R.id.btn_wallet_address) Button btn_wallet_address;
    @BindView(R.id.progress) ProgressBar progress;

    @BindView(R.id.tv_wallet_val) TextView tv_wallet_val;
    @BindView(R.id.tv_wallet_val_eur) TextView tv_wallet_val_eur;
    @BindView(R.id.not_registered) RelativeLayout not_registered;

    @BindView(R.id.layout_search_section) LinearLayout layout_search_section;
    @BindView(R.id.tv_from_date) TextView tv_from_date;
    @BindView(R.id.tv_to_date) TextView tv_to_date;
    @BindView(R.id.btn_cal_from) ImageButton btn_cal_from;
    @BindView(R.id.btn_cal_to) ImageButton btn_cal_to;
    @BindView(R.id.et_content) EditText et_content;
    @BindView(R.id.btn_accept) Button btn_accept;

    /***************************************************************************************************/
    /*** GLOBALS                                                                                     ***/
    /***************************************************************************************************/

    //Model
    private ArrayList<WalletTransItem> transItems;

    //View
    private WalletTransListAdapter transListAdapter;
    /**
     * showMessageDialog replaces this field with a new Dialog on every call. The Accept button's
     * listener dismisses whichever dialog the field holds at the moment of the click.
     */
    private Dialog copiedDialog = null;

    //Vars
    private ProgressDialog loadingDialog;
    /**
     * Set by setDefaultDates and by the date picker, and used only as the bounds of the opposite
     * picker. The transfer query reads the text of tv_from_date and tv_to_date, not these Date
     * values.
     */
    private Date fromDate;
    private Date toDate;

    //Pagination
    private Integer currentPage = 1;
    /**
     * pageLimit is the highest page the scroll listener may ask for, and currentPage is the last
     * page requested. For example, after page 1 loads, one drag raises pageLimit to 2; reaching
     * the last row then requests page 2 and sets currentPage to 2.
     */
    private Integer pageLimit = 1;
    /**
     * Kept as a String because it goes straight into the page_size query parameter.
     */
    private String pageSize = "10";

    /**
     * The requestTransfers callback writes these on the network thread and its posted Runnable
     * reads them on the UI thread. requestStatus is -1 when the response is unreadable, 0 for OK
     * or ZERO_RESULTS, and 1 for KO.
     */
    String errorMessage;
    int requestStatus;
    String statusDetail;

    LinearLayoutManager layoutManager;
    /**
     * Set to true when a drag starts and set back to false when the scroll listener sends a page
     * request, so each drag allows at most one extra request.
     */
    Boolean loadMore = false;
    /**
     * Both fields are static, so every instance of this fragment shares them. visibleToUser
     * follows setUserVisibleHint, and onScrolled recomputes lastItemPosition on every scroll.
     */
    private static boolean visibleToUser = false;
    private static int lastItemPosition = 0;

    //KS WE2X Balance
    private String balance;
    private String availableBalance;
    /**
     * These hold the values from the last successful fetchBalance. Comparing against them avoids
     * rewriting unchanged keys in KeyStoreUtils. loadWallet sets them all to null when there is no
     * current user.
     */
    private String balanceFiat;
    private String availableBalanceFiat;
    private String walletAddress;
    private String accessToken;
    private String userId;
    /**
     * A ZERO_RESULTS reply sets this to true, which stops drags from raising pageLimit; an OK
     * reply sets it back to false.
     */
    Boolean noMoreResults = false;
    /**
     * When true, the next onResume skips loadWallet, keeping the list and its scroll position.
     * onItemClick and toggleSearchSection set it.
     */
    private boolean returningFromDetail = false;

    /***************************************************************************************************/
    /*** CONSTRUCTOR                                                                                 ***/
    /***************************************************************************************************/

    public static WalletFragment newInstance(int index) {
        // The index goes into the arguments Bundle so the framework can restore it when it
        // recreates the fragment.
        WalletFragment f = new WalletFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);

        f.setArguments(args);
        return f;
    }

    public void refresh() {
        // Reloads the balance and the first page of transfers without date filters, the same work
        // onResume does.
        loadWallet();
    }

    /***************************************************************************************************/
    /*** OVERRIDED METHODS                                                                           ***/
    /***************************************************************************************************/

    public AppHomeActivity getHomeActivity() {
        // The cast assumes the host is AppHomeActivity; any other host makes this throw
        // ClassCastException.
        return ((AppHomeActivity) getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This same list object goes to the adapter in setupViews, and appendTransfers later
        // clears it or adds to it in place.
        transItems = new ArrayList<>();
        // The dialog is created once per fragment and cannot be cancelled by the user;
        // hideProgressDialog closes it.
        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setMessage(getString(R.string.updating___));
        loadingDialog.setTitle(R.string.PleaseWait);
        loadingDialog.setCancelable(false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible starts the help tour, and becoming hidden stops it, so a tour never
        // stays on screen over another page.
        if(isVisibleToUser){
            visibleToUser = true;
            showOptionsHelp();
        } else {
            visibleToUser = false;
            AvatarUtils.stopTour();
        }
    }

    @SuppressLint("HandlerLeak")
    private void showOptionsHelp() {

        // Each row gives a target view, a title and a description. The 3 passed to showTour
        // matches the number of rows.
        Object [][] objectList = new Object[][]{
                {help_focus, getString(R.string.wallet_help_1_title), getString(R.string.wallet_help_1_desc)},
                {btn_nav_option_2, getString(R.string.wallet_help_2_title), getString(R.string.wallet_help_2_desc)},
                {tv_header, getString(R.string.wallet_help_3_title), getString(R.string.wallet_help_3_desc)}};

        AvatarUtils.showTour(requireActivity(), objectList, 3);
    }

    @Override
    public void onDestroyView() {
        // The dialog is dismissed before super so it never stays attached to a window whose view
        // has been destroyed.
        hideProgressDialog();
        super.onDestroyView();
    }

    /**
     * Encodes str as a 150 by 150 QR BitMatrix with no encoding hints, then converts each module
     * to a black or white pixel. Pixels are stored row by row at index y * width + x; for example,
     * module (3, 2) lands at 2 * 150 + 3 = 303. The method is static, needs no fragment state, and
     * throws WriterException when encoding fails.
     */
    public static Bitmap createQrBitmap(String str) throws WriterException {
        BitMatrix matrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE,150,150, null);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset+x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // The stride argument is 150, the width requested from the encoder, so each row of pixels
        // starts 150 entries after the previous one.
        bitmap.setPixels(pixels,0,150,0,0,width, height);
        return bitmap;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The flag is cleared whether or not the reload was skipped, so it suppresses exactly
            // one onResume reload.
            if(!returningFromDetail) {
                loadWallet();
            }
            returningFromDetail = false;
        } catch (Exception ex){
            Crashlytics.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ButterKnife.bind must come before setupViews, because setupViews uses the bound fields
        // straight away.
        View v = inflater.inflate(R.layout.fragment_wallet, container, false);
        ButterKnife.bind(this, v);
        setupViews(v);
        initialize();

        return v;
    }

    /***************************************************************************************************/
    /*** INFLATION                                                                                   ***/
    /***************************************************************************************************/

    private void setupViews(View v) {

        // The search panel starts collapsed; toggleSearchSection treats GONE as collapsed when it
        // decides which way to toggle.
        layout_search_section.setVisibility(View.GONE);

        btn_nav_option_1.setOnClickListener(this);
        btn_nav_option_2.setOnClickListener(this);
        btn_accept.setOnClickListener(this);
        btn_cal_from.setOnClickListener(this);
        btn_cal_to.setOnClickListener(this);
        tv_from_date.setOnClickListener(this);
        tv_to_date.setOnClickListener(this);

        //Recycler View
        layoutManager = new LinearLayoutManager(getActivity());
        // No adapter is attached to this manager yet, so getItemCount is 0 and lastItemPosition
        // starts at -1 until the first onScrolled.
        lastItemPosition = layoutManager.getItemCount()-1;
        transListAdapter = new WalletTransListAdapter(getActivity(), transItems, this);
        // A second manager is set first and then replaced by layoutManager. The scroll listener
        // reads layoutManager, so layoutManager has to be the one attached last.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

        rv_list.setLayoutManager(linearLayoutManager);
        rv_list.setItemAnimator(new DefaultItemAnimator());
        rv_list.setAdapter(transListAdapter);
        rv_list.setLayoutManager(layoutManager);
        rv_list.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                //Check if user started dragging the list
                if(newState == RecyclerView.SCROLL_STATE_DRAGGING){
                    // Only the start of a user drag counts; programmatic or fling-settling scrolls
                    // do not set loadMore.
                    loadMore = true;

                    if(!noMoreResults) {
                        // Each drag allows one more page while the server has not yet answered
                        // ZERO_RESULTS.
                        pageLimit++;
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Both values are read on every scroll event, so the bottom check uses the current
                // item count after pages are appended.
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                lastItemPosition = layoutManager.getItemCount()-1;

                Log.d("osScrolled", "lastVisible: "+lastVisible);
                Log.d("osScrolled", "firstVisibleInListview before: "+lastItemPosition);

                // A page is requested only when the last visible row reaches lastItemPosition, a
                // drag has started since the last request, and currentPage is behind pageLimit.
                if (lastVisible == lastItemPosition) {
                    if(loadMore && currentPage < pageLimit){

                        loadMore = false;
                        // Later pages reuse whatever the date fields currently show, so scrolling
                        // keeps the same filter as the search that loaded page 1.
                        String dateFrom = tv_from_date.getText().toString();
                        String dateTo = tv_to_date.getText().toString();
                        // currentPage advances before the response arrives, so the next request
                        // asks for the page after this one whatever this response turns out to be,
                        // unless the request fails in transport (then it steps back).
                        currentPage++;

                        requestTransfers(userId, accessToken, dateFrom, dateTo, pageSize, currentPage.toString());
                    }
                }
            }
        });

        // Tapping the wallet header opens the request/send screen in mode 1.
        layout_header.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                openRequestActivity(1);
            }
        });

        // The first load runs as soon as the views are wired. It needs the listeners and adapter
        // set above to already be in place.
        loadWallet();
    }

    /**
     * Sends the user id, token and locale to the balance endpoint. On a parsed reply holding both
     * address and balance, it saves each value that changed to KeyStoreUtils and to its field. It
     * then redraws the address, balances and QR from the fields, whether or not the parse
     * succeeded, and asks the home activity to refresh its drawer. A transport failure only
     * cancels the call and leaves the screen untouched.
     */
    private void fetchBalance(final String mUserId, final String mAccessToken){
        try {
            final Map<String, String> map = new HashMap<String, String>();
            map.put("accessToken", mAccessToken);
            map.put("userId", mUserId);
            map.put("hl", Locale.getDefault().toString());
            Log.i("WalletFragment", "balance call for user: " + mUserId);
            NetworkUtils.isConnectedToNetwork(getActivity());

            Request request = VSOkHttpClient.request("api/v1/user/balance", "GET", map);

            VSOkHttpClient.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Runs on OkHttp's callback thread; the body can be read only once, so it is
                    // kept as a String for parsing.
                    final String responseBody = response.body().string();

                    String codeError = "";
                    String descriptionError = "";

                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        Log.d("WalletFragment", jsonObject.toString());
                        Log.i("WalletFragment", "balance call: " + jsonObject.toString());

                        // All five values are read into locals before any field is assigned. If a
                        // key such as balance_available is missing, getString throws and the outer
                        // catch leaves every field as it was.
                        if(jsonObject.has("address") && jsonObject.has("balance") ) {

                            Log.d("WalletFragment", "balance recuperado: " + jsonObject.getString("balance"));
                            Log.d("WalletFragment", "balance_fiat recuperado: " + jsonObject.getString("balance_fiat"));

                            // formatBalance turns the raw amount into a short decimal string; for
                            // example "12.500" becomes "12.5" and "3.0" becomes "3".
                            String m_balance = formatBalance(jsonObject.getString("balance"));
                            String m_walletAddress = jsonObject.getString("address");
                            String m_balanceFiat = jsonObject.getString("balance_fiat");
                            String m_availableBalance = formatBalance(jsonObject.getString("balance_available"));
                            String m_availableBalanceFiat = jsonObject.getString("balance_fiat_available");

                            // On the first reply the field is still null, so equals returns false
                            // and the value is always written once.
                            if (!m_walletAddress.equals(walletAddress)) {
                                KeyStoreUtils.setValue(getActivity(), "ksWe2xAddressWallet", m_walletAddress);

                                walletAddress = m_walletAddress;
                            }

                            if (!m_balance.equals(balance)) {
                                KeyStoreUtils.setValue(getActivity(), "ksWe2xBalanceWallet", m_balance);

                                balance = m_balance;
                            }

                            if (!m_balanceFiat.equals(balanceFiat)) {
                                KeyStoreUtils.setValue(getActivity(), "ksWe2xBalanceFiatWallet", m_balanceFiat);

                                balanceFiat = m_balanceFiat;
                            }

                            if (!m_availableBalance.equals(availableBalance)) {
                                KeyStoreUtils.setValue(getActivity(), "ksWe2xBalanceAvailableWallet", m_availableBalance);

                                availableBalance = m_availableBalance;
                            }

                            if (!m_availableBalanceFiat.equals(availableBalanceFiat)) {
                                KeyStoreUtils.setValue(getActivity(), "ksWe2xBalanceAvailableFiatWallet", m_availableBalanceFiat);

                                availableBalanceFiat = m_availableBalanceFiat;
                            }

                        } else if (jsonObject.has("error")) {
                            // The error branch only reads the code and description and assigns no
                            // field, so the UI update below shows the previous values.
                            try {
                                codeError = jsonObject.getJSONObject("error").getString("code");
                                descriptionError = jsonObject.getJSONObject("error").getString("description");
                            } catch (Exception excp) {
                                Log.e("WalletFragment", "codeError ERROR::" + excp.toString());
                                Crashlytics.logException(excp);
                            }
                        } else {
                            Log.e("WalletFragment", "codeError ERROR::RESPONSE WAS NOT ABLE TO PARSE");
                        }
                    } catch (Exception e) {
                        Log.e("WalletFragment", e.toString());
                        Crashlytics.logException(e);
                    }

                    // This runs after every parsed or failed reply. If the fragment is detached,
                    // getActivity() returns null, and the resulting exception is logged here
                    // instead of crashing the callback thread.
                    try {
                        getActivity().runOnUiThread(() -> {
                            try {
                                tv_wallet_address.setText(walletAddress);
                                // balance is shown with the symbol_w2x suffix, and the fiat
                                // balance in parentheses. The available balances are only saved,
                                // not displayed here.
                                tv_wallet_val.setText(balance + " " + getString(R.string.symbol_w2x));
                                tv_wallet_val_eur.setText("(" + balanceFiat + ")");
                                iv_wallet_qr.setImageBitmap(createQrBitmap(walletAddress));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Crashlytics.logException(ex);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }

                    // Called after every response, including error replies.
                    AppHomeActivity.refreshDrawerAsync();
                }
            });
        } catch (Exception ex){
            Log.e("ERROR", ex.toString());
            Crashlytics.logException(ex);
        }
    }

    /**
     * Double.valueOf throws NumberFormatException on text that is not a number; the caller's try
     * block catches it. The pattern "#.#" has no grouping, and with up to 16 fraction digits it
     * drops trailing zeros. A locale that uses a comma as the decimal mark produces "0,25" for
     * 0.25, which the replace turns into "0.25".
     */
    private String formatBalance(String fullBalance){
        Log.d("WalletFragment", "devolvercondecimales: "+fullBalance);
        Double value = Double.valueOf(fullBalance);
        DecimalFormat decimalFormat=new DecimalFormat("#.#");
        decimalFormat.setMaximumFractionDigits(16);
        String finalBalance = decimalFormat.format(value);

        return finalBalance.replace(",", ".");
    }

    /***************************************************************************************************/
    /*** PUBLIC METHODS                                                                              ***/
    /***************************************************************************************************/
    @Override
    public void onClick(View v) {

        // Dispatches by view id. Ids not listed fall to default and do nothing.
        switch (v.getId()){
            case R.id.btn_nav_option_1:
                toggleSearchSection();
                break;

            case R.id.btn_nav_option_2:
                showOptionsMenu(v);
                break;

            case R.id.btn_cal_from:
            // The calendar icon and the date text both open the same picker, so either can be
            // tapped.
            case R.id.tv_from_date:
                showDatePicker(true);
                break;

            case R.id.btn_cal_to:
            case R.id.tv_to_date:
                showDatePicker(false);
                break;

            case R.id.btn_accept:
                searchTransfers();
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(WalletTransItem walletTransItem, int position) {
        // Set before leaving so the next onResume() keeps the list instead of reloading page 1.
        returningFromDetail = true;
        openTransferDetail(walletTransItem);
    }

    /***************************************************************************************************/
    /*** PRIVATE METHODS                                                                             ***/
    /***************************************************************************************************/

    private void toggleSearchSection(){
        // This also makes the next onResume() skip its reload.
        returningFromDetail = true;
        // GONE counts as hidden, so a first tap expands the panel. Setting returningFromDetail
        // keeps an onResume that follows from reloading over the panel.
        boolean isHidden = layout_search_section.getVisibility() == View.GONE;
        setSearchVisible(isHidden);
    }

    private void setSearchVisible(boolean isVisible){
        if (isVisible) {
            // Every expansion resets both dates to today and one month earlier, replacing any
            // earlier picks.
            AvatarUtils.expand(layout_search_section);

            //ANIADIR FECHA ACTUAL
            setDefaultDates();
        } else {
            AvatarUtils.collapse(layout_search_section);
        }
    }

    /**
     * toDate is now, and fromDate is the same day one month earlier. Calendar is lenient by
     * default, so in January the month becomes -1 and rolls back to December of the previous year.
     * Both dates are written in dd/MM/yyyy, and that text is what gets sent.
     */
    private void setDefaultDates(){
        Calendar calendarEnd = Calendar.getInstance();
        toDate = calendarEnd.getTime();
        tv_to_date.setText(AvatarUtils.formatDate(calendarEnd.getTime(), "dd/MM/yyyy"));

        calendarEnd.set(Calendar.MONTH, calendarEnd.get(Calendar.MONTH) - 1);
        fromDate = calendarEnd.getTime();
        tv_from_date.setText(AvatarUtils.formatDate(calendarEnd.getTime(), "dd/MM/yyyy"));
    }

    private void searchTransfers(){

        // Refreshes the host's options menu and collapses the panel before anything else, so the
        // panel closes even when the network check fails.
        getHomeActivity().supportInvalidateOptionsMenu();
        setSearchVisible(false);

        // Passing the header "Error" makes showMessageDialog use its error style and replace the
        // title text.
        if (!NetworkUtils.isConnectedToNetwork(getActivity())) {
            showMessageDialog("Error", getString(R.string.you_need_internet));
            return;
        }

        String dateFrom = tv_from_date.getText().toString();
        String dateTo = tv_to_date.getText().toString();

        // Resetting both counters makes the reply go through the page-1 path, which clears the
        // list before adding results.
        currentPage = 1;
        pageLimit = 1;
        requestTransfers(userId, accessToken, dateFrom, dateTo, pageSize, currentPage.toString());
    }

    private void showDatePicker(final boolean isFrom){

        Calendar now = Calendar.getInstance();
        // The picker opens on today. The from picker opens one month earlier, matching the default
        // range from setDefaultDates. The listener stores the picked Date and its dd/MM/yyyy text.
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        if (isFrom) {
                            fromDate = AvatarUtils.createDate(year, monthOfYear, dayOfMonth);
                            tv_from_date.setText(AvatarUtils.formatDate(fromDate, "dd/MM/yyyy"));
                        } else {
                            toDate = AvatarUtils.createDate(year, monthOfYear, dayOfMonth);
                            tv_to_date.setText(AvatarUtils.formatDate(toDate, "dd/MM/yyyy"));
                        }
                    }
                },
                now.get(Calendar.YEAR),
                isFrom ? now.get(Calendar.MONTH) - 1 : now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        dpd.setAccentColor(getResources().getColor(R.color.colorPrimary));
        // The from date cannot pass toDate; the to date must lie between fromDate and today. This
        // keeps the range ordered.
        if (isFrom){
            dpd.setMaxDate(AvatarUtils.toCalendar(toDate));
        } else {
            dpd.setMinDate(AvatarUtils.toCalendar(fromDate));
            dpd.setMaxDate(now);
        }
        // The picker is shown through the activity's FragmentManager under a fixed tag.
        dpd.show(getActivity().getFragmentManager(), "Datepickerdialog");
    }

    private void openTransferDetail(WalletTransItem walletTransItem){
        // putExtra only compiles for Serializable or Parcelable values, so WalletTransItem must be
        // one of those to pass as "ITEM".
        Intent intent = new Intent(getActivity(), WalletDtlsActivity.class);
        intent.putExtra("ITEM", walletTransItem);

        startActivity(intent);
    }

    private void openRequestActivity(int value){
        // req_send_request_id selects the mode: 1 comes from the header, and 2 to 6 from the popup
        // options send, export, import, buy and sell, in that order.
        Intent intent = new Intent(getActivity(), WalletReqSendFundActivity.class);
        intent.putExtra("req_send_request_id", value);

        startActivity(intent);
    }

    private void showOptionsMenu(final View v){

        // The popup is anchored by screen coordinates taken from the pressed view, so it must be
        // shown after that view has been laid out.
        final PopupWindow popup = new PopupWindow(getActivity());
        int location[] = new int[2];
        v.getLocationOnScreen(location);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.layout_option, null);

        TextView option_1 = (TextView) popupView.findViewById(R.id.tv_option_1);
        TextView option_2 = (TextView) popupView.findViewById(R.id.tv_option_2);
        TextView option_3 = (TextView) popupView.findViewById(R.id.tv_option_3);
        TextView option_4 = (TextView) popupView.findViewById(R.id.tv_option_4);
        TextView option_5 = (TextView) popupView.findViewById(R.id.tv_option_5);

        popup.setContentView(popupView);

        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Outside-touchable and focusable together let a touch outside the popup or the back key
        // close it.
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        // The popup's left edge lines up with the button, and its top sits on the button's bottom
        // edge; a button at (600, 80) that is 56 pixels tall puts the popup at (600, 136).
        popup.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1] + v.getMeasuredHeight());

        option_1.setText(R.string.send2);
        option_2.setText(R.string.export2);
        option_3.setText(R.string.import2);
        option_4.setText(R.string.buy2);
        option_5.setText(R.string.sell2);

        option_1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The check stops a second dismiss if the popup was already closed by an outside
                // touch.
                if (popup != null && popup.isShowing()) popup.dismiss();
                openRequestActivity(2);
            }
        });

        option_2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (popup != null && popup.isShowing()) popup.dismiss();
                openRequestActivity(3);
            }
        });

        option_3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (popup != null && popup.isShowing()) popup.dismiss();
                openRequestActivity(4);
            }
        });

        option_4.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (popup != null && popup.isShowing()) popup.dismiss();
                openRequestActivity(5);
            }
        });

        option_5.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (popup != null && popup.isShowing()) popup.dismiss();
                openRequestActivity(6);
            }
        });
    }

    /**
     * Redraws every row, because appendTransfers may have cleared the list or added to it. Adapter
     * errors are logged rather than thrown.
     */
    private void notifyAdapter(ArrayList<WalletTransItem> list, int step){

        try {
            transListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * With a current user, it hides the not-registered overlay, starts the balance call and
     * requests page 1 without dates. Otherwise it clears every cached value and credential, shows
     * fixed placeholder text, and shows an overlay that opens the register dialog. In both cases
     * it then draws a QR from the address text already on screen.
     */
    private void loadWallet(){

        try {
            User user = User.getInstance(getContext());
            accessToken = KeyStoreUtils.getValue(getActivity(), "ksWe2xAccessToken");
            userId = KeyStoreUtils.getValue(getActivity(), "ksWe2xUserId");

            if (user.isCurrentUser()) {
                not_registered.setVisibility(View.GONE);
                rv_list.setVisibility(View.VISIBLE);

                fetchBalance(userId, accessToken);
                // Paging restarts here, and empty date strings are sent instead of the search
                // fields' text.
                currentPage = 1;
                pageLimit = 1;
                requestTransfers(userId, accessToken, "", "", pageSize, currentPage.toString());
            } else {
                balance = null;
                availableBalance = null;
                balanceFiat = null;
                availableBalanceFiat = null;
                walletAddress = null;
                accessToken = null;
                userId = null;
                tv_wallet_address.setText("");
                iv_wallet_qr.setImageDrawable(null);

                tv_wallet_val.setText("150 ZTY");
                tv_wallet_val_eur.setText("-");
                // No transfer request is made on this path, so the spinner is hidden directly.
                progress.setVisibility(View.GONE);
                rv_list.setVisibility(View.GONE);

                not_registered.setVisibility(View.VISIBLE);
                not_registered.findViewById(R.id.mainlayout).setOnClickListener(view -> {
                    AppHomeActivity.showRegisterDialog(getContext());
                });
            }

            // fetchBalance answers asynchronously, so this QR encodes the address text already on
            // screen; fetchBalance draws it again with the address it returns. Only
            // WriterException is caught here; any other exception from encoding reaches the outer
            // catch.
            Bitmap qrImage = null;
            try {
                qrImage = createQrBitmap(tv_wallet_address.getText().toString());
            } catch (WriterException wex){
                wex.printStackTrace();
                Crashlytics.logException(wex);
            }
            if(qrImage != null) {
                iv_wallet_qr.setImageBitmap(qrImage);
            }
        } catch (Exception e) {
            Log.e("TAG" , e.toString(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * showProgress false clears the list first, as for page 1; true appends to it. Nothing changes
     * unless the response reports success (OK, or ZERO_RESULTS with an empty page).
     */
    private void appendTransfers(String responseData, int step, boolean showProgress) {

        // ResponseStatus parses the raw reply; its jsonObject is what JsonResultParser reads the
        // transfers from.
        ResponseStatus responseStatus = new ResponseStatus(responseData);

        //Data Handling
        if(responseStatus.isSuccess() || "ZERO_RESULTS".equals(responseStatus.status)) {
            if(!showProgress) {
                // Only the first page replaces the list; later pages add to the end in server
                // order.
                transItems.clear();
            }
            transItems.addAll(JsonResultParser.parseWalletTrans(responseStatus.jsonObject));
            notifyAdapter(transItems, step);
            // Each successful page's raw reply is handed to AppData, after the list has been
            // updated.
            AppData.getInstance().saveWalletItems(getActivity(), responseData);
        }
    }

    /**
     * Shows the spinner, returns quietly when there is no network, and otherwise sends a GET with
     * the paging, date, locale and time zone parameters. The reply is classified into
     * requestStatus, and on the UI thread a status of 0 passes the body to appendTransfers. A
     * transport failure shows the error dialog instead.
     */
    private void requestTransfers(String user_id, String access_token, String date_from, String date_to, String page_size, String page_number){
        Log.d("doGetTransfer" , "page_number: "+page_number);

        try {
            progress.setVisibility(View.VISIBLE);

            if (!NetworkUtils.isConnectedToNetwork(getActivity())) {
                progress.setVisibility(View.GONE);
                return;
            }

            final Map<String, String> map = new HashMap<String, String>();
            map.put("user_id", user_id);
            map.put("access_token", access_token);
            map.put("date_from", date_from);
            map.put("date_to", date_to);
            map.put("page_size", page_size);
            map.put("page_number", page_number);
            map.put("hl", Locale.getDefault().toString());
            // The device's time zone ID is sent together with the dd/MM/yyyy dates.
            map.put("timezone", TimeZone.getDefault().getID());

            //Perform call
            String requestUrl = "https://ledger-api.example/api/v1/transfers";
            Request request = VSOkHttpClient.request(requestUrl, "GET", map);

            VSOkHttpClient.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    // Runs on the network thread; the message is kept in the shared field for the
                    // UI Runnable below.
                    errorMessage = e.getMessage();
                    // The spinner goes, the error is shown, and a failed page is asked for again
                    // on the next drag.
                    if (getActivity() != null) getActivity().runOnUiThread(() -> {
                        progress.setVisibility(View.GONE);
                        // currentPage steps back only if no newer page has been requested since,
                        // compared as text with this request's page number.
                        if (currentPage.toString().equals(page_number)) currentPage--;
                        showMessageDialog("Error", errorMessage);
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String responseBody = response.body().string();

                    // Defaults are set before parsing, so an unreadable body leaves requestStatus
                    // at -1 and the UI step only hides the spinner.
                    errorMessage = "UNSPECIFIED ERROR";
                    statusDetail = "";
                    requestStatus = -1;

                    Log.d("OKHTTP 0", responseBody);

                    //Validate the code and update parameters "errorMessage" and "requestStatus"
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        Log.d("OKHTTP 1", jsonObject.toString());

                        // OK and ZERO_RESULTS both count as success, but only ZERO_RESULTS sets
                        // noMoreResults to stop further paging. KO sets status 1, so nothing is
                        // shown. A reply without a status keeps -1 and stores the general error
                        // text.
                        if (jsonObject.has("status")) {
                            String status = jsonObject.getString("status");

                            //Successful response
                            if (status.equals("OK")) {
                                requestStatus = 0;
                                noMoreResults = false;
                            }
                            //An error code is specified in response
                            else if (status.equals("KO")) {
                                requestStatus = 1;

                                try {
                                    String codeError = jsonObject.getJSONObject("err").getJSONObject("error").getString("code");
                                } catch (Exception excp) {
                                    Log.e("OKHTTP 2", "codeError ERROR::" + excp.toString());
                                    Crashlytics.logException(excp);
                                }
                            }
                            //Zero results return
                            else if (status.equals("ZERO_RESULTS")) {
                                requestStatus = 0;
                                noMoreResults = true;
                            }
                        } else {
                            errorMessage = getString(R.string.msg_general_error);
                        }
                    } catch (Exception e) {
                        Log.e("OKHTTP 3", e.toString());
                        Crashlytics.logException(e);
                    }

                    // Posting is skipped when getActivity() returns null.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    progress.setVisibility(View.GONE);

                                    if (requestStatus == 0) {
                                        // The comparison is with the page number that was sent. A
                                        // search or a reload sends "1" and replaces the list,
                                        // while scrolling sends "2", "3" and so on, which append.
                                        if (page_number.equals("1")) {
                                            appendTransfers(responseBody, 2, false);
                                        } else {
                                            appendTransfers(responseBody, 2, true);
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Crashlytics.logException(ex);
                                }
                            }
                        });
                    }
                }
            });
        } catch (Exception ex){
            Log.e("ERROR" , ex.toString());
            Crashlytics.logException(ex);
        }
    }

    private void initialize(){

    }

    /**
     * Safe to call at any time: it does nothing when the dialog is missing or not showing.
     */
    private void hideProgressDialog() {
        Log.d("ProgressDialog", "hideProgressDialog");
        if(loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    /**
     * Builds a no-title dialog with a transparent background from the dialog_copied layout. The
     * "Error" and "NoConexion" headers both switch to the error icon, replace the title with
     * transfer_ko and show an Accept button that closes the dialog. Any other header shows the
     * given heading and body as they are. It touches views, so callers on a network thread must
     * post it to the UI thread, as requestTransfers does.
     */
    public void showMessageDialog(String errorHead, String errorBody){
        copiedDialog = new Dialog(getActivity());
        copiedDialog.setCancelable(true);
        copiedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        copiedDialog.setContentView(R.layout.dialog_copied);
        copiedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView tv_name = (TextView) copiedDialog.findViewById(R.id.tv_name);
        tv_name.setText(errorHead);

        TextView tv_desc = (TextView) copiedDialog.findViewById(R.id.tv_desc);
        tv_desc.setText(errorBody);

        // For these headers the errorHead text set just above is replaced, so the caller's heading
        // only shows in the other cases.
        if ("Error".equals(errorHead)) {
            ImageView iv_logo = (ImageView) copiedDialog.findViewById(R.id.iv_logo);
            iv_logo.setImageResource(R.drawable.error);

            tv_name.setText(getString(R.string.transfer_ko));

            Button btn_cancel = (Button) copiedDialog.findViewById(R.id.btn_cancel);

            btn_cancel.setVisibility(View.VISIBLE);
            btn_cancel.setText(getString(R.string.Accept));
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copiedDialog.dismiss();
                }
            });
        } else if("NoConexion".equals(errorHead)){
            ImageView iv_logo = (ImageView) copiedDialog.findViewById(R.id.iv_logo);
            iv_logo.setImageResource(R.drawable.error);

            tv_name.setText(getString(R.string.transfer_ko));

            Button btn_cancel = (Button) copiedDialog.findViewById(R.id.btn_cancel);

            btn_cancel.setText(getString(R.string.Accept));
            btn_cancel.setVisibility(View.VISIBLE);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copiedDialog.dismiss();
                }
            });
        }

        copiedDialog.show();
    }
}
