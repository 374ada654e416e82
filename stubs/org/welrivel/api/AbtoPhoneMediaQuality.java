// Plain stand-in for the SIP SDK: call media statistics (the stand-in engine carries no media, so it has none).
package org.welrivel.api;

public class AbtoPhoneMediaQuality {
}
