/*
 * Retrofit interface for the provider API. Three GETs read the dashboard, the service package and
 * the user data, each sending the Authorization header. Two POSTs send a PayloadBody: charge sends
 * the header too, and login sends none. Each method returns a Call that has not yet been executed.
 */
package com.braledor.casper_net.NetworkService;

import com.braledor.casper_net.Models.ChargeModel;
import com.braledor.casper_net.Models.DashboardModel;
import com.braledor.casper_net.Models.PayloadBody;
import com.braledor.casper_net.Models.ServiceDataModel;
import com.braledor.casper_net.Models.UserDataModel;
import com.braledor.casper_net.Models.UserKeyModel;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface APIService {
    @GET("dashboard")
    Call<DashboardModel> getDashboard(@Header("Authorization") String auth);

    @GET("service")
    Call<ServiceDataModel> getServiceData(@Header("Authorization") String auth);

    @GET("user")
    Call<UserDataModel> getUserData(@Header("Authorization") String auth);

    @POST("charge")
    Call<ChargeModel> charge_balance2(@Body PayloadBody body, @Header("Authorization") String auth);

    @POST("login")
    Call<UserKeyModel> getKey(@Body PayloadBody body);
}
