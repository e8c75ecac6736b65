package com.braledor.casper_net.Models;

/**
 * The subscriber's package. Byte counts are Long, as they pass 2 GB; the ones the fragment checks
 * for null may be missing from the response.
 */
public class ServiceDataModel {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String profileName;
        private Long price;
        private String description;
        private Boolean status;
        private Long trafficLimit;
        private Long download_limit;
        private Limits limits;
        private SubscriptionStatus subscriptionStatus;

        public String getProfileName() {
            return profileName;
        }

        public Long getPrice() {
            return price;
        }

        public String getDescription() {
            return description;
        }

        /** Whether the subscriber is online now. */
        public Boolean getStatus() {
            return status;
        }

        public Long getTrafficLimit() {
            return trafficLimit;
        }

        public Long getDownload_limit() {
            return download_limit;
        }

        public Limits getLimits() {
            return limits;
        }

        public SubscriptionStatus getSubscriptionStatus() {
            return subscriptionStatus;
        }
    }

    /** The bytes left in the package: rx+tx together, or rx only. */
    public static class Limits {
        private Long rxtxBytes;
        private Long rxBytes;

        public Long getRxtxBytes() {
            return rxtxBytes;
        }

        public Long getRxBytes() {
            return rxBytes;
        }
    }

    /** Each flag is true while that part of the subscription holds. */
    public static class SubscriptionStatus {
        private Boolean expiration;
        private Boolean traffic;

        public Boolean getExpiration() {
            return expiration;
        }

        public Boolean getTraffic() {
            return traffic;
        }
    }
}
