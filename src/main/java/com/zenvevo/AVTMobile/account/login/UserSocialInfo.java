/*
 * Holds one user's sign-up data as strings that all start empty. The source is fixed at
 * construction, and only the email and the two names can be changed afterwards. Every getter maps
 * a null field to an empty string, so callers never get null back.
 */
package com.zenvevo.AVTMobile.account.login;

public class UserSocialInfo
{
    private String signupSource   = "";
    private String email          = "";
    private String fName          = "";
    private String lName          = "";
    private String socialAccountName   = "";
    private String dayOfBirthday  = "";
    private String socialAccountId      = "";
    private String socialLink     = "";
    private String socialUserName = "";
    private String gender         = "";

    /**
     * The source is the only field set here; the activities tag records built from typed names
     * with App.
     */
    public UserSocialInfo(String signupSource)
    {
        this.signupSource = signupSource;
    }

    public String getSignupSource()
    {
        return returnNotNull(this.signupSource);
    }

    public String getEmail()
    {
        return returnNotNull(this.email);
    }

    public void setEmail(String email)
    {
        // Stored as given, null included; getEmail then returns an empty string.
        this.email = email;
    }

    public String getfName()
    {
        return returnNotNull(this.fName);
    }

    public void setfName(String fName)
    {
        this.fName = fName;
    }

    public String getlName()
    {
        return returnNotNull(this.lName);
    }

    public void setlName(String lName)
    {
        this.lName = lName;
    }

    public String getSocialAccountName()
    {
        return returnNotNull(this.socialAccountName);
    }

    public String getDayOfBirthday()
    {
        return returnNotNull(this.dayOfBirthday);
    }

    public String getSocialAccountId()
    {
        return returnNotNull(this.socialAccountId);
    }

    public String getSocialLink()
    {
        return returnNotNull(this.socialLink);
    }

    public String getSocialUserName()
    {
        return returnNotNull(this.socialUserName);
    }

    public String getGender()
    {
        return returnNotNull(this.gender);
    }

    // true when no email has been set yet
    public boolean isEmailMissing()
    {
        // Checks the raw field, so setEmail(null) and setEmail("") both count as missing, while a
        // single space does not.
        return (this.email == null || this.email.length() <= 0);
    }

    private String returnNotNull(String src)
    {
        return src != null ? src : "";
    }
}
