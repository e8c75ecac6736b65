/*
 * Dashboard response; getData is null when the response lacks data, otherwise it gives the days
 * remaining.
 */
package com.braledor.casper_net.Models;

public class DashboardModel {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private long remainingDays;

        public long getRemainingDays() {
            return remainingDays;
        }
    }
}
