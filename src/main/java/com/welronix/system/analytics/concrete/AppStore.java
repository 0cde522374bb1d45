/*
 * Maps each app store to a short name and a way to open an app's listing in it. Stores with a link
 * put their identifier into a store-specific URL and pass it to ConcreteApplication.gotoURL, while
 * GENERIC and FUHU do nothing.
 */
package com.welronix.system.analytics.concrete;

import com.welronix.system.ConcreteApplication;

public enum AppStore {

    /**
     * The package name is fetched while the enum class initializes, so ConcreteApplication must
     * already be available when AppStore is first used.
     */
    GOOGLE("google", ConcreteApplication.getConcreteApplication().getComponentPackageName()) {
        @Override
        public void openStore(String identifier) {
            ConcreteApplication.getConcreteApplication().gotoURL("market://details?id=" + identifier);
        }
    },

    AMAZON("amazon", ConcreteApplication.getConcreteApplication().getComponentPackageName()) {
        @Override
        public void openStore(String identifier) {
            ConcreteApplication.getConcreteApplication().gotoURL("http://www.amazon.com/gp/mas/dl/android?p=" + identifier);
        }
    },

    GENERIC("generic", "") {
        @Override
        public void openStore(String identifier) {
            // Do nothing
        }
    },

    FUHU("fuhu", "") {
        @Override
        public void openStore(String identifier) {
            // Do nothing
        }
    },

    SAMSUNG("samsung", ConcreteApplication.getConcreteApplication().getComponentPackageName()) {
        @Override
        public void openStore(String identifier) {
            ConcreteApplication.getConcreteApplication().gotoURL("samsungapps://ProductDetail/" + identifier);
        }
    },

    DT("dt", ConcreteApplication.getConcreteApplication().getComponentPackageName()) {
        @Override
        public void openStore(String identifier) {
            // Same as Google
            ConcreteApplication.getConcreteApplication().gotoURL("market://details?id=" + identifier);
        }
    };

    private final String myIdentifier;
    private final String name;

    private AppStore(String name, String identifier) {
        this.name = name;
        myIdentifier = identifier;
    }

    public String getStoreName() {
        return name;
    }

    /**
     * Opens the listing for the identifier given at construction, which is the application's
     * package name for the stores with a link and empty for the others.
     */
    public void openStore() {
        openStore(myIdentifier);
    }

    abstract public void openStore(String identifier);
}
