/*
 * Signs the user in with a login form backed by a three-step ticket exchange. The button checks
 * that both fields are filled, disables itself and starts AuthTask. AuthTask posts the credentials
 * to get a ticket-granting ticket URL from the Location header, posts the service name to that URL
 * for a service ticket, then validates that ticket and takes the token and user attributes out of
 * the reply text. On success the result is set and the screen closes; on failure the button comes
 * back and an error toast is shown.
 */
package ru.ixleno.eRSL.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

import java.net.URI;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import ru.ixleno.eRSL.R;
import ru.ixleno.eRSL.helpers.XmlHelper;
import ru.ixleno.eRSL.models.UserInfo;

/**
 * Sign-in form. The sign-in service gives a ticket-granting ticket for the login and password,
 * then a service ticket, then the user's attributes and access token. The result goes back to the
 * drawer (request code 102) as the "userInfo" (JSON) and "accessToken" extras.
 */
public class WebAuthActivity extends AppCompatActivity {

    private EditText loginEditText;
    private EditText passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_auth);
        getSupportActionBar().setTitle(getResources().getString(R.string.login));

        loginEditText = (EditText) findViewById(R.id.auth_login_edit_text);
        passwordEditText = (EditText) findViewById(R.id.auth_password_edit_text);
        Button loginButton = (Button) findViewById(R.id.auth_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login is trimmed but the password is not, so spaces inside a password are
                // kept.
                String login = loginEditText.getText().toString().trim();
                String password = passwordEditText.getText().toString();
                if (login.equals("") || password.equals("")) {
                    Toast.makeText(WebAuthActivity.this, R.string.auth_empty, Toast.LENGTH_SHORT).show();
                } else {
                    // Disabled so a second tap cannot start a parallel sign-in; it is enabled
                    // again only on failure.
                    view.setEnabled(false);
                    new AuthTask().execute(login, password);
                }
            }
        });
    }

    /**
     * Runs the ticket exchange; returns null when the service refuses the credentials or fails
     */
    private class AuthTask extends AsyncTask<String, Integer, UserInfo> {
        /**
         * Read when the task is created, before doInBackground runs; paths such as "tickets" are
         * appended directly, so the setting must end with a separator.
         */
        private final String authUrl = PreferenceAppActivity.getServiceUrl(WebAuthActivity.this, PreferenceAppActivity.AUTH_SERVICE_URL);
        /**
         * The package name serves as the service identifier in both the ticket request and the
         * validation, and it must be the same in both.
         */
        private final String service = getPackageName();

        @Override
        protected UserInfo doInBackground(String... credentials) {
            try {
                RestTemplate restTemplate = new RestTemplate(true);
                MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
                params.add("username", credentials[0]);
                params.add("password", credentials[1]);
                // The ticket-granting ticket is returned as the Location header of the reply, not
                // in its body.
                URI ticketGrantingTicketUrl = restTemplate.postForLocation(authUrl + "tickets", params);

                MultiValueMap<String, String> serviceParams = new LinkedMultiValueMap<String, String>();
                serviceParams.add("service", service);
                // The reply body is the service ticket itself.
                String serviceTicket = restTemplate.postForObject(ticketGrantingTicketUrl, serviceParams, String.class);

                // The service and ticket values are URI variables, so RestTemplate encodes them.
                String validation = restTemplate.getForObject(authUrl + "serviceValidate?service={service}&ticket={ticket}",
                        String.class, service, serviceTicket);

                UserInfo userInfo = new UserInfo();
                userInfo.serviceTicket = serviceTicket;
                userInfo.ticketGrantingTicketUrl = ticketGrantingTicketUrl.toString();
                // Values are found by text search between the literal tags rather than by XML
                // parsing.
                userInfo.accessToken = XmlHelper.getTextBetweebTags(validation, "<cas:accessToken>", "</cas:accessToken>");
                UserInfo.authUserAttributes attributes = userInfo.new authUserAttributes();
                attributes.uid = XmlHelper.getTextBetweebTags(validation, "<cas:user>", "</cas:user>");
                attributes.firstname = XmlHelper.getTextBetweebTags(validation, "<cas:firstname>", "</cas:firstname>");
                attributes.lastname = XmlHelper.getTextBetweebTags(validation, "<cas:lastname>", "</cas:lastname>");
                userInfo.attributes = new UserInfo.authUserAttributes[] {attributes};
                return userInfo;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(UserInfo userInfo) {
            if (userInfo == null) {
                // Enabled again so that the user can retry.
                findViewById(R.id.auth_login_button).setEnabled(true);
                Toast.makeText(WebAuthActivity.this, R.string.auth_error, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent data = new Intent();
            // The whole object goes back as JSON, and the token is also sent as a separate extra.
            data.putExtra("userInfo", new Gson().toJson(userInfo));
            data.putExtra("accessToken", userInfo.accessToken);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
