package com.melvalor.android;

import android.support.annotation.NonNull;

/**
 * The configuration needed to start the Android Personalization SDK.
 * Use the ClientConfiguration.Builder to create an instance of ClientConfiguration.
 */
public class ClientConfiguration {
    private String account;
    private String dataset;
    /**
     * Boxed, so it stays null if the builder never set it; callers unboxing it must handle null.
     */
    private Boolean usePushNotifications;

    /**
     * Private so that only the nested Builder can create instances and assign the fields directly.
     */
    private ClientConfiguration() {
        // left empty because Builder needs to modify it
    }

    /**
     * Returns the account Id from the configuration file.
     *
     * @return The account Id.
     */
    public String getAccount() {
        return account;
    }

    /**
     * Returns the dataset from the configuration file.
     *
     * @return The dataset.
     */
    public String getDataset() {
        return dataset;
    }

    /**
     * Whether the client has set up push notification.
     *
     * @return Whether the client has set up push notification.
     */
    public Boolean usePushNotifications() {
        return usePushNotifications;
    }

    /**
     * The Builder used to build instances of {@link ClientConfiguration}.
     * Call any of the methods that correspond to fields in the configuration file and any
     *    fields you would like to set the values for.
     */
    public static class Builder {
        private ClientConfiguration clientConfiguration = new ClientConfiguration();

        /**
         * Sets the account field in the configuration file.
         * @param value The account string (this cannot be null).
         * @return The Builder instance with the account set.
         */
        public Builder account(@NonNull String value) {
            // The annotation is the only null guard; the value is stored as given.
            clientConfiguration.account = value;
            return this;
        }

        /**
         * Sets the dataset field in the configuration file.
         * @param value The dataset string.
         * @return The Builder instance with the dataset set.
         */
        public Builder dataset(@NonNull String value) {
            clientConfiguration.dataset = value;
            return this;
        }

        /**
         * Sets the usePushNotifications field in the configuration file.
         * @param value Whether push notifications are used.
         * @return The Builder instance with usePushNotifications set.
         */
        public Builder usePushNotifications(Boolean value) {
            clientConfiguration.usePushNotifications = value;
            return this;
        }

        /**
         * Constructs the ClientConfiguration object from the currently set fields.
         * This can be used to create multiple ClientConfiguration objects.
         * @return The ClientConfiguration object.
         */
        public ClientConfiguration build() {
            // Hands off the instance built so far and starts a fresh, empty one. Setter calls
            // after build() never change an object already returned. Fields are not carried over
            // either: each new configuration must set every field again.
            final ClientConfiguration ret = clientConfiguration;
            clientConfiguration = new ClientConfiguration();
            return ret;
        }
    }
}
