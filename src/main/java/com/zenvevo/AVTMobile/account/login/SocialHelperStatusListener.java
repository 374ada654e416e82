/*
 * Three callbacks both login activities implement: a ready record, a failure, and a record lacking
 * an email.
 */
package com.zenvevo.AVTMobile.account.login;

interface SocialHelperStatusListener
{
    void processSuccessfulConnect(UserSocialInfo userInfo);
    void onFail();
    void processEmailNotFount(UserSocialInfo userInfo);
}
