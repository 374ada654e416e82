// Plain stand-in for the SIP SDK: the Application base class that owns the AbtoPhone and the SDK database.
package org.welrivel.sdk;

import android.app.Application;
import android.content.ContentProvider;

import org.welrivel.db.DBProvider;

public class AbtoApplication extends Application implements AbtoApplicationInterface {
    private AbtoPhone abtoPhone;
    private DBProvider provider;

    @Override
    public void onCreate() {
        super.onCreate();
        abtoPhone = AbtoPhone.init(this);
    }

    public AbtoPhone getAbtoPhone() {
        return abtoPhone;
    }

    /** The SDK database is used in-process; it is created on first use and is not declared in the manifest. */
    @Override
    public synchronized ContentProvider getContentProvider() {
        if (provider == null) {
            provider = new DBProvider();
            provider.attachInfo(this, null);
        }
        return provider;
    }
}
