/*
 * Robolectric tests that walk the account screens end to end through App's helpers. They cover
 * splash to login, sign-up with deep-link confirmation, login and logout, resending the
 * confirmation, forgot and reset password, region choice, Facebook and Google login, and the
 * password eye. Screens are opened and followed through the intents they start, and outcomes are
 * read from the latest toast. Mailed tokens and codes come from the last AylaCloud log line, so
 * each flow reads its token right after the step that sends the mail. Random new emails keep tests
 * from reusing one another's accounts.
 */
package com.norsatra.frontier;

import static com.norsatra.frontier.App.*;
import static org.junit.Assert.*;

import android.Manifest;
import android.accounts.Account;
import android.widget.ImageView;

import com.mitenia.aylasdk.AylaSystemSettings;
import com.mitenia.aylasdk.MiteNia;
import com.norsatra.frontier.activity.ResetPasswordActivity;

import tw.rendalia.norsatra.FieldManager;
import android.app.Activity;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.norsatra.frontier.activity.AccountOperationActivity;
import com.norsatra.frontier.activity.DeviceActivity;
import com.norsatra.frontier.activity.ForgetPasswordActivity;
import com.norsatra.frontier.activity.LoginActivity;
import com.norsatra.frontier.activity.LogoActivity;
import com.norsatra.frontier.activity.ResendEmailActivity;
import com.norsatra.frontier.activity.ResetPasswordWithCodeActivity;
import com.norsatra.frontier.activity.SignUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Test
    public void startOpensLoginAfterTwoSeconds() {
        // With the storage permission already granted, the splash screen goes straight to its
        // timed hand-off.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LogoActivity logo = open(LogoActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Nothing has started before the clock moves.
        assertNull(Shadows.shadowOf(logo).getNextStartedActivity());
        // Advancing the main looper by two seconds fires the pending start of the login screen.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        follow(logo, LoginActivity.class);

        // without the permission, dismissing its explanation starts login as NO does
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A denied permission together with the rationale flag makes the splash screen show its
        // explanation dialog, which the next lines cancel.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        logo = open(LogoActivity.class);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        follow(logo, LoginActivity.class);
    }

    @Test
    public void signUpConfirmLogInAndLogOut() {
        Activity operation = open(AccountOperationActivity.class);
        click(operation, R.id.button_account_signup);
        Activity signUp = follow(operation, SignUpActivity.class);
        // Text with no @ is rejected before any request is sent, so a toast appears and no account
        // is made.
        type(signUp, R.id.edittext_signup_account_input, "not-an-email");
        click(signUp, R.id.button_signup);
        assertEquals(signUp.getString(R.string.sign_account_ver_is_not_email), toast());

        // An unknown token in the confirmation deep link produces a literal message, not a string
        // resource.
        open(LoginActivity.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("smartki://user_sign_up_token?token=unknown")));
        assertEquals("Invalid confirmation token", toast());
        String email = newEmail();
        signUp(email, "secret1");
        // The deep-link confirmation inside signUp leaves the success toast as the latest one.
        assertEquals(signUp.getString(R.string.sign_confirm_success), toast());

        // A wrong password for a confirmed account gives the input-error toast.
        LoginActivity login = logIn(email, "wrong-password");
        assertEquals(login.getString(R.string.login_input_error), toast());
        login = logIn(email, "secret1");
        DeviceActivity devices = follow(login, DeviceActivity.class);

        // a cached authorization signs in again without typing
        LoginActivity again = open(LoginActivity.class);
        follow(again, DeviceActivity.class);

        // The logout image is clicked twice before the login screen is expected to start.
        click(devices, R.id.image_logout);
        click(devices, R.id.image_logout);
        follow(devices, LoginActivity.class);
        // Draining discards queued starts, so the check on afterLogout sees only what the new
        // login screen starts.
        drain();
        LoginActivity afterLogout = open(LoginActivity.class);
        // With the session cleared, the login screen stays put instead of forwarding to the device
        // list.
        assertNull(Shadows.shadowOf(afterLogout).getNextStartedActivity());
        // The email field is refilled from the last login.
        assertEquals(email, text(afterLogout, R.id.edittext_login_account));
        assertEquals("the password is not kept", "", text(afterLogout, R.id.edittext_login_password));
    }

    @Test
    public void takenEmailShowsTheCloudsMessage() {
        String email = newEmail();
        signUp(email, "secret1");
        // Submitting the same email a second time gets the cloud's own error text, which is
        // checked by substring.
        submitSignUp(email, "secret1");
        assertTrue(toast(), toast().contains("has already been taken"));
    }

    @Test
    public void emptyFieldToastsAndUnconfirmedAccountCannotLogIn() {
        // Both fields empty give the input-null toast.
        LoginActivity login = logIn("", "");
        assertEquals(login.getString(R.string.login_input_null), toast());

        String email = newEmail();
        Activity resend = open(ResendEmailActivity.class);
        // An invalid address leaves the resend screen open.
        type(resend, R.id.edittext_resend_email_input, "nope");
        click(resend, R.id.button_resend_email_send);
        assertFalse(resend.isFinishing());
        // The account is submitted but never confirmed, so even the correct password fails.
        submitSignUp(email, "secret1");
        login = logIn(email, "secret1");
        assertEquals(login.getString(R.string.login_input_error), toast());

        // firstToken comes from the sign-up mail. A successful resend finishes the screen and
        // mails a token that must differ from it.
        String firstToken = mailedToken();
        type(resend, R.id.edittext_resend_email_input, email);
        click(resend, R.id.button_resend_email_send);
        assertTrue(resend.isFinishing());
        assertNotEquals(firstToken, mailedToken());
    }

    @Test
    public void forgotPasswordResetsItWithTheMailedCode() {
        String email = newEmail();
        signUp(email, "secret1");
        // signUp can leave a session open, so the forgot-password flow is run logged out.
        if (com.norsatra.frontier.util.AccountManager.getInstance().isLogin()) {
            com.norsatra.frontier.util.AccountManager.getInstance().logout(RuntimeEnvironment.getApplication());
        }
        Activity forget = open(ForgetPasswordActivity.class);
        type(forget, R.id.edittext_forget_password_account_input, email);
        click(forget, R.id.button_forget_password_send);
        Activity reset = follow(forget, ResetPasswordWithCodeActivity.class);
        // The reset code is the last mailed token, the one sent by the forgot-password step.
        type(reset, R.id.edittext_reset_code_input, mailedToken());
        type(reset, R.id.edittext_reset_password_input, "newsecret");
        type(reset, R.id.edittext_reset_confirm_password_input, "newsecret");
        click(reset, R.id.button_reset_password);

        // After the reset the old password fails and the new one reaches the device list.
        LoginActivity login = logIn(email, "secret1");
        assertEquals(login.getString(R.string.login_input_error), toast());
        follow(logIn(email, "newsecret"), DeviceActivity.class);
    }

    @Test
    public void regionButtonsChooseLocationAndSecret() {
        LoginActivity login = open(LoginActivity.class);
        // Europe is checked in three places: the saved location, the SDK's live settings with the
        // EU secret, and the button's highlighted drawable.
        click(login, R.id.btn_region_eu);
        AylaSystemSettings settings = MiteNia.sharedInstance().getSystemSettings();
        assertEquals(AylaSystemSettings.ServiceLocation.Europe, FieldManager.loadServiceLocation(login));
        assertEquals(AylaSystemSettings.ServiceLocation.Europe, settings.serviceLocation);
        assertEquals(login.getString(R.string.app_secret_eu), settings.appSecret);
        assertEquals(R.drawable.btn_europe_h, Shadows.shadowOf(((ImageView) login.findViewById(R.id.btn_region_eu)).getDrawable()).getCreatedFromResId());
        // Switching to the US replaces the location and secret in the settings and highlights the
        // US button.
        click(login, R.id.btn_region_us);
        settings = MiteNia.sharedInstance().getSystemSettings();
        assertEquals(AylaSystemSettings.ServiceLocation.USA, settings.serviceLocation);
        assertEquals(login.getString(R.string.app_secret_us), settings.appSecret);
        assertEquals(R.drawable.btn_america_h, Shadows.shadowOf(((ImageView) login.findViewById(R.id.btn_region_us)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void facebookLoginOpensTheDeviceList() {
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.image_login_facebook);
        // Facebook login shows a web view on the login screen before the device list opens.
        assertNotNull(login.findViewById(R.id.webView1));
        follow(login, DeviceActivity.class);
    }

    @Test
    public void googleLoginWithThePhonesAccount() {
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.image_login_google);
        // The sign-in intent is fed back as its own result data. With no Google account on the
        // device, this gives the failure toast.
        Intent signIn = Shadows.shadowOf(login).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, signIn);
        idle();
        assertEquals("Google Login failure", toast());

        // After a com.google account is added, the same round trip reaches the device list.
        Shadows.shadowOf(android.accounts.AccountManager.get(login)).addAccount(new Account("jane@gmail.com", "com.google"));
        click(login, R.id.image_login_google);
        signIn = Shadows.shadowOf(login).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, signIn);
        idle();
        follow(login, DeviceActivity.class);
    }

    @Test
    public void resetPasswordWithTheMailedToken() {
        String email = newEmail();
        signUp(email, "secret1");
        Activity reset = open(ResetPasswordActivity.class);
        type(reset, R.id.edittext_reset_password_input, "newsecret");
        type(reset, R.id.edittext_reset_confirm_password_input, "newsecret");
        // Opened with no token extra, the reset screen reports an invalid token and returns to
        // login.
        click(reset, R.id.button_reset_password);
        assertEquals(reset.getString(R.string.forgot_error_token_invalid), toast());
        follow(reset, LoginActivity.class);

        Activity forget = open(ForgetPasswordActivity.class);
        type(forget, R.id.edittext_forget_password_account_input, email);
        click(forget, R.id.button_forget_password_send);
        // The reset screen now gets the mailed token. Logging in first makes it refuse with the
        // no-logout message.
        reset = open(ResetPasswordActivity.class, new Intent().putExtra("token", mailedToken()));
        follow(logIn(email, "secret1"), DeviceActivity.class);
        type(reset, R.id.edittext_reset_password_input, "newsecret");
        type(reset, R.id.edittext_reset_confirm_password_input, "newsecret");
        click(reset, R.id.button_reset_password);
        assertEquals(reset.getString(R.string.forgot_error_no_logout), toast());

        // After logging out and flushing the main looper and the started screens, the same click
        // succeeds and returns to login, where the new password works.
        com.norsatra.frontier.util.AccountManager.getInstance().logout(reset);
        idle();
        drain();
        click(reset, R.id.button_reset_password);
        assertEquals(reset.getString(R.string.forgot_confirm_success), toast());
        follow(reset, LoginActivity.class);
        follow(logIn(email, "newsecret"), DeviceActivity.class);
    }

    @Test
    public void eyeTogglesPasswordVisibility() {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.edittext_login_password, "secret1");
        EditText password = login.findViewById(R.id.edittext_login_password);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(login, R.id.show_password);
        assertNull(password.getTransformationMethod());
        // Turning off masking keeps the cursor at the end; 7 is the length of "secret1".
        assertEquals(7, password.getSelectionStart());
        click(login, R.id.show_password);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
