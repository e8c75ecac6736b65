/*
 * Dashboard screen that loads the account's service, user and dashboard data from the API and
 * renders them, and lets the user renew the current profile from their balance. Each refresh fires
 * three independent Retrofit calls against ApiUtils.BASE_URL with the bearer ApiUtils.KEY; each
 * callback fills its own views. Renewal runs confirm dialog, then progress dialog, then a random
 * uuid map whose JSON is passed to a script in a hidden WebView. It polls every second until
 * ApiUtils.PAYLOAD is set, then posts that payload. A second chain of the same shape sends
 * username and password through the same WebView and stores the returned token in ApiUtils.KEY.
 * Saved quick-sign-in users are kept as Gson JSON in SharedPreferences.
 */
package com.braledor.casper_net.Activities.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kinda.alert.KAlertDialog;
import com.braledor.casper_net.Activities.ActivityLogs;
import com.braledor.casper_net.Activities.ActivityProfilesList;
import com.braledor.casper_net.Activities.ChargeActivity;
import com.braledor.casper_net.Activities.ExtensionsActivity;
import com.braledor.casper_net.Activities.MainActivity;
import com.braledor.casper_net.Activities.SplashScreen;
import com.braledor.casper_net.Activities.WebViewer;
import com.braledor.casper_net.CustomDialog.ViewDialog;
import com.braledor.casper_net.CustomDialog.WarningDialog;
import com.braledor.casper_net.Models.ChargeModel;
import com.braledor.casper_net.Models.DashboardModel;
import com.braledor.casper_net.Models.PayloadBody;
import com.braledor.casper_net.Models.SavedUsersModel;
import com.braledor.casper_net.Models.ServiceDataModel;
import com.braledor.casper_net.Models.UserDataModel;
import com.braledor.casper_net.Models.UserKeyModel;
import com.braledor.casper_net.NetworkService.APIService;
import com.braledor.casper_net.NetworkService.ApiUtils;
import com.braledor.casper_net.NetworkService.JsonEncoder;
import com.braledor.casper_net.NetworkService.WebAppInterface;
import com.braledor.casper_net.NotificationReciver.MyFirebaseInstanceIDService;
import com.braledor.casper_net.NotificationReciver.MyService;
import com.braledor.casper_net.R;

