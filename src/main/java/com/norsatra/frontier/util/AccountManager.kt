/*
 * Wraps the SDK login manager for account tasks: sign-in by email and password, by Facebook
 * through a WebView, by Google auth code or from cached credentials, plus sign-up, email
 * confirmation, password reset and logout. Each public method builds a request, provider or
 * template, hands it to the login manager asynchronously and forwards the outcome to the caller's
 * optional SuccessListener and ErrorListener. All four sign-in paths register their session under
 * the shared sessionName and cache the returned authorization, which loginByCache reads back
 * later. So a normal sign-in must succeed once before cached sign-in can work, and isLogin and
 * logout find the session by that same name.
 */
package com.norsatra.frontier.util

import android.content.Context
import android.webkit.WebView
import com.android.volley.Response
import com.mitenia.aylasdk.AylaEmailTemplate
import com.mitenia.aylasdk.AylaLoginManager
import com.mitenia.aylasdk.MiteNia
import com.mitenia.aylasdk.AylaUser
import com.mitenia.aylasdk.auth.AylaAuthorization
import com.mitenia.aylasdk.auth.CachedAuthProvider
import com.mitenia.aylasdk.auth.FaceBookOAuthProvider
import com.mitenia.aylasdk.auth.GoogleOAuthProvider
import com.mitenia.aylasdk.auth.UsernameAuthProvider
import com.mitenia.aylasdk.error.AylaError
import com.norsatra.frontier.R

/**
 * 账号管理类 - 登录注册、退出、修改密码
 */
class AccountManager private constructor() {

    /**
     * Resolved on first use, so MiteNia must already be initialised before the first account
     * call.
     */
    private val loginManager: AylaLoginManager by lazy { MiteNia.sharedInstance().loginManager }

    private var user: AylaUser? = null

    /**
     * A single shared instance is created lazily through the private constructor, so every caller
     * works against one login manager.
     */
    companion object {
        private var TAG = "AccountManager"
        /**
         * Every sign-in registers under this name, and isLogin and logout look it up; changing it
         * while signed in makes those lookups miss the live session.
         */
        internal var sessionName = "xxx"
        @JvmStatic
        val instance: AccountManager by lazy { AccountManager() }
    }

    /**
     * Email and password sign-in; a failure is rewrapped as a new AylaError carrying the original
     * error type and detail message.
     */
    fun login(context: Context, email: String, password: String, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        val authProviderRequest = UsernameAuthProvider(email, password)
        // The authorization is cached before success is reported, so a listener that reacts at
        // once can already rely on loginByCache finding it.
        loginManager.signIn(authProviderRequest, AccountManager.sessionName, Response.Listener {
            saveAuthorization(context, it)
            successListener?.onSuccess()
        }, com.mitenia.aylasdk.error.ErrorListener {
            errorListener?.onError(AylaError(it.errorType, it.getDetailMessage()))
        })
    }

    /**
     * The provider runs the Facebook OAuth flow inside the given WebView, and that view's context
     * is used for caching; unlike login, the SDK error is forwarded unchanged.
     */
    fun loginByFacebook(webView: WebView, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        val authProviderRequest = FaceBookOAuthProvider(webView)
        loginManager.signIn(authProviderRequest, AccountManager.sessionName, Response.Listener {
            saveAuthorization(webView.context, it)
            successListener?.onSuccess()
        }, com.mitenia.aylasdk.error.ErrorListener {
            errorListener?.onError(it)
        })
    }

    /**
     * Signs in with a Google auth code obtained elsewhere; the second provider argument is passed
     * as null, and the SDK error is forwarded unchanged.
     */
    fun loginByGoogle(context: Context, googleAuthCode: String, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        val googleAuthProviderRequest = GoogleOAuthProvider(googleAuthCode, null)
        loginManager.signIn(googleAuthProviderRequest, AccountManager.sessionName, Response.Listener {
            saveAuthorization(context, it)
            successListener?.onSuccess()
        }, com.mitenia.aylasdk.error.ErrorListener {
            errorListener?.onError(it)
        })
    }

