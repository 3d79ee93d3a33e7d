/*
 * Keeps the signed-in user's details in the private SharedPreferences file "user" under seven
 * string keys. saveUserInfo writes them, getUserInfo reads them back into a new UserInfo,
 * deleteUserInfo blanks them, getToken reads only the token and isLoggedIn tests uid. Each of the
 * five methods opens the preferences anew from the stored Context, so nothing is cached between
 * calls.
 */
package ru.ixleno.eRSL.libraries;

import android.content.Context;
import android.content.SharedPreferences;

import ru.ixleno.eRSL.models.UserInfo;

public class User {

    Context context;

    public User(Context context) {
        this.context = context;
    }

    public void saveUserInfo(UserInfo userInfo) //сохранить информацию о юзере
    {
        SharedPreferences sPref = context.getSharedPreferences("user", context.MODE_PRIVATE); //сохраняем в настройке
        SharedPreferences.Editor ed = sPref.edit();
        // Only the seven string fields are stored; attributes is not, so getUserInfo always
        // returns it as null.
        ed.putString("uid", userInfo.uid);
        ed.putString("email", userInfo.email);
        ed.putString("firstname", userInfo.firstname);
        ed.putString("lastname", userInfo.lastname);
        ed.putString("serviceTicket", userInfo.serviceTicket);
        ed.putString("ticketGrantingTicketUrl", userInfo.ticketGrantingTicketUrl);
        ed.putString("accessToken", userInfo.accessToken);
        // commit() writes synchronously before returning, so a read made right after this call
        // sees the new values.
        ed.commit();
    }

    public UserInfo getUserInfo()   //получить информацию об аутентифицированном пользователе
    {
        UserInfo userInfo = new UserInfo();

        SharedPreferences sPref = context.getSharedPreferences("user", context.MODE_PRIVATE);
        // A missing key reads as "", so a user who was never saved comes back with every field
        // empty.
        userInfo.uid = sPref.getString("uid", "");
        userInfo.email = sPref.getString("email", "");
        userInfo.firstname = sPref.getString("firstname", "");
        userInfo.lastname = sPref.getString("lastname", "");
        userInfo.serviceTicket = sPref.getString("serviceTicket", "");
        userInfo.ticketGrantingTicketUrl = sPref.getString("ticketGrantingTicketUrl", "");
        userInfo.accessToken = sPref.getString("accessToken", "");

        return userInfo;
    }

    public void deleteUserInfo() //удалить информацию о юзере
    {
        SharedPreferences sPref = context.getSharedPreferences("user", context.MODE_PRIVATE); //сохраняем в настройке
        SharedPreferences.Editor ed = sPref.edit();
        // Keys are set to "" rather than removed, which gives the same reads as a never-saved user
        // and makes isLoggedIn return false.
        ed.putString("uid", "");
        ed.putString("email", "");
        ed.putString("firstname", "");
        ed.putString("lastname", "");
        ed.putString("serviceTicket", "");
        ed.putString("ticketGrantingTicketUrl", "");
        ed.putString("accessToken", "");
        ed.commit();
    }

    public String getToken() { //получить AccessToken аутентифицированного пользователя
        SharedPreferences sPref = context.getSharedPreferences("user", context.MODE_PRIVATE);
        return sPref.getString("accessToken", "");
    }

    public boolean isLoggedIn() { //залогинен ли сейчас пользователь
        SharedPreferences sPref = context.getSharedPreferences("user", context.MODE_PRIVATE);
        // Only uid decides: a stored accessToken with an empty uid still counts as logged out.
        if (sPref.getString("uid", "").equals(""))
            return false;
        else
            return true;
    }
}