import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.relex.circleindicator.CircleIndicator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainFragment extends Fragment {
    /**
     * Amount read from the service limits. getServiceData stores it in MB, then divides it by 1024
     * when it exceeds 1024 MB; unitMe names whichever unit applies.
     */
    public static double myquota = 0;
    /**
     * Traffic limit, or the download limit when no traffic limit is set. It is scaled like
     * myquota, with unitSas naming the unit.
     */
    public static double sasquota = 0;
    public static String unitMe;
    public static String unitSas;
    /**
     * Balance from the last successful getUserData; stays 0 until then.
     */
    public static long User_Blance = 0;
    /**
     * Account id as text, set by getUserData. It is null until the first success and feeds the QR
     * code, the logs screen and the toolbar title.
     */
    public static String ID;
    /**
     * Set to true when either subscription check fails; nothing in this class sets it back to
     * false.
     */
    public static boolean EXPIRED = false;
    View view;
    WebView webView;
    TextView txt_profile_name, txt_package_size_name, txt_sas_package_size_name
            , txt_days, txt_profile_balance, txt_profile_price,
            txt_profile_details, txt_sas_package, txt_available_package, txt_id
            , txt_name, txt_online, txt_last_update;
    CardView btn_charge, btn_more, card_code;
    Button btn_extend;
    KAlertDialog pDialog;
    /**
     * Reused for every encoding request and cleared first, so one chain's keys never leak into the
     * other's JSON.
     */
    HashMap<String, String> playloadMap = new HashMap<>();
    /**
     * Read inside onPageFinished, so it must be assigned before the encoding page is loaded.
     */
    JsonEncoder jsonEncoder;
    ProgressBar progressGega;
    ViewDialog dialog;
    WarningDialog warningDialog;
    ImageView img_online, image_qr;
    CircleIndicator indicator;
    ViewPager ultraViewPager;
    private SwipeRefreshLayout swipeContainer;
    private Bitmap bitmap;
    /**
     * Null until loadData runs; loadData always replaces it with a non-null list.
     */
    ArrayList<SavedUsersModel> array_users;
    LinearLayout lay_code, lay_refresh;
    /**
     * Last successful service response; null until then, which charge_by_balance checks before
     * building its prompt.
     */
    ServiceDataModel serviceModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main, container, false);
        txt_available_package = view.findViewById(R.id.txt_available_package);
        btn_charge = view.findViewById(R.id.btn_charge_main);
        btn_extend = view.findViewById(R.id.btn_extend_main);
        txt_profile_balance = view.findViewById(R.id.txt_profile_balance);
        txt_profile_price = view.findViewById(R.id.txt_profile_price);
        txt_profile_details = view.findViewById(R.id.txt_profile_details);
        swipeContainer = view.findViewById(R.id.swipeContainer);
        txt_profile_name = view.findViewById(R.id.txt_profile_name);
        txt_package_size_name = view.findViewById(R.id.txt_package_size_name);
        txt_sas_package = view.findViewById(R.id.txt_sas_package);
        progressGega = view.findViewById(R.id.progress);
        txt_days = view.findViewById(R.id.txt_days);
        btn_more = view.findViewById(R.id.btn_moreData);
        txt_sas_package_size_name = view.findViewById(R.id.txt_sas_package_size_name);
        txt_id = view.findViewById(R.id.txt_id);
        lay_code = view.findViewById(R.id.lay_code);
        txt_name = view.findViewById(R.id.txt_name);
        txt_online = view.findViewById(R.id.txt_online);
        img_online = view.findViewById(R.id.img_online);
        txt_last_update = view.findViewById(R.id.txt_last_update);
        lay_refresh = view.findViewById(R.id.lay112);
        webView = view.findViewById(R.id.web_encode);
        // Scripts must be on for the javascript: URLs used by both payload chains. The page can
        // call back into the app through the object exposed under the name "Android".
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.addJavascriptInterface(new WebAppInterface(view.getContext()), "Android");
        dialog = new ViewDialog(getActivity());
        warningDialog = new WarningDialog(getActivity());
        ultraViewPager = view.findViewById(R.id.view_pager);
        image_qr = view.findViewById(R.id.image_qr);
        card_code = view.findViewById(R.id.card_code);
        btn_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), WebViewer.class));
            }
        });

        btn_charge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), ChargeActivity.class));
            }
        });

        btn_extend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                charge_by_balance();
            }
        });

        // First load happens as soon as the view is built, without showing the swipe spinner.
        fetchTimelineAsync();

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchTimelineAsync();
            }
        });

        lay_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner turned on here is turned off by whichever service or dashboard
                // callback returns first.
                fetchTimelineAsync();
                swipeContainer.setRefreshing(true);
            }
        });

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_red_light,
                android.R.color.holo_red_light,
                android.R.color.holo_red_light);

        view.findViewById(R.id.card_balance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), ChargeActivity.class));
            }
        });

        view.findViewById(R.id.btn_add_balance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), ChargeActivity.class));
            }
        });

        view.findViewById(R.id.card_gega).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), ExtensionsActivity.class));
            }
        });

        view.findViewById(R.id.btn_change_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), ActivityProfilesList.class));
            }
        });

        card_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the code panel. Each time it opens, the QR bitmap is rebuilt from the
                // current ID, so it reflects the latest getUserData result.
                if (lay_code.getVisibility() == View.VISIBLE) {
                    lay_code.setVisibility(View.GONE);
                } else {
                    lay_code.setVisibility(View.VISIBLE);
                    QRGEncoder qrgEncoder = new QRGEncoder(ID, null, "PHONE_TYPE", 400);
                    bitmap = qrgEncoder.getBitmap();
                    image_qr.setImageBitmap(bitmap);
                }
            }
        });

        view.findViewById(R.id.card_inbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The account id travels to the logs screen as the "id" extra.
                Intent inte = new Intent(MainFragment.this.view.getContext(), ActivityLogs.class);
                inte.putExtra("id", ID);
                startActivity(inte);
            }
        });
        return view;
    }

    /**
     * The three requests run in parallel and their callbacks can arrive in any order. Only
     * getServiceData and getDashboard stop the refresh spinner; getUserData leaves it alone.
     */
    private void fetchTimelineAsync() {
        getServiceData();
        getUserData();
        getDashboard();
    }


    private void getDashboard() {
        // A new Retrofit instance is built on every call, as in the other request methods of this
        // class.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiUtils.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        APIService DataService = retrofit.create(APIService.class);

        Call<DashboardModel> call = DataService.getDashboard("Bearer " + ApiUtils.KEY);

        call.enqueue(new Callback<DashboardModel>() {
            @Override
            public void onResponse(Call<DashboardModel> call, Response<DashboardModel> response) {
                // The spinner is stopped and the time stamped for any HTTP response, including
                // error codes, but not on a network failure.
                swipeContainer.setRefreshing(false);
                // Produces a clock time such as "14 : 05 : 09", with spaces around each colon.
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "HH : mm : ss", Locale.US);
                String time = dateFormat.format(new Date());
                txt_last_update.setText(time);

                if (!response.isSuccessful()) {
                    Toast.makeText(view.getContext(), response.message(), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                DashboardModel model = response.body();
                // Only the remaining days are used from the dashboard response.
                txt_days.setText(String.valueOf(model.getData().getRemainingDays()));
            }

            @Override
            public void onFailure(Call<DashboardModel> call, Throwable t) {
                swipeContainer.setRefreshing(false);
            }
        });
    }


    private void getServiceData() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiUtils.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        APIService DataService = retrofit.create(APIService.class);

        Call<ServiceDataModel> call = DataService.getServiceData("Bearer " + ApiUtils.KEY);

        call.enqueue(new Callback<ServiceDataModel>() {
            @Override
            public void onResponse(Call<ServiceDataModel> call, Response<ServiceDataModel> response) {
                // The spinner is cleared before the success check, so an error code also ends the
                // refresh.
                swipeContainer.setRefreshing(false);
                if (!response.isSuccessful()) {
                    warningDialog.showDialog(response.message());
                    return;
                }
                serviceModel = response.body();


                // The quota comes from the combined byte limit if present, otherwise from the
                // receive-only limit. When both are missing, myquota is 0 and only sasquota is
                // read.
                if (serviceModel.getData().getLimits().getRxtxBytes() == null && serviceModel.getData().getLimits().getRxBytes() == null) {
                    myquota = 0;
                    try {
                        if (serviceModel.getData().getTrafficLimit() == null) {
                            // Dividing by 1024 * 1024 turns bytes into MB; for example
                            // 5,368,709,120 bytes gives 5120 MB.
                            sasquota = serviceModel.getData().getDownload_limit() / (1024 * 1024);
                        } else {
                            sasquota = serviceModel.getData().getTrafficLimit() / (1024 * 1024);
                        }
                    } catch (Exception e) {
                        // Only this branch is guarded. A failure reading the limit is logged and
                        // leaves sasquota at its previous value.
                        e.printStackTrace();
                    }
                } else {
                    // The combined limit wins when both byte limits are present.
                    if (serviceModel.getData().getLimits().getRxtxBytes() == null) {
                        myquota = serviceModel.getData().getLimits().getRxBytes() / (1024 * 1024);
                    } else {
                        myquota = serviceModel.getData().getLimits().getRxtxBytes() / (1024 * 1024);
                    }
                    // Same choice as in the first branch: the traffic limit is preferred, and the
                    // download limit is used only when it is null.
                    if (serviceModel.getData().getTrafficLimit() == null) {
                        sasquota = serviceModel.getData().getDownload_limit() / (1024 * 1024);
                    } else {
                        sasquota = serviceModel.getData().getTrafficLimit() / (1024 * 1024);
                    }
                }

                // The percentage is taken while both values are still in MB, before any GB
                // rescaling. For example, 512 of 2048 gives 25. A sasquota of 0 makes the quotient
                // infinite or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
                progressGega.setProgress((int) ((myquota / sasquota) * 100));
                unitMe = "";
                unitSas = "";
                // Values strictly above 1024 MB are shown in GB: 5120 becomes 5 GB, while exactly
                // 1024 stays 1024 MB.
                if (myquota > 1024) {
                    myquota = myquota / 1024;
                    unitMe = view.getContext().getString(R.string.gb);
                } else {
                    unitMe = view.getContext().getString(R.string.mb);
                }

                if (sasquota > 1024) {
                    sasquota = sasquota / 1024;
                    unitSas = view.getContext().getString(R.string.gb);
                } else {
                    unitSas = view.getContext().getString(R.string.mb);
                }

                txt_profile_price.setText(serviceModel.getData().getPrice() + " " + view.getContext().getString(R.string.pound));
                // Truncates to two decimals rather than rounding, so 1.23789 shows as 1.23.
                txt_available_package.setText(String.valueOf(Math.floor(myquota * 100) / 100));
                txt_package_size_name.setText(unitMe);
                txt_sas_package.setText(String.valueOf(Math.floor(sasquota * 100) / 100));
                txt_sas_package_size_name.setText(unitSas);
                if (TextUtils.isEmpty(serviceModel.getData().getDescription())) {
                    txt_profile_details.setText("");
                } else {
                    // A literal "null" text in the description is treated like a missing one.
                    if (serviceModel.getData().getDescription().equals("null")) {
                        txt_profile_details.setText("");
                    } else {
                        txt_profile_details.setText(serviceModel.getData().getDescription());
                    }
                }

                txt_profile_name.setText(serviceModel.getData().getProfileName());

                // The status flag picks both the label and the colored dot.
                if (serviceModel.getData().getStatus()) {
                    txt_online.setText(view.getContext().getString(R.string.online));
                    img_online.setImageDrawable(view.getContext().getResources().getDrawable(R.drawable.circle_online));
                } else {
                    txt_online.setText(view.getContext().getString(R.string.offline));
                    img_online.setImageDrawable(view.getContext().getResources().getDrawable(R.drawable.circle_offline));
                }
                // A failed expiration check takes precedence and offers activation ("act"). Only
                // when expiration passes but traffic fails is an extension offered. Either case
                // marks the account EXPIRED. No prompt is shown once the screen has been left.
                if (!serviceModel.getData().getSubscriptionStatus().getExpiration() || (!serviceModel.getData().getSubscriptionStatus().getTraffic())) {
                    EXPIRED = true;
                    // EXPIRED is still recorded when the fragment is detached; only the prompt is
                    // skipped, since getString needs an attached fragment.
                    if (!isAdded()) {
                        return;
                    }
                    if (!serviceModel.getData().getSubscriptionStatus().getExpiration()) {
                        requestActive(getString(R.string.awant_act), getString(R.string.you_expire), "act");
                    } else {
                        requestActive(getString(R.string.no_package), getString(R.string.expired_package), "extend");
                    }
                }
            }

            @Override
            public void onFailure(Call<ServiceDataModel> call, Throwable t) {
                swipeContainer.setRefreshing(false);
                warningDialog.showDialog(view.getContext().getString(R.string.err_to_connect));
            }
        });
    }


    /**
     * The first argument becomes the dialog body and the second the title. The dir value "act"
     * renews from balance; any other value opens the extensions screen. Cancel has no listener
     * here, so it only closes the dialog.
     */
    private void requestActive(String content, String Title, String dir) {
        final KAlertDialog dialog = new KAlertDialog(view.getContext(), -2);
        dialog.setTitleText(Title)
                .setContentText(content)
                .setConfirmText(getString(R.string.ok))
                .setCancelText(getString(R.string.later))
                .setConfirmClickListener(new KAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(KAlertDialog kAlertDialog) {
                        if (dir.equals("act")) {
                            charge_by_balance();
                            dialog.dismissWithAnimation();
                        } else {
                            startActivity(new Intent(view.getContext(), ExtensionsActivity.class));
                            dialog.dismissWithAnimation();
                        }
                    }
                });
        dialog.show();
    }

    private void getUserData() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiUtils.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        APIService DataService = retrofit.create(APIService.class);

        Call<UserDataModel> call = DataService.getUserData("Bearer " + ApiUtils.KEY);

        call.enqueue(new Callback<UserDataModel>() {
            @Override
            public void onResponse(Call<UserDataModel> call, Response<UserDataModel> response) {

                // An error code shows a toast and skips every field below, including ID and the
                // service restarts.
                if (!response.isSuccessful()) {
                    Toast.makeText(view.getContext(), response.message(), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                UserDataModel model = response.body();
                // Cached in the static field so the value survives beyond this view.
                User_Blance = model.getData2().getBalance();

                txt_profile_balance.setText(model.getData2().getBalance() + " " + view.getContext().getString(R.string.pound));

                // The quick sign-in offer is made only when the active base URL is BASE_URL_IN and
                // the screen is still shown.
                if (isAdded() && ApiUtils.BASE_URL.equals(ApiUtils.BASE_URL_IN)) {
                    putFastData(model.getData2().getUsername());
                }

                txt_name.setText(model.getData2().getName());
                // ID is updated before the toolbar and services use it, so they all get the fresh
                // value.
                ID = String.valueOf(model.getData2().getId());
                txt_id.setText(String.valueOf(model.getData2().getId()));
                // Writes to a static toolbar held by MainActivity, not to a view owned by this
                // fragment.
                MainActivity.toolbar.setTitle(view.getContext().getString(R.string.acc_id) + " " + ID);

                // Both background services are restarted with the id on every successful fetch,
                // not just the first.
                MyFirebaseInstanceIDService.start_service_again(ID);
                MyService.start_service_again(ID);

            }

            // Network failures are ignored, so user fields keep their previous values.
            @Override
            public void onFailure(Call<UserDataModel> call, Throwable t) {

            }
        });
    }

    /**
     * Reloads the stored list, then offers to save the username only if no saved entry has an
     * equal username. Because it runs on each successful refresh, the offer repeats until the user
     * accepts.
     */
    private void putFastData(final String mac_num) {
        loadData();

        boolean check = false;

        // A linear scan with no early exit; one match is enough to suppress the prompt.
        for (SavedUsersModel p : array_users) {
            if (p.getUsername().equals(mac_num)) {
                check = true;
            }
        }
        if (!check) {
            final KAlertDialog dialog = new KAlertDialog(getContext(), -2);
            dialog.setTitleText(getString(R.string.fast_sign_in))
                    .setContentText(getString(R.string.want_save_data))
                    .setConfirmText(getString(R.string.save))
                    .setCancelText(getString(R.string.no_thanks))
                    .setConfirmClickListener(new KAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(KAlertDialog kAlertDialog) {
                            // Saved with a null second value, so only the username is stored.
                            insertItem(mac_num, null);
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        }
    }

    /**
     * Appends, persists the whole list, then reloads, so array_users matches what was written.
     */
    private void insertItem(String text, String text2) {
        SavedUsersModel newModel = new SavedUsersModel(text, text2);
        array_users.add(newModel);
        saveData();
        loadData();
    }

    private void saveData() {
        // The entire list is written as one JSON string under "task list" in the "users_data"
        // file. apply() writes to disk in the background.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("users_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(array_users);
        editor.putString("task list", json);
        editor.apply();
    }

    private void loadData() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("users_data", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // A missing key gives null JSON; Gson then returns null, which is replaced by an empty
        // list below.
        String json = sharedPreferences.getString("task list", null);
        // The TypeToken keeps the element type, so Gson builds SavedUsersModel objects rather than
        // generic maps.
        Type type = new TypeToken<ArrayList<SavedUsersModel>>() {
        }.getType();
        array_users = gson.fromJson(json, type);

        if (array_users == null) {
            array_users = new ArrayList<>();
        }
    }

    /**
     * Reads the name and price from serviceModel, so it does nothing until getServiceData has
     * succeeded at least once. On confirm, a non-cancelable progress dialog stays up until
     * post_the_data2 dismisses it.
     */
    private void charge_by_balance() {
        // Returning here also covers the extend button pressed before any service data has
        // arrived.
        if (serviceModel == null) {
            return;
        }
        new KAlertDialog(view.getContext(), 3)
                .setTitleText(view.getResources().getString(R.string.are_you_sure))
                .setContentText(view.getResources().getString(R.string.do_you_want_to_renew) + serviceModel.getData().getProfileName()
                        + view.getResources().getString(R.string.and_pay) + serviceModel.getData().getPrice() + "  " + view.getResources().getString(R.string.pound))
                .setConfirmText(view.getResources().getString(R.string.yes_iam_sure))
                .setCancelText(view.getResources().getString(R.string.no_thanks))
                .setConfirmClickListener(new KAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(KAlertDialog sDialog) {

                        sDialog.dismissWithAnimation();
                        // The progress dialog is stored in a field because post_the_data2
                        // dismisses it from a later callback.
                        pDialog = new KAlertDialog(getContext(), 5);
                        pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                        pDialog.setTitleText(getString(R.string.loading));
                        pDialog.setCancelable(false);
                        pDialog.show();
                        chargeNow2();
                    }
                })
                .show();
    }

    /**
     * Anchored at both ends: it needs a MAC number, six two-digit hex groups joined by ':' or '-'.
     * For example, "00:1A:2B:3C:4D:5E" matches and "a:b:c:d:e:f:" does not.
     */
    public boolean validate(final String input) {
        // With both anchors in the pattern, find() gives the same answer as a full match.
        String macAddressReg = "^([a-fA-F0-9]{2}[:-]){5}[a-fA-F0-9]{2}$";
        Pattern pattern = Pattern.compile(macAddressReg);
        Matcher matcher = pattern.matcher(input);
        return matcher.find();
    }


    /**
     * Builds a string of x characters, each drawn uniformly by SecureRandom from 62 letters and
     * digits. A length below 1 throws IllegalArgumentException.
     */
    private String generateRandomString(int x) {
        String lowerAlphabet = "abcdefghijklmnopqrstuvwxyz";

        String alphabet = (lowerAlphabet + lowerAlphabet.toUpperCase() + "0123456789");

        SecureRandom secureRandom = new SecureRandom();

        // The length check runs only after the alphabet is built, but before anything is drawn.
        if (x < 1) throw new IllegalArgumentException();

        StringBuilder sb = new StringBuilder(x);

        for (int i = 0; i < x; i++) {

            int ndx = secureRandom.nextInt(alphabet.length());
            char c = alphabet.charAt(ndx);

            System.out.format("%d\t:\t%c%n", ndx, c);

            sb.append(c);
        }
        System.out.println("aaaaaaaa" + sb.toString());
        return sb.toString();
    }

    /**
     * The charge payload carries only a fresh 10-character uuid. Clearing the map first drops any
     * username and password left over from getKey.
     */
    private void chargeNow2() {
        playloadMap.clear();

        playloadMap.put("uuid", generateRandomString(10));

        jsonEncoder = new JsonEncoder(playloadMap);
        getPlayload_and_post_Data2();
    }

    private void getPlayload_and_post_Data2() {
        // PAYLOAD is reset before loading, so the poll below waits for a value produced by this
        // request and not an older one.
        ApiUtils.PAYLOAD = null;
        webView.loadUrl("file:///android_asset/WWW/index2.html");
        // Setting a new client replaces the previous one, so the page-finished hook continues the
        // charge chain rather than the key chain.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The encoder's JSON is placed inside single quotes as the argument to the page's
                // key() function.
                webView.loadUrl("javascript:key('" + jsonEncoder.getJson() + "')");
                waitForPlayLoad2();
            }
        });
    }

    private void waitForPlayLoad2() {
        // The Handler is tied to the current thread's looper, so each check runs on that thread
        // once a second.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // There is no limit on retries; each empty check schedules the next one, 1000 ms
                // later.
                if (ApiUtils.PAYLOAD == null) {
                    Log.d("Repeat In Main Fragment", "to get Playload");
                    waitForPlayLoad2();
                } else {
                    post_the_data2();
                }
            }
        }, 1000);
    }

    private void post_the_data2() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiUtils.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        APIService apiService = retrofit.create(APIService.class);
        // Posts the payload produced by the page, not the raw map.
        PayloadBody payloadBody = new PayloadBody(ApiUtils.PAYLOAD);
        apiService.charge_balance2(payloadBody, "Bearer " + ApiUtils.KEY).enqueue(new Callback<ChargeModel>() {
            @Override
            public void onResponse(Call<ChargeModel> call, Response<ChargeModel> response) {
                // The progress dialog is dismissed before either outcome is handled.
                pDialog.dismiss();
                if (!response.isSuccessful()) {
                    // Any HTTP error code sends the user back to the splash screen and closes the
                    // current activity.
                    startActivity(new Intent(MainFragment.this.view.getContext(), SplashScreen.class));
                    getActivity().finish();
                    Toast.makeText(MainFragment.this.view.getContext(), "Response Error 1", Toast.LENGTH_SHORT).show();
                    Log.d("errrrrrr", response.message());
                } else {
                    // A successful HTTP reply still needs status 200 in the body. Any other body
                    // status is reported as insufficient balance.
                    if (response.body().getStatus() == 200) {
                        new KAlertDialog(view.getContext(), 2)
                                .setTitleText(view.getResources().getString(R.string.nice))
                                .setContentText(view.getResources().getString(R.string.successfull_balance_charge))
                                .show();

                        // Both branches end in fetchTimelineAsync, since startGettingKeyAgain only
                        // refreshes.
                        if (ApiUtils.BASE_URL_IN.equals(ApiUtils.BASE_URL)) {
                            startGettingKeyAgain();
                        } else {
                            fetchTimelineAsync();
                        }

                    } else {
                        new KAlertDialog(view.getContext(), 1)
                                .setTitleText(view.getResources().getString(R.string.something_went_wrong))
                                .setContentText(view.getResources().getString(R.string.no_enough_balance))
                                .show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ChargeModel> call, Throwable t) {
                pDialog.dismiss();
                new KAlertDialog(view.getContext(), 1)
                        .setTitleText(view.getResources().getString(R.string.something_went_wrong))
                        .setContentText(view.getResources().getString(R.string.err_to_connect))
                        .show();
                Log.d("Errorrr", String.valueOf(t.getMessage()));
            }
        });
    }

    /**
     * Only refreshes the dashboard; it does not call getKey or request a new token.
     */
    private void startGettingKeyAgain() {
        fetchTimelineAsync();
    }

    /**
     * Encodes the credentials with the same WebView mechanism as the charge chain; the result is
     * sent to post_the_data.
     */
    private void getKey(String username, String password) {
        playloadMap.clear();

        playloadMap.put("username", username);
        playloadMap.put("password", password);
        jsonEncoder = new JsonEncoder(playloadMap);
        getPlayload_and_post_Data();
    }

    private void getPlayload_and_post_Data() {
        // Same reset-then-load sequence as the charge chain, but this client continues with
        // waitForPlayLoad.
        ApiUtils.PAYLOAD = null;
        webView.loadUrl("file:///android_asset/WWW/index2.html");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webView.loadUrl("javascript:key('" + jsonEncoder.getJson() + "')");
                waitForPlayLoad();
            }
        });
    }

    /**
     * Polls once per second without limit until the page has set ApiUtils.PAYLOAD, then posts it.
     */
    private void waitForPlayLoad() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (ApiUtils.PAYLOAD == null) {
                    Log.d("Repeat In Main Fragment", "to get Playload");
                    waitForPlayLoad();
                } else {
                    post_the_data();
                }
            }
        }, 1000);
    }

    private void post_the_data() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiUtils.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        APIService apiService = retrofit.create(APIService.class);
        PayloadBody payloadBody = new PayloadBody(ApiUtils.PAYLOAD);
        // No bearer header is sent here, since this request is what obtains the token.
        apiService.getKey(payloadBody).enqueue(new Callback<UserKeyModel>() {
            @Override
            public void onResponse(Call<UserKeyModel> call, Response<UserKeyModel> response) {
                if (!response.isSuccessful()) {
                    startActivity(new Intent(view.getContext(), SplashScreen.class));
                    getActivity().finish();
                } else {
                    // The new token replaces ApiUtils.KEY before the refresh, so the three reloads
                    // authenticate with it.
                    ApiUtils.KEY = response.body().getToken();
                    fetchTimelineAsync();
                }
            }

            @Override
            public void onFailure(Call<UserKeyModel> call, Throwable t) {
                // Both network failure and an HTTP error code return the user to the splash
                // screen.
                startActivity(new Intent(view.getContext(), SplashScreen.class));
                getActivity().finish();

                Log.d("Errorrr", String.valueOf(t.getMessage()));
            }
        });
    }
}
