// Plain stand-in for the SIP SDK: the interface AbtoPhone casts the Application to.
package org.welrivel.sdk;

/** Implemented by the Application; gives the SDK its own database (accounts, call log, messages). */
public interface AbtoApplicationInterface {
    android.content.ContentProvider getContentProvider();
}