    fun loginByCache(context: Context, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        // With nothing cached the caller gets a plain Exception and the login manager is never
        // contacted; if errorListener is null the call simply returns.
        val cachedProvider = getCachedProvider(context) ?: let {
            errorListener?.onError(Exception("No cache"))
            return
        }
        loginManager.signIn(cachedProvider, AccountManager.sessionName, Response.Listener {
            // The fresh authorization from this sign-in replaces the one that was just used.
            saveAuthorization(context, it)
            successListener?.onSuccess()
        }, com.mitenia.aylasdk.error.ErrorListener {
            errorListener?.onError(it)
        })
    }

    /**
     * Builds the template sent with sign-up and resend emails: id and subject come from string
     * resources, and the body stays null whenever an id is present, leaving the content to the
     * named template.
     */
    private fun getConfirmationEmailTemplate(context: Context): AylaEmailTemplate {
        val emailTemplate = AylaEmailTemplate()
        val templateId: String? = context.getString(R.string.mail_template_sign_up)
        val subject: String? = context.getString(R.string.mail_subject_sign_up)
        var bodyHtml: String? = null
        // Fallback body used only when no template id is configured
        if (templateId == null) {
            bodyHtml = "<tr><td style=\"color: #153643; font-family: Arial, sans-serif; font-size: 24px;\"><h2>Hello [[user_name]]!</h2></td></tr><tr><td style=\"padding: 20px 0 30px 0; color: #153643; font-family: Arial, sans-serif; font-size: 16px; line-height: 20px;\"><b>[[property_name]]</b> is now <b>[[property_value]]</b> on your device <b>[[device_product_name]]</b></td></tr><tr><td style=\"padding: 20px 0 30px 0; color: #153643; font-family: Arial, sans-serif; font-size: 16px; line-height: 20px;\">[[user_message]]</td></tr><tr><td style=\"padding: 20px 0 30px 0; color: #153643; font-family: Arial, sans-serif; font-size: 16px; line-height: 20px;\"><a href=\"http://www.mitenia.com/\">Ayla Networks</a></td></tr>"
        }
        // apply sets all three fields on the new template and returns that same object.
        return emailTemplate.apply {
            emailTemplateId = templateId
            emailSubject = subject
            emailBodyHtml = bodyHtml
        }
    }

    /**
     * Same scheme as the confirmation template, except that the fallback branch also supplies a
     * fixed template id, not only a body.
     */
    private fun getPasswordResetEmailTemplate(context: Context): AylaEmailTemplate {
        val emailTemplate = AylaEmailTemplate()
        var templateId: String? = context.getString(R.string.mail_template_reset_password)
        val subject: String? = context.getString(R.string.mail_subject_reset_password)
        var bodyHtml: String? = null
        // Fallback template id and body used only when no template id is configured
        if (templateId == null) {
            templateId = "my_password_reset_template"
            bodyHtml = "<tr><td style=\"color: #153643; font-family: Arial, sans-serif; font-size: 24px;\"><h2>Hello [[user_name]]!</h2></td></tr><tr><td style=\"padding: 20px 0 30px 0; color: #153643; font-family: Arial, sans-serif; font-size: 16px; line-height: 20px;\"><b>[[property_name]]</b> is now <b>[[property_value]]</b> on your device <b>[[device_product_name]]</b></td></tr><tr><td style=\"padding: 20px 0 30px 0; color: #153643; font-family: Arial, sans-serif; font-size: 16px; line-height: 20px;\">[[user_message]]</td></tr><tr><td style=\"padding: 20px 0 30px 0; color: #153643; font-family: Arial, sans-serif; font-size: 16px; line-height: 20px;\"><a href=\"http://www.mitenia.com/\">Ayla Networks</a></td></tr>"
        }
        return emailTemplate.apply {
            emailTemplateId = templateId
            emailSubject = subject
            emailBodyHtml = bodyHtml
        }
    }

