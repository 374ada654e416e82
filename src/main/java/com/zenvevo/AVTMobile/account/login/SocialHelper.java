/*
 * Declares no members; its type bound requires an Activity that also implements
 * SocialHelperStatusListener.
 */
package com.zenvevo.AVTMobile.account.login;

import android.app.Activity;

public abstract class SocialHelper<T extends Activity & SocialHelperStatusListener>
{
}
