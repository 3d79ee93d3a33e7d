/*
 * Authenticated user's profile and tickets; setStats fills uid, lastname and firstname from the
 * attributes array.
 */
package ru.ixleno.eRSL.models;

public class UserInfo {

    public String uid;
    public String email;
    public String firstname;
    public String lastname;

    public String serviceTicket;
    public String ticketGrantingTicketUrl;
    public authUserAttributes[] attributes;

    public String accessToken;

    public void setAccessToken(String AT) {
        accessToken = AT;
    }

    /**
     * Scans each attribute entry in order, so a later non-null value overrides an earlier one and
     * null values keep the current field; attributes must be non-null.
     */
    public void setStats() {
        for (int i = 0; i < attributes.length; i++) {
            if (attributes[i].uid != null)
                uid = attributes[i].uid;
            if (attributes[i].lastname != null)
                lastname = attributes[i].lastname;
            if (attributes[i].firstname != null)
                firstname = attributes[i].firstname;
        }
    }

    public class authUserAttributes {
        public String lastname;
        public String firstname;
        public String uid;
    }

}