    /**
     * Creates the account and passes the SDK's returned user to the listener; no session is
     * started and nothing is cached, so the user still has to confirm and then call one of the
     * sign-in methods.
     */
    fun signUp(context: Context, email: String, password: String, firstName: String, lastName: String, country: String, successListener: SuccessListener<AylaUser>?, errorListener: ErrorListener?) {
        val emailTemplate = getConfirmationEmailTemplate(context)

        val newUser = AylaUser().apply {
            setEmail(email)
            setPassword(password)
            firstname = firstName
            lastname = lastName
            setCountry(country)
        }

        loginManager.signUp(newUser, emailTemplate, Response.Listener {
            successListener?.onSuccess(it)
        }, com.mitenia.aylasdk.error.ErrorListener {
            errorListener?.onError(AylaError(it.errorType, it.getDetailMessage()))
        })
    }

    /**
     * Passes the code straight to the SDK's sign-up confirmation; success carries no value.
     */
    fun confirmCode(code: String, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        loginManager.confirmSignUp(code, Response.Listener {
            successListener?.onSuccess()
        }, com.mitenia.aylasdk.error.ErrorListener {
            errorListener?.onError(AylaError(it.errorType, it.getDetailMessage()))
        })

    }

    /**
     * Uses the same template as signUp, so the resent email matches the original one.
     */
    fun resendConfirmationEmail(context: Context, email: String, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        val emailTemplateIdentifier = getConfirmationEmailTemplate(context)
        loginManager.resendConfirmationEmail(email, emailTemplateIdentifier, Response.Listener {
            successListener?.onSuccess()
        }, com.mitenia.aylasdk.error.ErrorListener {
            errorListener?.onError(AylaError(it.errorType, it.getDetailMessage()))
        })
    }

    /**
     * Only triggers the reset email; the password actually changes later through resetPassword
     * with the token the user receives.
     */
    fun forgotPassword(context: Context, email: String, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        val emailTemplate = getPasswordResetEmailTemplate(context)

        loginManager.requestPasswordReset(email, emailTemplate, Response.Listener {
            successListener?.onSuccess()
        }, com.mitenia.aylasdk.error.ErrorListener {
            errorListener?.onError(AylaError(it.errorType, it.getDetailMessage()))
        })
    }

    /**
     * True only while a session manager is registered under sessionName; it does not check whether
     * that session's authorization is still valid.
     */
    fun isLogin(): Boolean {
        val mgr = MiteNia.sharedInstance().getSessionManager(AccountManager.sessionName)
        return mgr != null
    }

    /**
     * Stops the session registered under sessionName through the SDK.
     */
    fun logout(context: Context) {
        // The shutdown result is ignored. Neither success nor failure is reported to the caller.
        // With no session registered, as after an earlier logout, there is nothing to shut down.
        MiteNia.sharedInstance().getSessionManager(AccountManager.sessionName)?.shutDown(
            Response.Listener {

            },
            com.mitenia.aylasdk.error.ErrorListener {
            }
        )
    }

    /**
     * The SDK takes the new password first and the token second, the reverse of this method's
     * parameters.
     */
    fun resetPassword(token: String, newPassword: String, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        loginManager.resetPassword(newPassword, token, Response.Listener {
            successListener?.onSuccess()
        }, com.mitenia.aylasdk.error.ErrorListener {
            errorListener?.onError(AylaError(it.errorType, it.getDetailMessage()))
        })
    }

    /**
     * Persists the authorization through the SDK so that getCachedProvider can rebuild a provider
     * from it in a later loginByCache.
     */
    private fun saveAuthorization(context: Context, authorization: AylaAuthorization) {
        CachedAuthProvider.cacheAuthorization(context, authorization)
    }

    /**
     * Returns null when nothing is cached, which loginByCache reports as an error.
     */
    private fun getCachedProvider(context: Context): CachedAuthProvider? {
        return CachedAuthProvider.getCachedProvider(context)
    }
}
